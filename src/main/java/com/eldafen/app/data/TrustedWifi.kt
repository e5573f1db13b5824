/*
 * Manages a trusted Wi-Fi name list without mutating it: add and remove return new lists, matching
 * names case-insensitively after the same trimming, so "Home" and " \"home\" " count as one entry.
 */
package com.eldafen.app.data

/**
 * Trusted-network allowlist logic. SSIDs are compared case-insensitively
 * after stripping whitespace and surrounding quotes.
 */
object TrustedWifi {
    fun normalize(ssid: String): String {
        // The second trim removes spaces inside the quotes, so " \" Cafe \" " becomes "Cafe".
        return ssid.trim().trim('"').trim()
    }

    fun add(current: List<String>, raw: String): List<String> {
        val ssid = normalize(raw)
        if (ssid.isBlank() || ssid == "<unknown ssid>") return current
        val norm = ssid.lowercase()
        // On a duplicate the list is returned unchanged, so the stored spelling of the first entry
        // is kept.
        if (current.any { it.lowercase() == norm }) return current
        return current + ssid
    }

    fun remove(current: List<String>, ssid: String): List<String> {
        val norm = normalize(ssid).lowercase()
        return current.filter { it.lowercase() != norm }
    }
}
