/*
 * Immutable record of one tripwire hit: identifier, label and detail.
 */
package com.eldafen.app.engine

data class LiveTripHit(
    val tripwireId: String,
    val label: String,
    val detail: String,
)
