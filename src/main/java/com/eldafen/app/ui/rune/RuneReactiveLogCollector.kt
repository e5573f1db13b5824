package com.eldafen.app.ui.rune

import androidx.compose.runtime.MutableState
import com.eldafen.app.engine.rune.VwTripEvent
import com.eldafen.app.engine.rune.VwTripEventBus
import kotlinx.coroutines.flow.FlowCollector

/** Appends each trip event's banner to the reactive log, one per line. */
internal class RuneReactiveLogCollector(
    private val reactiveLog: MutableState<String>,
) : FlowCollector<VwTripEvent> {
    override suspend fun emit(value: VwTripEvent) {
        val banner = VwTripEventBus.formatBanner(value)
        // The first banner is written without a leading newline, and each later banner goes on its
        // own new line.
        reactiveLog.value = if (reactiveLog.value.isEmpty()) banner else "${reactiveLog.value}\n$banner"
    }
}
