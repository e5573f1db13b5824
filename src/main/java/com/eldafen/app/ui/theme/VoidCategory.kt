/*
 * Maps app labels and status strings to accent colors through exact-match when lookups, each
 * falling back to a default for unknown input.
 */
package com.eldafen.app.ui.theme

import androidx.compose.ui.graphics.Color

/** Accent colors per category / function label. */
object VoidCategory {

    /**
     * Exact, case-sensitive match, so an unlisted label such as "home" gets VoidGlowPurple.
     */
    fun tabAccent(label: String): Color = when (label) {
        "Home" -> VoidNeonGreen
        "War Room" -> VoidCyan
        "Rune Terminal" -> VoidYellow
        "Engine" -> VoidGlowPurple
        "Void Shield" -> VoidCyan
        "Decoy ID" -> VoidGlowPurple
        "Patrol" -> VoidYellow
        else -> VoidGlowPurple
    }

    /** Forensics detail sections, matched case-insensitively. */
    fun forensicSection(title: String?): Color = when (title?.lowercase()) {
        "your device" -> VoidCyan
        "network" -> VoidCyan
        "nearby wi-fi (scan)" -> VoidCyan.copy(alpha = 0.9f)
        "same-network devices (arp)" -> VoidNeonGreen
        "capture limits" -> VoidDim
        else -> VoidCyan
    }

    /**
     * Unknown keys fall back to VoidGlowPurple, the same color as monitor and trip_response.
     */
    fun settingsSection(key: String): Color = when (key) {
        "monitor" -> VoidGlowPurple
        "trip_response" -> VoidGlowPurple
        "trusted_wifi" -> VoidNeonGreen
        "void_burst" -> VoidNeonGreen
        "data_cap" -> VoidPurple
        "license" -> VoidNeonGreen
        else -> VoidGlowPurple
    }

    /**
     * Unlisted ids share the ghost-eu color.
     */
    fun personaAccent(personaId: String): Color = when (personaId) {
        "ghost-eu" -> VoidGlowPurple
        "ghost-us" -> VoidNeonGreen
        "night-owl" -> VoidPurple
        else -> VoidGlowPurple
    }

    /**
     * Two strings share each of the first two branches, and any other status, including an empty
     * one, falls to VoidDim.
     */
    fun archangelStatus(status: String): Color = when (status) {
        "triggered", "alert" -> VoidRed
        "watching", "clear" -> VoidNeonGreen
        "cooldown" -> VoidYellow
        "manual" -> VoidCyan
        else -> VoidDim
    }
}
