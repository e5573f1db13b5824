/*
 * Tries to cut the device's current network link and returns a summary of what it did, joined with
 * " · ". It checks the active network's transports. On Wi-Fi it attempts a disconnect and opens
 * the Wi-Fi panel; on cellular or any other link it opens the mobile data panel for the user to
 * finish. Snapshot fields only add detail to the summary text and never choose the action.
 */
package com.eldafen.app.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.eldafen.app.data.IntrusionSnapshot

/**
 * Cut the observed Wi-Fi / mobile network entry path using safe, user-visible controls.
 * We disconnect Wi-Fi when possible and open mobile-data / panel UI as the closest
 * available kill for the current link.
 */
object NetworkEntryBlocker {

    /**
     * With no connectivity service or no active network, the fallback text is returned instead.
     */
    fun cutEntryPath(context: Context, snapshot: IntrusionSnapshot? = null): String {
        val cm = context.getSystemService(ConnectivityManager::class.java)
            ?: return fallbackPanel(context, snapshot)
        val active = cm.activeNetwork
            ?: return fallbackPanel(context, snapshot)
        val caps = cm.getNetworkCapabilities(active)
        // Null capabilities count as neither transport and fall to the generic branch. Wi-Fi is
        // checked first, so a network reporting both transports takes the Wi-Fi path.
        val onWifi = caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        val onCellular = caps?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true

        val parts = mutableListOf<String>()
        when {
            onWifi -> {
                // The success text is added only when the disconnect reports true; the panel opens
                // either way.
                if (disconnectWifi(context)) parts.add("Wi-Fi disconnected")
                snapshot?.wifi_ssid?.let { parts.add("cut SSID: $it") }
                snapshot?.wifi_bssid?.let { parts.add("BSSID: $it") }
                snapshot?.gateway?.let { parts.add("gateway: $it") }
                LockdownHelper.openWifiPanel(context)
                parts.add("Wi-Fi panel opened — toggle off to confirm")
            }
            onCellular -> {
                snapshot?.carrier?.let { parts.add("carrier: $it") }
                LockdownHelper.openMobileDataPanel(context)
                parts.add("mobile data panel opened — disable data")
            }
            else -> {
                LockdownHelper.openMobileDataPanel(context)
                parts.add("connectivity panel opened")
            }
        }
        // DNS is appended after any branch, skipping blank values and the placeholders "—" and
        // "none".
        snapshot?.dns_servers?.takeIf { it.isNotBlank() && it != "—" && it != "none" }?.let {
            parts.add("DNS: $it")
        }
        if (parts.isEmpty()) parts.add("entry path panel opened")
        // For example, a successful disconnect with SSID x gives "Wi-Fi disconnected · cut SSID: x
        // · Wi-Fi panel opened — toggle off to confirm".
        return parts.joinToString(" · ")
    }

    private fun fallbackPanel(context: Context, snapshot: IntrusionSnapshot?): String {
        LockdownHelper.openMobileDataPanel(context)
        // The earlier network type is included only when non-blank; listOfNotNull drops the null
        // otherwise.
        val was = snapshot?.network_type?.takeIf { it.isNotBlank() }?.let { "was: $it" }
        return listOfNotNull(
            "offline or unknown link",
            was,
            "connectivity panel opened",
        ).joinToString(" · ")
    }

    @Suppress("DEPRECATION")
    private fun disconnectWifi(context: Context): Boolean {
        val wm = context.applicationContext.getSystemService(WifiManager::class.java) ?: return false
        // Any exception from the deprecated call counts as failure, so the caller leaves out the
        // success text.
        return try {
            wm.disconnect()
        } catch (_: Throwable) {
            false
        }
    }
}
