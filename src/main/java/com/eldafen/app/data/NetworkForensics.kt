/*
 * Reads the current network, location and device state on demand and returns each value as a
 * nullable result, keeping no state between calls. The link-level reads go through two private
 * helpers: caps for the active network's capabilities and link for its link properties. So each of
 * those reads answers null when no network is active or ConnectivityManager is missing. Every call
 * queries the system again, so two calls in a row can describe different networks if the link
 * changes between them. Blank strings and out-of-range numbers become null, so callers only test
 * for null.
 */
package com.eldafen.app.data

import android.Manifest
import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.net.Inet6Address

/**
 * Passive reads of the active link, location fix and device state for intrusion snapshots and the
 * wire gauge. Each read returns null when the value is unavailable or not permitted.
 */
object NetworkForensics {

    /** Radio stats of the current Wi-Fi link; a field the radio does not report is null. */
    data class WifiLink(
        val rssiDbm: Int?,
        val linkSpeedMbps: Int?,
        val frequencyMhz: Int?,
    )

    /** The newest last-known location fix of any provider. */
    data class GpsFix(
        val lat: Double?,
        val lon: Double?,
        val accuracyM: Float?,
        val provider: String?,
        val ageSec: Long?,
    )

    /**
     * Returns null unless the active network carries Wi-Fi. The WifiInfo comes from the
     * capabilities' transportInfo, which is read only on Android 10 and later, so older devices
     * always get null.
     */
    fun wifiLink(context: Context): WifiLink? {
        val caps = caps(context) ?: return null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return null
        val info = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) caps.transportInfo else null) as? WifiInfo
            ?: return null
        // -127 and non-positive rates are the radio's "unknown" values.
        return WifiLink(
            rssiDbm = info.rssi.takeIf { it != -127 },
            linkSpeedMbps = info.linkSpeed.takeIf { it > 0 },
            frequencyMhz = info.frequency.takeIf { it > 0 },
        )
    }

    @SuppressLint("MissingPermission")
    fun gpsFix(context: Context): GpsFix? {
        // Either fine or coarse permission is enough. With neither, the function returns null
        // before any provider is touched, which is why the MissingPermission lint warning is
        // suppressed.
        val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (fine != PackageManager.PERMISSION_GRANTED && coarse != PackageManager.PERMISSION_GRANTED) return null
        val lm = context.getSystemService(LocationManager::class.java) ?: return null
        // Takes the last known fix of every enabled provider and keeps the one with the largest
        // elapsedRealtimeNanos, which is the newest. An exception from the location service gives
        // null, and so does having no fix at all.
        val loc = runCatching {
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }
                .maxByOrNull { it.elapsedRealtimeNanos }
        }.getOrNull() ?: return null
        // Both timestamps use the boot-relative clock, so changes to the wall clock do not affect
        // the age. For example, a fix taken 2_500_000_000 ns ago gives 2 s after integer division.
        // A negative result is clamped to 0 below.
        val ageSec = (SystemClock.elapsedRealtimeNanos() - loc.elapsedRealtimeNanos) / 1_000_000_000L
        return GpsFix(
            lat = loc.latitude,
            lon = loc.longitude,
            accuracyM = if (loc.hasAccuracy()) loc.accuracy else null,
            provider = loc.provider,
            ageSec = ageSec.coerceAtLeast(0),
        )
    }

    /**
     * Keeps only the IPv6 addresses of the active link, joined with ", ", for example "fe80::1,
     * 2001:db8::5". An IPv4-only link joins to an empty string, which takeIf turns into null.
     */
    fun ipv6Summary(context: Context): String? =
        link(context)?.linkAddresses
            ?.mapNotNull { (it.address as? Inet6Address)?.hostAddress }
            ?.joinToString(", ")
            ?.takeIf { it.isNotBlank() }

    fun interfaceName(context: Context): String? = link(context)?.interfaceName

    /**
     * LinkProperties.mtu is read only on Android 10 and later, and 0 or a negative value gives
     * null.
     */
    fun mtu(context: Context): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) link(context)?.mtu?.takeIf { it > 0 } else null

    /**
     * Metered means the capability NOT_METERED is absent. With no active network the result is
     * null, not false.
     */
    fun isMetered(context: Context): Boolean? =
        caps(context)?.let { !it.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED) }

    fun captivePortal(context: Context): Boolean? =
        caps(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)

    fun validatedInternet(context: Context): Boolean? =
        caps(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

    /** Package owning the VPN network; Android reveals the owner only to that app itself. */
    fun vpnPackage(context: Context): String? {
        // Scans all networks, not only the active one, and takes the first that carries the VPN
        // transport. An ownerUid of 0 or below is treated as unknown.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        @Suppress("DEPRECATION")
        val uid = cm.allNetworks.mapNotNull { cm.getNetworkCapabilities(it) }
            .firstOrNull { it.hasTransport(NetworkCapabilities.TRANSPORT_VPN) }
            ?.ownerUid?.takeIf { it > 0 } ?: return null
        return context.packageManager.getNameForUid(uid)
    }

    @SuppressLint("HardwareIds")
    fun androidId(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    fun securityPatch(): String? = Build.VERSION.SECURITY_PATCH?.takeIf { it.isNotBlank() }

    fun buildFingerprint(): String? = Build.FINGERPRINT?.takeIf { it.isNotBlank() }

    fun simOperatorName(context: Context): String? =
        telephony(context)?.simOperatorName?.takeIf { it.isNotBlank() }

    fun simOperatorCode(context: Context): String? =
        telephony(context)?.simOperator?.takeIf { it.isNotBlank() }

    /**
     * Values outside 0..100 become null, so a percentage is returned only when the property is in
     * range.
     */
    fun batteryPct(context: Context): Int? =
        context.getSystemService(BatteryManager::class.java)
            ?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
            ?.takeIf { it in 0..100 }

    /**
     * Null only when KeyguardManager cannot be obtained.
     */
    fun screenLocked(context: Context): Boolean? =
        context.getSystemService(KeyguardManager::class.java)?.isKeyguardLocked

    /**
     * Shared by every capability-based read. Returns null when no network is active or its
     * capabilities cannot be fetched.
     */
    private fun caps(context: Context): NetworkCapabilities? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
    }

    private fun link(context: Context): LinkProperties? {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return null
        return cm.activeNetwork?.let { cm.getLinkProperties(it) }
    }

    /**
     * The lookup is wrapped so that an exception while getting the telephony service gives null to
     * the SIM reads instead of propagating.
     */
    private fun telephony(context: Context): TelephonyManager? =
        runCatching { context.getSystemService(TelephonyManager::class.java) }.getOrNull()
}
