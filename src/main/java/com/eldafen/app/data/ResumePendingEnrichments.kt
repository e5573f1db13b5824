package com.eldafen.app.data

import com.eldafen.app.EldaFenApp
import kotlinx.coroutines.delay

private suspend fun resumePendingEnrichments() {
    val cfg = EldaFenApp.instance.configStore.load()
    // Only events whose snapshot is still flagged pending are retried.
    val pending = cfg.trip_events.filter { it.snapshot?.enrichment_pending == true }
    for (ev in pending) {
        IntrusionEnricher.enrichNow(ev.id)
        // Events are enriched one at a time, 1.2 s apart.
        delay(1200)
    }
}
