/*
 * Defines three monitoring sensitivity profiles keyed by string id and converts their second-based
 * timings to milliseconds.
 */
package com.eldafen.app.data

object MonitorSensitivity {
    const val CASUAL = "casual"
    const val NORMAL = "normal"
    const val PARANOID = "paranoid"

    data class Profile(
        val id: String,
        val label: String,
        val pollIntervalSec: Int,
        val cooldownSec: Int,
        val trafficPulseBytes: Int = 200_000,
        val trafficPulseHits: Int = 2,
        val churnEventThreshold: Int = 5,
    )

    val profiles = listOf(
        Profile(CASUAL, "Casual", 60, 600, trafficPulseBytes = 400_000, churnEventThreshold = 6),
        Profile(NORMAL, "Normal", 30, 300, churnEventThreshold = 5),
        Profile(PARANOID, "Paranoid", 15, 120, trafficPulseBytes = 96_000, trafficPulseHits = 1, churnEventThreshold = 4),
    )

    /**
     * An unknown id falls back by list position to Normal, so reordering profiles changes the
     * default.
     */
    fun profile(id: String): Profile = profiles.firstOrNull { it.id == id } ?: profiles[1]
    /**
     * Multiplying by 1000L widens to Long first, so Paranoid's 15 s gives 15000 ms.
     */
    fun pollIntervalMs(id: String): Long = profile(id).pollIntervalSec * 1000L
    fun cooldownMs(id: String): Long = profile(id).cooldownSec * 1000L
}
