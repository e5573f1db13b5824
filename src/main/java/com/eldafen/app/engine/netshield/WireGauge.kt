/*
 * Builds a one-off snapshot of the device's active network link for display. read takes
 * capabilities and link properties from ConnectivityManager, label, SSID, DNS and VPN state from
 * TripwireMonitor, and Wi‑Fi radio stats, validation and metering from NetworkForensics. Each
 * radio field falls back to a deprecated WifiManager query only when the primary source gives
 * null, and SSIDs from either source pass through cleanSsid. The fallback helpers turn thrown
 * exceptions into null, and nothing is cached between calls.
 */
package com.eldafen.app.engine.netshield

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.eldafen.app.data.NetworkForensics
import com.eldafen.app.engine.TripwireMonitor
import java.net.Inet4Address

/**
 * Wire gauge: live link snapshot from connectivity + optional Wi‑Fi radio stats.
 *
 * SSID comes from [TripwireMonitor.currentWifiSsid], falling back to [WifiManager]. Link speed,
 * signal and frequency come from [NetworkForensics.wifiLink], each falling back to [WifiManager]
 * when missing. The link rate is not a full-throughput wire–speed test.
 */
object WireGauge {

    /**
     * A null field means no source yielded that value; note always carries the same fixed caveat.
     */
    data class Reading(
        val networkLabel: String,
        val transport: String,
        val ssid: String?,
        val linkSpeedMbps: Int?,
        val rssiDbm: Int?,
        val frequencyMhz: Int?,
        val privateIp: String?,
        val gateway: String?,
        val dns: String?,
        val vpnActive: Boolean,
        val internetValidated: Boolean?,
        val metered: Boolean?,
        val note: String,
    )

    fun read(context: Context): Reading {
        val monitor = TripwireMonitor(context)
        val wifi = NetworkForensics.wifiLink(context)
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val active = cm?.activeNetwork
        val caps = active?.let { cm?.getNetworkCapabilities(it) }
        val lp = active?.let { cm?.getLinkProperties(it) }
        /**
         * The first matching branch wins, so a network reporting both Wi‑Fi and VPN transports is
         * labelled Wi‑Fi; VPN state is reported separately in vpnActive.
         */
        val transport = when {
            caps == null -> "none"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi‑Fi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "other"
        }
        /**
         * Only IPv4 link addresses are considered, so on an IPv6-only link privateIp is null.
         */
        val ip = lp?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
        // First route gateway that is a real address (not blank or an unspecified address).
        val gw = lp?.routes
            ?.mapNotNull { it.gateway?.hostAddress }
            ?.firstOrNull { it.isNotBlank() && it != "0.0.0.0" && it != "::" }
        /**
         * Either source suffices: the capability flag or the monitor's own check.
         */
        val vpn = caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true || monitor.isVpnActive()

        /**
         * WifiManager is asked only when the monitor's SSID cleans to null, for example "<unknown
         * ssid>".
         */
        var ssid = cleanSsid(monitor.currentWifiSsid())
        if (ssid == null) ssid = cleanSsid(readSsidFallback(context))

        /**
         * The fallback runs when wifi is null or lacks this field; a value wifi does supply is
         * kept as is, even 0, unlike the fallback's filter.
         */
        val linkSpeed = wifi?.linkSpeedMbps ?: readLinkSpeedFallback(context)
        val rssi = wifi?.rssiDbm ?: readRssiFallback(context)
        val freq = wifi?.frequencyMhz ?: readFreqFallback(context)

        return Reading(
            networkLabel = monitor.networkLabel(),
            transport = transport,
            ssid = ssid,
            linkSpeedMbps = linkSpeed,
            rssiDbm = rssi,
            frequencyMhz = freq,
            privateIp = ip,
            gateway = gw,
            dns = monitor.dnsSummary(),
            vpnActive = vpn,
            internetValidated = NetworkForensics.validatedInternet(context),
            metered = NetworkForensics.isMetered(context),
            note = "Link rate is what the radio reports — not a full internet throughput test.",
        )
    }

    /**
     * Strips at most one quote from each end: "\"Home\"" becomes Home, "\"\"" becomes blank and
     * then null, and "Unknown" becomes null.
     */
    private fun cleanSsid(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim().removePrefix("\"").removeSuffix("\"")
        if (s.isBlank() || s == "<unknown ssid>" || s.equals("unknown", ignoreCase = true)) return null
        return s
    }

    private fun readSsidFallback(context: Context): String? =
        runCatching {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            @Suppress("DEPRECATION")
            wm.connectionInfo?.ssid
        }.getOrNull()

    private fun readLinkSpeedFallback(context: Context): Int? =
        runCatching {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            @Suppress("DEPRECATION")
            val v = wm.connectionInfo?.linkSpeed
            // Zero or negative speeds are treated as unknown and become null.
            v?.takeIf { it > 0 }
        }.getOrNull()

    private fun readRssiFallback(context: Context): Int? =
        runCatching {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            @Suppress("DEPRECATION")
            val r = wm.connectionInfo?.rssi
            // Only -127 is dropped; every other reading, including other negative values, is
            // returned.
            r?.takeIf { it != -127 }
        }.getOrNull()

    private fun readFreqFallback(context: Context): Int? =
        runCatching {
            @Suppress("DEPRECATION")
            val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return null
            @Suppress("DEPRECATION")
            val f = wm.connectionInfo?.frequency
            // A zero or negative frequency is reported as null.
            f?.takeIf { it > 0 }
        }.getOrNull()
}
