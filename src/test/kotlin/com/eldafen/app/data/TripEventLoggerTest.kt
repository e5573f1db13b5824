/*
 * Exercises TripEventLogger and IntrusionEnricher against the application's ConfigStore, which
 * each test first resets to a default VoidConfig. Logging a hit stores an event with a snapshot at
 * once and leaves a background enrichment that later clears the snapshot's enrichment_pending
 * flag; awaitEnriched polls findById until that happens. The other tests cover answering events
 * with logResponse, clearing the log, and the ten-minute deduplication in forDisplay.
 */
package com.eldafen.app.data

import com.eldafen.app.EldaFenApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TripEventLoggerTest {
    private lateinit var store: ConfigStore

    @Before
    fun setUp() {
        store = EldaFenApp.instance.configStore
        store.save(VoidConfig())
    }

    /** Waits for the background enrichment of [id] to settle; there is no network here. */
    private fun awaitEnriched(id: String): IntrusionSnapshot {
        // Polls every 50 ms for up to 20 seconds and throws an AssertionError, so a stuck
        // enrichment reports as a test failure instead of hanging.
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            val snap = TripEventLogger.findById(id)?.snapshot
            if (snap != null && !snap.enrichment_pending) return snap
            Thread.sleep(50)
        }
        throw AssertionError("enrichment of $id never settled")
    }

    @Test
    fun logHitStoresSnapshotNewestFirstAndFailedLookupClearsPending() {
        // Fifty stored events plus one new hit still give fifty, so the log is expected to stay
        // capped by dropping from the oldest end.
        store.update { it.copy(trip_events = List(50) { n -> TripEvent(id = "old$n", canary = "c") }) }
        val id = TripEventLogger.logHit("Current Wi-Fi", "Connected: Cafe", TripEvent.SOURCE_SIMULATED)

        val events = store.load().trip_events
        assertEquals(50, events.size)
        assertEquals(id, events.first().id)
        assertEquals(id, TripEventLogger.latest()?.id)
        val snap = events.first().snapshot!!
        assertEquals("Connected: Cafe", snap.detection_detail)
        // The snapshot is captured synchronously inside logHit, before enrichment, and carries the
        // hit's detail as detection_detail.
        assertEquals(IntrusionContextCollector.LIMITS_NOTE, snap.capture_limits)

        // Both lookup hosts are unreachable: the flag is cleared and no public IP is set.
        val enriched = awaitEnriched(id)
        assertNull(enriched.public_ip)
        assertTrue(TripEventLogger.pendingEnrichmentEventIds().isEmpty())
    }

    @Test
    fun resumePendingRetriesEventsStillFlaggedPending() {
        store.update {
            it.copy(
                trip_events = listOf(
                    TripEvent(id = "p1", canary = "c", snapshot = IntrusionSnapshot(enrichment_pending = true)),
                    TripEvent(id = "d1", canary = "c", snapshot = IntrusionSnapshot()),
                ),
            )
        }
        // Only p1 counts: d1 has a snapshot whose enrichment_pending is false.
        assertEquals(listOf("p1"), TripEventLogger.pendingEnrichmentEventIds())
        IntrusionEnricher.resumePending()
        awaitEnriched("p1")
    }

    @Test
    fun logResponseAnswersTheMatchingEventOrAppendsOneAndClearEmptiesTheLog() {
        store.update {
            it.copy(
                trip_events = listOf(
                    TripEvent(id = "a", canary = "DNS mismatch", response = TripResponse.ASK),
                    TripEvent(id = "b", canary = "Current Wi-Fi"),
                ),
            )
        }
        TripEventLogger.logResponse("DNS mismatch", TripEvent.RESPONSE_FALSE_ALARM)
        // With eventId, event b is answered even though x matches no canary, and the extra
        // argument lands in its detail.
        TripEventLogger.logResponse("x", TripEvent.RESPONSE_DEPLOY_DECOYS, "burst", eventId = "b")
        assertEquals(TripEvent.RESPONSE_FALSE_ALARM, TripEventLogger.findById("a")?.response)
        assertEquals("burst", TripEventLogger.findById("b")?.detail)

        // No stored event has this canary, so a new event is expected at the front, without a
        // snapshot.
        TripEventLogger.logResponse("Network churn", TripEvent.RESPONSE_FULL_PANIC)
        val added = store.load().trip_events.first()
        assertEquals("Network churn", added.canary)
        assertEquals(TripEvent.RESPONSE_FULL_PANIC, added.response)
        assertNull(added.snapshot)

        TripEventLogger.clear()
        assertTrue(store.load().trip_events.isEmpty())
    }

    @Test
    fun forDisplayDropsDuplicateRowsOfOneTripWithinTenMinutes() {
        val snap = IntrusionSnapshot()
        val events = listOf(
            TripEvent(id = "full", at = "2026-01-02T03:05:00Z", canary = "c", response = "deploy_decoys", snapshot = snap),
            TripEvent(id = "ask", at = "2026-01-02T03:04:00Z", canary = "c", response = TripResponse.ASK, snapshot = snap),
            TripEvent(id = "bare", at = "2026-01-02T03:00:00Z", canary = "c"),
            TripEvent(id = "late", at = "2026-01-02T04:00:00Z", canary = "c"),
            TripEvent(id = "other", at = "2026-01-02T03:04:00Z", canary = "d"),
        )
        // Within the same canary, full is answered and has a snapshot, so ask one minute before it
        // and bare five minutes before it are dropped; late is fifty-five minutes later and other
        // has another canary, so both stay.
        assertEquals(listOf("full", "late", "other"), TripEventLogger.forDisplay(events).map { it.id })
        // An "ask" row stays while no answered row of its trip has a snapshot.
        assertTrue(TripEventLogger.forDisplay(events.drop(1)).any { it.id == "ask" })
    }
}
