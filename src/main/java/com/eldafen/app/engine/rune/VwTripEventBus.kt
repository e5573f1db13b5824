package com.eldafen.app.engine.rune

import android.content.Context
import java.io.File
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** One logged trip, as the terminal and `vw watch` see it. */
data class VwTripEvent(
    val canary: String,
    val detail: String,
    val eventId: String,
    val at: String,
)

/**
 * Hands each logged trip to Rune: [events] feeds the terminal's reactive log, and a banner line
 * is appended to ~/.rune-vw/events.log, which `vw watch` tails.
 */
object VwTripEventBus {
    private val _events = MutableSharedFlow<VwTripEvent>(
        extraBufferCapacity = 16,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    /** Trips logged from now on; nothing is replayed to a new collector. */
    val events: SharedFlow<VwTripEvent> = _events.asSharedFlow()

    /** Called by TripEventLogger once the hit is stored. Never throws. */
    fun notifyHit(context: Context, canary: String, detail: String, eventId: String, at: String) {
        val event = VwTripEvent(canary, detail, eventId, at)
        _events.tryEmit(event)
        // A failed write only costs the watch line; the event itself is already stored.
        runCatching {
            val log = File(RunePaths.homeDir(context), ".rune-vw/events.log")
            log.parentFile?.mkdirs()
            log.appendText(formatBanner(event) + "\n")
        }
    }

    /** One line, e.g. "[2026-01-02T03:04:05Z] TRIP Current Wi-Fi — Connected: Cafe (ab12cd34-ef5)". */
    fun formatBanner(event: VwTripEvent): String = buildString {
        append("[").append(event.at).append("] TRIP ").append(event.canary)
        if (event.detail.isNotBlank()) append(" — ").append(event.detail)
        append(" (").append(event.eventId).append(")")
    }
}
