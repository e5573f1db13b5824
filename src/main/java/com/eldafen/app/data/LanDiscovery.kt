/*
 * Collects a no-root snapshot of the local network: neighbours parsed from the kernel ARP table,
 * nearby access points from the last Wi-Fi scan, and the device and host names. Results come back
 * as display strings, and each address is tagged with a vendor hint from MacVendorLookup.
 * Neighbours also get a reverse-DNS name. Every read that can throw is wrapped, so a failure
 * yields an empty list or null instead of an exception.
 */
package com.eldafen.app.data

import android.content.Context
import android.net.wifi.WifiManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File
import java.net.InetAddress

/** ARP + optional Wi-Fi scan snapshot (no root). */
object LanDiscovery {
    data class ArpEntry(
        val ip: String,
        val mac: String,
        val flags: String,
    )

    fun readArpTable(): List<ArpEntry> = runCatching {
        File("/proc/net/arp")
            .readLines()
            .drop(1)
            .mapNotNull { line ->
                val parts = line.trim().split(Regex("\\s+"))
                if (parts.size < 4) {
                    null
                } else {
                    val ip = parts[0]
                    val flags = parts[2]
                    val mac = parts[3]
                    when {
                        mac == "00:00:00:00:00:00" -> null
                        // Rows with an all-zero hardware address or a link-local 169.254.x.x
                        // address are dropped.
                        ip.startsWith("169.254.") -> null
                        else -> ArpEntry(ip = ip, mac = mac, flags = flags)
                    }
                }
            }
    }.getOrDefault(emptyList())

    /**
     * Formats at most 12 entries as "ip (gateway) · mac · vendor · host", leaving out parts that
     * are unknown; each entry does a reverse lookup, which can block on the network.
     */
    fun formatLanNeighbors(arp: List<ArpEntry>, gateway: String?): List<String> =
        arp.take(12).map { e ->
            val gw = if (gateway != null && e.ip == gateway) " (gateway)" else ""
            val host = resolveHostname(e.ip)?.let { " · $it" } ?: ""
            val vendor = MacVendorLookup.vendor(e.mac)?.let { " · $it" } ?: ""
            "${e.ip}$gw · ${e.mac}$vendor$host"
        }

    @Suppress("DEPRECATION")
    fun nearbyWifiAps(context: Context): List<String> {
        if (!hasLocation(context)) return emptyList()
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
            ?: return emptyList()
        return wifi.scanResults
            .sortedByDescending { it.level }
            .take(10)
            .map { r ->
                val ssid = r.SSID?.trim('"').orEmpty().ifBlank { "(hidden)" }
                val bssid = r.BSSID ?: "?"
                val sig = r.level
                // A zero or negative frequency leaves out the channel; 2437 MHz becomes " ch~6".
                val freq = r.frequency.takeIf { f -> f > 0 }?.let { " ch~${frequencyToChannel(it)}" } ?: ""
                val vendor = MacVendorLookup.vendor(bssid)?.let { " · $it" } ?: ""
                "$ssid ($bssid$vendor) ${sig}dBm$freq"
            }
    }

    fun resolveHostname(ip: String): String? = runCatching {
        // When no name resolves, getHostName returns the literal address, and the dotted-quad
        // check turns that into null.
        InetAddress.getByName(ip).hostName?.takeIf { it.isNotBlank() && !it.matches(Regex("\\d+\\.\\d+\\.\\d+\\.\\d+")) }
    }.getOrNull()

    /**
     * Prefers the global device_name setting, then the Bluetooth name, and treats blank values as
     * missing.
     */
    fun deviceName(context: Context): String? {
        val global = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()?.trim()
        if (!global.isNullOrBlank()) return global
        val bluetooth = runCatching {
            Settings.Secure.getString(context.contentResolver, "bluetooth_name")
        }.getOrNull()?.trim()
        return bluetooth?.takeIf { it.isNotBlank() }
    }

    fun localHostname(): String? = runCatching {
        InetAddress.getLocalHost()?.hostName?.takeIf { it.isNotBlank() }
    }.getOrNull()

    private fun frequencyToChannel(mhz: Int): Int = when {
        // 5180 gives 10 / 5 + 34 = 36; frequencies outside both ranges are returned unchanged.
        mhz in 2412..2484 -> (mhz - 2412) / 5 + 1
        mhz in 5170..5825 -> (mhz - 5170) / 5 + 34
        else -> mhz
    }

    private fun hasLocation(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
}
