/*
 * Builds a one-shot snapshot of nearby devices, with LAN peers taken from the ARP table and WiFi
 * access points as text rows. poll first requests a WiFi scan, then reads the IPv4 gateway of the
 * active network so that the matching ARP row can be tagged. No state is kept between calls.
 */
package com.eldafen.app.engine.netshield

import android.content.Context
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import com.eldafen.app.data.LanDiscovery
import com.eldafen.app.data.MacVendorLookup
import java.net.Inet4Address

/**
 * Neighbor discovery: ARP table for LAN peers, gateway from the active
 * network's link properties, and WiFi scan results via [LanDiscovery.nearbyWifiAps].
 */
class NetShieldBroadcastDiscovery(context: Context) {

    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    private val wifiManager =
        appContext.getSystemService(WifiManager::class.java)

    data class LanRow(val ip: String, val summary: String)
    data class WifiRow(val summary: String, val hidden: Boolean)
    data class Snapshot(val lan: List<LanRow>, val wifi: List<WifiRow>) {
        val total: Int get() = lan.size + wifi.size
    }

    fun poll(): Snapshot {
        requestWifiScan()
        val gateway = readGateway()
        // Only the first 12 ARP entries become LAN rows.
        val arp = LanDiscovery.readArpTable().take(12)
        val lan = arp.map { entry ->
            val isGateway = gateway != null && entry.ip == gateway
            val suffix = if (isGateway) " (gateway)" else ""
            // The vendor is appended only when the lookup finds one, so a row reads like "ip · mac
            // · Vendor", otherwise "ip · mac".
            val vendor = MacVendorLookup.vendor(entry.mac)?.let { " · $it" }.orEmpty()
            LanRow(
                ip = entry.ip,
                summary = "${entry.ip}$suffix · ${entry.mac}$vendor",
            )
        }
        val wifi = LanDiscovery.nearbyWifiAps(appContext).map { line ->
            val hidden = line.startsWith("(hidden)") || line.contains("(hidden)")
            WifiRow(summary = line, hidden = hidden)
        }
        return Snapshot(lan = lan, wifi = wifi)
    }

    @Suppress("DEPRECATION")
    private fun requestWifiScan() {
        // Any exception from startScan is swallowed, and the call is skipped when no WifiManager
        // is available.
        runCatching { wifiManager?.startScan() }
    }

    private fun readGateway(): String? {
        val cm = connectivity ?: return null
        val active = cm.activeNetwork ?: return null
        val linkProps = cm.getLinkProperties(active) ?: return null
        // Uses the first route whose gateway is IPv4, or returns null when there is none.
        return linkProps.routes
            .firstOrNull { it.gateway is Inet4Address }
            ?.gateway
            ?.hostAddress
    }
}
