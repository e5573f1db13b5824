/*
 * Supplies the fixed coverage profiles and resolves ids to profiles or display labels. coverMe
 * draws its presets from PresetTripwires, all() rebuilds the list on every call, and byId scans
 * that list.
 */
package com.eldafen.app.data

object CoverageProfiles {
    const val COVER_ME = "cover-me"
    const val PUBLIC_WIFI = "public-wifi"
    const val NIGHT_WATCH = "night-watch"
    const val CUSTOM = "custom"

    fun coverMe(): CoverageProfile =
        CoverageProfile(
            id = COVER_ME,
            label = "Full Armor of God",
            tagline = "All ArchAngels + background fake traffic",
            presetIds = PresetTripwires.presetIds(),
        )

    fun all(): List<CoverageProfile> =
        listOf(
            coverMe(),
            CoverageProfile(
                id = PUBLIC_WIFI,
                label = "Public Wi-Fi",
                tagline = "Current Wi-Fi + DNS sensors only",
                presetIds = setOf(
                    "preset-wifi-probe",
                    "preset-dns-mismatch",
                ),
            ),
            CoverageProfile(
                id = NIGHT_WATCH,
                label = "Night Watch",
                tagline = "After-hours + network churn only",
                presetIds = setOf(
                    "preset-after-hours",
                    "preset-port-scan",
                ),
            ),
        )

    /**
     * Yields null for CUSTOM, the empty id or anything unknown, since none appears in all().
     */
    fun byId(id: String): CoverageProfile? =
        all().firstOrNull { it.id == id }

    /**
     * Labels are repeated here, not read from the profiles, so changing one needs both edits; an
     * empty id shows Disarmed, other unknown ids Custom.
     */
    fun labelFor(id: String): String =
        when (id) {
            COVER_ME -> "Full Armor of God"
            PUBLIC_WIFI -> "Public Wi-Fi"
            NIGHT_WATCH -> "Night Watch"
            CUSTOM -> "Custom"
            "" -> "Disarmed"
            else -> "Custom"
        }
}
