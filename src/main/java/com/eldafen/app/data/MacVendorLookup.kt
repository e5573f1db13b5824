/*
 * Maps a MAC address to a short vendor hint by its first three octets. When the table has no
 * match, it flags locally administered addresses instead.
 */
package com.eldafen.app.data

/** Minimal OUI → vendor hints. */
object MacVendorLookup {
    /**
     * Keys must be uppercase, colon-separated first octets, because vendor() normalizes its input
     * to that form before the lookup.
     */
    private val ouiTable: Map<String, String> = mapOf(
        "00:50:56" to "VMware",
        "00:0C:29" to "VMware",
        "00:1A:11" to "Google",
        "00:1B:63" to "Apple",
        "00:23:12" to "Cisco",
        "00:25:00" to "Apple",
        "3C:22:FB" to "Apple",
        "40:A5:EF" to "Samsung",
        "B0:FC:88" to "Netgear",
        "F8:AA:3F" to "Arris/Spectrum",
        "14:7D:05" to "TP-Link",
        "E8:9F:80" to "Tenda",
        "34:98:B5" to "Huawei",
        "6A:55:D4" to "Epson",
        "F0:7B:65" to "Netgear",
        "A4:97:33" to "Cisco",
        "24:E5:0F" to "Google/Nest",
        "80:78:71" to "Arris",
        "F0:81:75" to "Arris",
        "EA:51:77" to "Randomized MAC",
        "AA:40:A0" to "Randomized MAC",
        "EE:9F:80" to "Randomized MAC",
    )

    fun vendor(mac: String?): String? {
        if (mac.isNullOrBlank()) return null
        val n = mac.uppercase().replace('-', ':')
        // Only separated input can match: "3c-22-fb-01-02-03" becomes "3C:22:FB", while
        // "3c22fb010203" gives "3C22FB01" and misses.
        val oui = n.take(8)
        ouiTable[oui]?.let { return it }
        // Locally administered bit set in the first octet: 2, 6, A or E as its second hex digit.
        if (n.getOrNull(1)?.let { it in "26AE" } == true) {
            return "Randomized/private MAC"
        }
        return null
    }

    fun annotate(mac: String): String {
        val v = vendor(mac)
        return if (v != null) "$mac ($v)" else mac
    }
}
