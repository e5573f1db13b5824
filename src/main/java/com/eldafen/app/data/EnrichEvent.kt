package com.eldafen.app.data

/**
 * Enriches the single event with this id right away.
 */
private suspend fun enrichEvent(eventId: String) {
    IntrusionEnricher.enrichNow(eventId)
}
