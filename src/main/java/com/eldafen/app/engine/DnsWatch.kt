/*
 * Compares the DNS servers the device reports with a remembered baseline and returns a verdict.
 * evaluate first normalizes the raw list: it strips zone suffixes, brackets and IPv4-mapped
 * prefixes, drops link-local entries, prefers IPv4 and folds each secondary resolver into its
 * primary. With an empty baseline, the verdict carries the normalized set for the caller to keep.
 */
package com.eldafen.app.engine

object DnsWatch {
    /**
     * adoptBaseline is set only when evaluate runs with an empty baseline.
     */
    data class Verdict(val state: String, val detail: String, val adoptBaseline: Set<String>? = null)

    private val companions = mapOf(
        "1.0.0.1" to "1.1.1.1",
        "8.8.4.4" to "8.8.8.8",
        "149.112.112.112" to "9.9.9.9"
    )

    fun evaluate(vpnActive: Boolean, servers: List<String>, baseline: Set<String>): Verdict {
        if (vpnActive) return Verdict("watching", "VPN active — DNS may differ")
        val current = normalize(servers)
        if (current.isEmpty()) {
            return Verdict("clear", if (servers.isEmpty()) "No DNS servers" else "No stable DNS servers")
        }
        if (baseline.isEmpty()) return Verdict("clear", current.steady(), current)
        if (current != baseline && !samePrivateLan(current, baseline)) {
            return Verdict("alert", "${baseline.format()} → ${current.format()}")
        }
        return Verdict("clear", current.steady())
    }

    /**
     * True when every server on both sides is a private IPv4 address and all of them
     * share the same first three octets (/24), so a change within that range is not
     * reported as an alert.
     */
    private fun samePrivateLan(current: Set<String>, baseline: Set<String>): Boolean {
        val both = current + baseline
        if (both.isEmpty()) return false
        // Any public (non-private) address rules out the same-LAN exception.
        if (both.any { !isPrivateV4(it) }) return false
        return both.map { it.substringBeforeLast('.') }.toSet().size == 1
    }

    fun normalize(servers: List<String>): Set<String> {
        val cleaned = servers.map(::clean).filter { it.isNotEmpty() && !isLinkLocal(it) }
        val v4 = cleaned.filter(::isIpv4).map(::canonical).toSet()
        // If any IPv4 entry is present, IPv6 entries are ignored.
        return v4.ifEmpty { cleaned.map(::canonical).toSet() }
    }

    private fun clean(host: String): String {
        var h = host.trim().lowercase()
        val zone = h.indexOf('%')
        if (zone >= 0) h = h.substring(0, zone)
        if (h.startsWith("[") && h.endsWith("]") && h.length > 2) h = h.substring(1, h.length - 1)
        if (h.startsWith("::ffff:")) {
            val v4 = h.removePrefix("::ffff:")
            if (isIpv4(v4)) return v4
        }
        return h
    }

    private fun canonical(host: String) = companions[host] ?: host
    private fun isIpv4(host: String) = Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(host)

    private fun isPrivateV4(host: String): Boolean {
        if (!isIpv4(host)) return false
        if (host.startsWith("10.") || host.startsWith("192.168.") || host.startsWith("127.")) return true
        if (host.startsWith("172.")) {
            val second = host.split('.').getOrNull(1)?.toIntOrNull() ?: return false
            return second in 16..31
        }
        return false
    }
    private fun isLinkLocal(host: String) = host.startsWith("fe80:") || host.startsWith("169.254.")
    private fun Set<String>.steady() = "Steady ${format()}"
    /**
     * Sorting keeps the text independent of set order, and an empty set prints none.
     */
    private fun Set<String>.format() = toList().sorted().joinToString(", ").ifBlank { "none" }
}
