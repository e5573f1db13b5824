/*
 * Immutable counters and state for chaff activity, defaulting to idle.
 */
package com.eldafen.app.data

data class ChaffStats(
    val requests: Int = 0,
    val dnsLookups: Int = 0,
    val errors: Int = 0,
    val mode: String = "idle",
    val running: Boolean = false,
    val bytesToday: Long = 0,
)
