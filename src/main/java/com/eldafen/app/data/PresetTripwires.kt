/*
 * Defines four built-in tripwires with fixed ids and builds them anew, with a shared created time,
 * on each defaults call. presetIds takes its set from that same list, so the ids and the presets
 * cannot drift apart.
 */
package com.eldafen.app.data

import java.time.Instant

object PresetTripwires {
    /**
     * These ids stay constant, while the created time changes with every defaults call.
     */
    const val WIFI_PROBE = "preset-wifi-probe"
    const val DNS_MISMATCH = "preset-dns-mismatch"
    const val AFTER_HOURS = "preset-after-hours"
    const val PORT_SCAN = "preset-port-scan"

    /**
     * Calls defaults with the current time only to read the ids, so each call builds all four
     * tripwires; a preset added to defaults joins this set without further change.
     */
    fun presetIds(): Set<String> =
        defaults().map { it.id }.toSet()

    /** Current and legacy labels of the Wi-Fi preset. */
    const val CURRENT_WIFI_LABEL = "Current Wi-Fi"
    const val LEGACY_WIFI_LABEL = "Coffee-shop Wi-Fi"

    /**
     * now defaults to the current instant as ISO-8601 text; all four presets share that created time.
     */
    fun defaults(now: String = Instant.now().toString()): List<Tripwire> = listOf(
        Tripwire(
            id = WIFI_PROBE,
            label = CURRENT_WIFI_LABEL,
            description = "Watches the Wi-Fi you are on now — public, captive portal, or new network while armed.",
            true,
            created = now,
        ),
        Tripwire(
            id = DNS_MISMATCH,
            label = "DNS mismatch",
            description = "DNS lookups do not match your active persona resolver pattern.",
            true,
            created = now,
        ),
        Tripwire(
            id = AFTER_HOURS,
            label = "After-hours activity",
            description = "Traffic when your persona timezone says you should be offline.",
            true,
            created = now,
        ),
        Tripwire(
            id = PORT_SCAN,
            label = "Network churn",
            description = "Rapid Wi-Fi/cellular handoffs or connection flapping while armed.",
            true,
            created = now,
        ),
    )
}
