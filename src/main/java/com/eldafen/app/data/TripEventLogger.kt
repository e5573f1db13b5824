/*
 * Records canary trip events in the config store's trip_events list, newest at index 0, keeping at
 * most 50. logHit stores an event with a snapshot, then passes its id to the event bus and to
 * enrichment. patchSnapshot later rewrites that stored snapshot. logResponse attaches a response
 * to a matching event, or appends a new one when none matches. forDisplay hides near-duplicate
 * rows for the same canary within ten minutes.
 */
package com.eldafen.app.data

import android.util.Log
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.rune.VwTripEventBus

/**
 * Persists canary trip events to config, newest first, capped at [MAX_EVENTS].
 */
object TripEventLogger {

    private const val MAX_EVENTS = 50

    fun logHit(
        canary: String,
        detail: String = "",
        source: String = "live",
        snapshot: IntrusionSnapshot? = null,
    ): String {
        val ctx = EldaFenApp.instance.applicationContext
        // A snapshot passed in is used as is. Otherwise it is collected here, and a failed
        // collection is logged and leaves the event without a snapshot instead of aborting the
        // log.
        val snap = snapshot ?: runCatching { IntrusionContextCollector(ctx).collect(detail) }
            .onFailure { Log.w("TripEventLogger", "Intrusion snapshot collection failed", it) }
            .getOrNull()
        // The id is the first 12 characters of a random UUID string: eight hex digits, a hyphen,
        // then three more.
        val id = java.util.UUID.randomUUID().toString().take(12)
        val now = java.time.Instant.now().toString()
        append(TripEvent(
            id = id,
            at = now,
            canary = canary,
            detail = detail,
            source = source,
            snapshot = snap,
        ))
        // The event is already stored before the bus and the enricher receive its id.
        VwTripEventBus.notifyHit(ctx, canary, detail, eventId = id, at = now)
        IntrusionEnricher.enrich(id)
        return id
    }

    /**
     * Events with a null snapshot are left as they are, so transform only receives a stored
     * snapshot, and an unknown id changes nothing.
     */
    fun patchSnapshot(eventId: String, transform: (IntrusionSnapshot) -> IntrusionSnapshot) {
        EldaFenApp.instance.configStore.update { c ->
            val updated = c.trip_events.map { e ->
                if (e.id == eventId && e.snapshot != null) e.copy(snapshot = transform(e.snapshot)) else e
            }
            c.copy(trip_events = updated)
        }
    }

    fun latest(): TripEvent? =
        EldaFenApp.instance.configStore.load().trip_events.firstOrNull()

    /** Ids of events whose snapshot is still flagged pending enrichment. */
    fun pendingEnrichmentEventIds(): List<String> =
        EldaFenApp.instance.configStore.load().trip_events
            .filter { it.snapshot?.enrichment_pending == true }
            .map { it.id }

    fun findById(id: String): TripEvent? =
        EldaFenApp.instance.configStore.load().trip_events.find { it.id == id }

    fun logResponse(canary: String, response: String, detail: String = "", eventId: String? = null) {
        val store = EldaFenApp.instance.configStore
        var matched = false
        store.update { c ->
            val events = c.trip_events
            // With an id, only that exact event matches. Without one, the match is the first event
            // for this canary whose response is missing or still "ask". Because the list is newest
            // first, that is the most recent such event.
            val idx = if (!eventId.isNullOrBlank()) {
                events.indexOfFirst { it.id == eventId }
            } else {
                events.indexOfFirst { it.canary == canary && (it.response == null || it.response == TripResponse.ASK) }
            }
            matched = idx >= 0
            if (idx >= 0) {
                val updated = events.toMutableList()
                updated[idx] = updated[idx].copy(
                    detail = if (detail.isNotBlank()) detail else updated[idx].detail,
                    response = response,
                )
                c.copy(trip_events = updated)
            } else {
                c
            }
        }
        // When nothing matched, the response is stored as a new "live" event without a snapshot,
        // so it is not dropped.
        if (!matched) {
            val id = java.util.UUID.randomUUID().toString().take(12)
            val now = java.time.Instant.now().toString()
            append(TripEvent(
                id = id,
                at = now,
                canary = canary,
                detail = detail,
                source = "live",
                response = response,
            ))
        }
    }

    /** Storage form of the event list; applies the same filtering as [forDisplay]. */
    fun compactStorage(events: List<TripEvent>): List<TripEvent> = forDisplay(events)

    /**
     * Collapse duplicate timeline rows for the same trip: drops rows without a snapshot, and unanswered
     * "ask" rows, when another row for the same canary with a snapshot (and, for asks, a final response)
     * lies within 10 minutes.
     */
    fun forDisplay(events: List<TripEvent>): List<TripEvent> {
        return events.filter { event ->
            when {
                // A row without a snapshot is hidden when a same-canary row with a snapshot lies
                // close by. For example, a hit at 10:00 hides such a row at 10:07 but not one at
                // 10:11.
                event.snapshot == null ->
                    events.none { other ->
                        other.id != event.id &&
                            other.canary == event.canary &&
                            other.snapshot != null &&
                            withinMinutes(other.at, event.at, 10)
                    }
                event.response == TripResponse.ASK ->
                    events.none { other ->
                        other.id != event.id &&
                            other.canary == event.canary &&
                            other.snapshot != null &&
                            other.response != null &&
                            other.response != TripResponse.ASK &&
                            withinMinutes(other.at, event.at, 10)
                    }
                else -> true
            }
        }
    }

    private fun withinMinutes(isoA: String, isoB: String, minutes: Long): Boolean =
        runCatching {
            val a = java.time.Instant.parse(isoA)
            val b = java.time.Instant.parse(isoB)
            // toMinutes truncates, so a gap of 10 minutes 59 seconds still counts as within 10. An
            // unparsable timestamp counts as not close, which keeps its row visible.
            kotlin.math.abs(java.time.Duration.between(a, b).toMinutes()) <= minutes
        }.getOrDefault(false)

    fun clear() {
        EldaFenApp.instance.configStore.update {
            it.copy(trip_events = emptyList())
        }
    }

    private fun append(event: TripEvent) {
        EldaFenApp.instance.configStore.update { c ->
            val updated = (listOf(event) + c.trip_events)
                .take(MAX_EVENTS)
            c.copy(trip_events = updated)
        }
    }
}
