/*
 * Watches the active network, its DNS servers and the device-wide traffic counters to decide which
 * preset tripwires should fire and how each one should be shown. captureBaseline resets the
 * transport baseline, churn count and traffic counters. onNetworkChurnEvent and
 * onCapabilitiesUpdated keep the transport and change count current between polls. scan turns only
 * "alert" results into hits, while evaluate and canaryStates build display lines without touching
 * triggered flags. Each preset id has one eval method that its check wrapper reuses, so firing and
 * display share the same rules, and all of them share throttled traffic-sample state.
 */
package com.eldafen.app.engine

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.net.wifi.WifiManager
import androidx.core.content.ContextCompat
import com.eldafen.app.data.MonitorSensitivity
import com.eldafen.app.data.Persona
import com.eldafen.app.data.Tripwire
import com.eldafen.app.data.VoidConfig
import java.time.ZoneId
import java.time.ZonedDateTime

class TripwireMonitor(private val context: Context) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val wifiManager = context.applicationContext.getSystemService(WifiManager::class.java)

    /**
     * Primary transport at the last captureBaseline, or null if no network was active then.
     * evalWifi compares it with the current transport to spot a cellular → Wi-Fi switch.
     */
    var baselineTransport: Int? = null
    /**
     * Most recent primary transport, refreshed by captureBaseline and both callback methods.
     */
    var lastTransport: Int? = null
    /**
     * Debounced count of churn events since captureBaseline. evalChurn compares it with the
     * profile's churnEventThreshold.
     */
    var networkChangeCount = 0
    /**
     * Read at construction, so the first sample's delta covers all traffic since then unless
     * captureBaseline re-reads the counters first.
     */
    private var lastTrafficRx = TrafficStats.getTotalRxBytes()
    private var lastTrafficTx = TrafficStats.getTotalTxBytes()
    /**
     * Number of back-to-back samples above the byte threshold. A single quiet sample resets it to
     * 0.
     */
    private var consecutiveTrafficPulses = 0
    private var lastChurnEventMs = 0L
    private var lastPulseSampleMs = 0L
    /**
     * Result of the last real sample, returned to any call inside the 1 s throttle window.
     */
    private var lastPulse = false

    @Volatile
    private var stickyNetworkLabel: String = "offline"

    /**
     * Resetting lastPulseSampleMs to 0 makes the next detectTrafficPulse take a fresh sample
     * instead of returning a stale cached pulse.
     */
    fun captureBaseline() {
        val caps = activeCapabilities()
        baselineTransport = caps?.let { primaryTransport(it) }
        lastTransport = baselineTransport
        networkChangeCount = 0
        lastTrafficRx = TrafficStats.getTotalRxBytes()
        lastTrafficTx = TrafficStats.getTotalTxBytes()
        consecutiveTrafficPulses = 0
        lastChurnEventMs = 0L
        lastPulseSampleMs = 0L
    }

    /** Debounced: events within 10 s of the last counted one are ignored. */
    fun onNetworkChurnEvent() {
        val now = System.currentTimeMillis()
        // lastChurnEventMs starts at 0, so the first event is always counted. For example, events
        // at t, t+4 s and t+12 s are counted at t and t+12 s only.
        if (now - lastChurnEventMs < 10_000L) return
        lastChurnEventMs = now
        networkChangeCount++
        lastTransport = activeCapabilities()?.let { primaryTransport(it) }
    }

    /**
     * Refreshes the transport without raising networkChangeCount, so capability updates never
     * count as churn.
     */
    fun onCapabilitiesUpdated() {
        lastTransport = activeCapabilities()?.let { primaryTransport(it) }
    }

    /**
     * Both return null without location permission, when the value is hidden, or when there is no
     * WifiManager.
     */
    fun currentWifiSsid(): String? = readSsid()
    fun currentWifiBssid(): String? = readBssid()

    fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION,
        ) == PackageManager.PERMISSION_GRANTED

    fun isVpnActive(): Boolean =
        activeCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true

    fun isOnWifi(): Boolean = activeCapabilities()?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true

    /**
     * Wi-Fi is checked before cellular, so a network with both reports Wi-Fi. For example, Wi-Fi
     * on "Home" with a VPN gives "Wi-Fi (Home) + VPN".
     */
    fun networkLabel(): String {
        val caps = activeCapabilities() ?: return stickyNetworkLabel
        val base = when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
                readSsid()?.let { "Wi-Fi (" + it + ")" } ?: "Wi-Fi"
            }
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            else -> "online"
        }
        val label = if (isVpnActive()) base + " + VPN" else base
        stickyNetworkLabel = label
        return label
    }

    /**
     * Returns an empty string with no active network or link properties, "none" with no servers,
     * and otherwise up to three addresses joined by ", ".
     */
    fun dnsSummary(): String {
        val link = connectivity.activeNetwork?.let { connectivity.getLinkProperties(it) } ?: return ""
        val servers = link.dnsServers
        if (servers.isEmpty()) return "none"
        return servers.take(3).joinToString { it.hostAddress ?: "?" }
    }

    /**
     * Hits come back in tripwire-list order. Ids with no detector are dropped, and tripwires that
     * are already triggered or disabled are never checked again.
     */
    fun scan(cfg: VoidConfig, persona: Persona?): List<LiveTripHit> {
        if (!cfg.smart_armed) return emptyList()
        val enabled = cfg.tripwires.filter { it.enabled && !it.triggered }
        if (enabled.isEmpty()) return emptyList()
        val caps = activeCapabilities()
        val link = connectivity.activeNetwork?.let { connectivity.getLinkProperties(it) }
        val profile = MonitorSensitivity.profile(cfg.monitor_sensitivity)
        // Sampled once before the mapping so every detector sees one reading. The streak advances
        // even when no after-hours tripwire is enabled.
        val trafficPulse = detectTrafficPulse(profile.trafficPulseBytes)

        return enabled
            .mapNotNull { tw ->
                when (tw.id) {
                    "preset-wifi-probe" -> checkWifiProbe(tw, caps, cfg)
                    "preset-dns-mismatch" -> checkDnsMismatch(tw, persona, link)
                    "preset-after-hours" -> checkAfterHours(tw, persona, trafficPulse, profile.trafficPulseHits)
                    "preset-port-scan" -> checkPortScan(tw, profile.churnEventThreshold)
                    else -> null
                }
            }
    }

    /**
     * Only presets count as disarmed, whereas watching and tripped also include manual
     * (non-preset) tripwires.
     */
    fun disarmedCanaryCount(cfg: VoidConfig): Int =
        cfg.tripwires.count { it.preset && !it.enabled }

    fun watchingCanaryCount(cfg: VoidConfig): Int =
        cfg.tripwires.count { it.enabled && !it.triggered }

    fun trippedCanaryCount(cfg: VoidConfig): Int =
        cfg.tripwires.count { it.enabled && it.triggered }

    /** Live detector state per tripwire, without changing their triggered flags. */
    fun evaluate(cfg: VoidConfig, persona: Persona?): List<DetectorLine> {
        // Disabled tripwires are omitted. Triggered and non-preset lines are settled before the id
        // dispatch, so the eval methods' own disabled/triggered branches are not reached from
        // here.
        if (!cfg.smart_armed) return emptyList()
        val caps = activeCapabilities()
        val link = connectivity.activeNetwork?.let { connectivity.getLinkProperties(it) }
        val profile = MonitorSensitivity.profile(cfg.monitor_sensitivity)
        val trafficPulse = detectTrafficPulse(profile.trafficPulseBytes)

        return cfg.tripwires.mapNotNull { tw ->
            when {
                !tw.enabled -> null
                tw.triggered -> DetectorLine(tw.label, "triggered", "Tripped — re-arm to resume watching")
                !tw.preset -> DetectorLine(tw.label, "manual", "Drill / test only — no live detector")
                tw.id == "preset-wifi-probe" -> evalWifi(tw, caps, cfg)
                tw.id == "preset-dns-mismatch" -> evalDns(tw, persona, link)
                tw.id == "preset-after-hours" -> evalAfterHours(
                    tw, persona, trafficPulse, profile.trafficPulseHits,
                )
                tw.id == "preset-port-scan" -> evalChurn(tw, profile.churnEventThreshold)
                else -> null
            }
        }
    }

    fun canaryStates(
        cfg: VoidConfig,
        persona: Persona?,
        cooldownUntil: Map<String, Long>,
        now: Long = System.currentTimeMillis(),
    ): List<CanaryMonitorState> {
        // associateBy keeps the last line per label, so tripwires that share a label also share a
        // detector line.
        val detectorByLabel = evaluate(cfg, persona).associateBy { it.label }
        // Every tripwire yields a state, even when evaluate returns nothing because smart_armed is
        // false.
        return cfg.tripwires.map { tw ->
            val manualOnly = !tw.preset
            val cooldownSec = cooldownUntil[tw.id]?.let { until ->
                ((until - now) / 1000).toInt().coerceAtLeast(0)
            } ?: 0
            val detector = detectorByLabel[tw.label]
            // Status precedence: disarmed, then triggered, then cooldown, then manual, then a live
            // alert. A triggered tripwire under an unarmed config shows "disarmed" status but the
            // "Tripped" detail.
            val status = when {
                !tw.enabled -> "disarmed"
                !cfg.smart_armed -> "disarmed"
                tw.triggered -> "triggered"
                cooldownSec > 0 -> "cooldown"
                manualOnly -> "manual"
                detector?.state == "alert" -> "alert"
                else -> "watching"
            }
            val detail = when {
                !tw.enabled -> "Disarmed — not watching or triggering"
                tw.triggered -> "Tripped — re-arm to resume watching"
                manualOnly -> "Test trigger only"
                else -> detector?.detail.orEmpty()
            }
            CanaryMonitorState(
                id = tw.id,
                label = tw.label,
                status = status,
                detail = detail,
                cooldownSec = cooldownSec,
                manualOnly = manualOnly,
            )
        }
    }

    /**
     * Each check wrapper turns an "alert" line into a hit that carries the line's detail, and
     * returns null for every other state.
     */
    private fun checkWifiProbe(tw: Tripwire, caps: NetworkCapabilities?, cfg: VoidConfig): LiveTripHit? =
        evalWifi(tw, caps, cfg).takeIf { it.state == "alert" }?.let {
            LiveTripHit(tw.id, tw.label, it.detail)
        }

    /**
     * Without location permission it returns "limited" before any SSID or transport test. A
     * trusted SSID wins over a captive portal and over a public-looking name.
     */
    private fun evalWifi(tw: Tripwire, caps: NetworkCapabilities?, cfg: VoidConfig): DetectorLine {
        if (!tw.enabled) return DetectorLine(tw.label, "disarmed", "ArchAngel disarmed")
        if (tw.triggered) return DetectorLine(tw.label, "triggered", "Awaiting re-arm")
        if (caps == null) return DetectorLine(tw.label, "offline", "No active network")
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return DetectorLine(tw.label, "clear", "")
        }
        if (!hasLocationPermission()) {
            return DetectorLine(tw.label, "limited", "Grant location for SSID detection")
        }
        val ssid = readSsid()
        if (ssid != null && isTrustedSsid(ssid, cfg.trusted_wifi_ssids)) {
            return DetectorLine(tw.label, "clear", "Connected: $ssid (trusted)")
        }
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return DetectorLine(tw.label, "alert", ssid?.let { "Connected: $it (captive portal)" } ?: "Captive portal Wi-Fi")
        }
        // For example, an untrusted "Cafe Net" with no captive portal alerts here as public before
        // the switch checks run.
        if (isPublicSsid(ssid)) {
            return DetectorLine(tw.label, "alert", "Connected: $ssid (public network)")
        }
        // switchedToWifi compares against the arming baseline. sawNewWifi compares against
        // lastTransport, which only still reads cellular if no callback has refreshed it since the
        // move to Wi-Fi.
        val switchedToWifi = baselineTransport == NetworkCapabilities.TRANSPORT_CELLULAR &&
            primaryTransport(caps) == NetworkCapabilities.TRANSPORT_WIFI
        val sawNewWifi = lastTransport == NetworkCapabilities.TRANSPORT_CELLULAR &&
            primaryTransport(caps) == NetworkCapabilities.TRANSPORT_WIFI
        if (switchedToWifi || sawNewWifi) {
            return DetectorLine(tw.label, "alert", if (switchedToWifi) "Switched cellular → Wi-Fi" else "New Wi-Fi while armed")
        }
        return DetectorLine(tw.label, "clear", ssid?.let { "Connected: $it" } ?: "")
    }

    private fun checkDnsMismatch(tw: Tripwire, persona: Persona?, link: LinkProperties?): LiveTripHit? =
        evalDns(tw, persona, link).takeIf { it.state == "alert" }?.let {
            LiveTripHit(tw.id, tw.label, it.detail)
        }

    /**
     * A VPN downgrades the result to "watching" and never alerts. An empty server list returns
     * earlier, so the all() below is never vacuously true.
     */
    private fun evalDns(tw: Tripwire, persona: Persona?, link: LinkProperties?): DetectorLine {
        if (!tw.enabled) return DetectorLine(tw.label, "disarmed")
        if (tw.triggered) return DetectorLine(tw.label, "triggered", "Awaiting re-arm")
        if (persona == null || link == null) return DetectorLine(tw.label, "offline", "No link")

        val dnsServers = link.dnsServers
        if (dnsServers.isEmpty()) return DetectorLine(tw.label, "clear", "No DNS servers")
        if (isVpnActive()) {
            return DetectorLine(tw.label, "watching", "VPN active — DNS may differ")
        }

        val personaDns = persona.dns.trim()
        // A server with no hostAddress counts as not private, which blocks the alert.
        val activePrivate = dnsServers.all { it.hostAddress?.isPrivateAddress() == true }
        val matchesPersona = dnsServers.any { server ->
            val addr = server.hostAddress ?: return@any false
            addr == personaDns ||
                (addr == "1.0.0.1" && personaDns == "1.1.1.1") ||
                (addr == "8.8.4.4" && personaDns == "8.8.8.8")
        }
        if (matchesPersona) {
            return DetectorLine(tw.label, "clear", "Matches persona " + personaDns)
        }
        if (!personaDns.isPrivateAddress() && activePrivate) {
            return DetectorLine(tw.label, "alert", "[" + dnsServers.joinToString { it.hostAddress ?: "?" } + "] private DNS, persona expects " + personaDns)
        }
        // dnsSummary queries the active network again instead of reusing link.
        return DetectorLine(tw.label, "clear", dnsSummary())
    }

    private fun checkAfterHours(
        tw: Tripwire,
        persona: Persona?,
        trafficPulse: Boolean,
        pulseThreshold: Int,
    ): LiveTripHit? =
        evalAfterHours(tw, persona, trafficPulse, pulseThreshold).takeIf { it.state == "alert" }?.let {
            LiveTripHit(tw.id, tw.label, it.detail)
        }

    private fun evalAfterHours(
        tw: Tripwire,
        persona: Persona?,
        trafficPulse: Boolean,
        pulseThreshold: Int,
    ): DetectorLine {
        if (!tw.enabled) return DetectorLine(tw.label, "disarmed")
        if (tw.triggered) return DetectorLine(tw.label, "triggered", "Awaiting re-arm")
        if (persona == null) return DetectorLine(tw.label, "offline", "No persona")

        // An invalid zone id falls back to the device zone, yet the alert text still prints the
        // persona's raw timezone string.
        val zone = runCatching { ZoneId.of(persona.timezone) }.getOrDefault(ZoneId.systemDefault())
        val hour = ZonedDateTime.now(zone).hour
        // Active hours run from 06:00 through 22:59. Hours 23 and 0–5 form the offline window.
        val inActiveHours = hour >= 6 && hour < 23

        return when {
            inActiveHours -> DetectorLine(tw.label, "clear", "Active hours ($hour:00)")
            // The streak already includes the current sample. With a threshold of 3, three pulsing
            // samples in a row at 01:00 alert, while one or two show "confirming…".
            consecutiveTrafficPulses >= pulseThreshold ->
                DetectorLine(tw.label, "alert", "Sustained traffic at $hour:00 ${persona.timezone}")
            trafficPulse ->
                DetectorLine(tw.label, "watching", "Elevated traffic ($hour:00) — confirming…")
            else -> DetectorLine(tw.label, "watching", "Offline window ($hour:00) — quiet")
        }
    }

    private fun checkPortScan(tw: Tripwire, churnThreshold: Int): LiveTripHit? =
        evalChurn(tw, churnThreshold).takeIf { it.state == "alert" }?.let {
            LiveTripHit(tw.id, tw.label, it.detail)
        }

    private fun evalChurn(tw: Tripwire, churnThreshold: Int): DetectorLine {
        if (!tw.enabled) return DetectorLine(tw.label, "disarmed")
        if (tw.triggered) return DetectorLine(tw.label, "triggered", "Awaiting re-arm")
        // With a threshold of 3, counts 0–2 read "clear" and 3 or more alert until captureBaseline
        // resets the count.
        return if (networkChangeCount >= churnThreshold) {
            DetectorLine(tw.label, "alert", "$networkChangeCount link changes")
        } else {
            DetectorLine(tw.label, "clear", "$networkChangeCount link changes since armed")
        }
    }

    /**
     * The pulse is the combined rx+tx byte delta since the previous real sample. For example,
     * 300_000 received plus 250_000 sent against a 500_000 threshold is a pulse.
     */
    private fun detectTrafficPulse(thresholdBytes: Int): Boolean {
        // One poll runs scan() and canaryStates(); only the first call in it samples, so the
        // second neither sees a zero delta nor resets the pulse streak.
        val nowMs = System.currentTimeMillis()
        // Calls within 1 s return the cached pulse and leave the streak and counters untouched.
        if (nowMs - lastPulseSampleMs < 1_000L) return lastPulse
        lastPulseSampleMs = nowMs
        val rx = TrafficStats.getTotalRxBytes()
        val tx = TrafficStats.getTotalTxBytes()
        val delta = (rx - lastTrafficRx) + (tx - lastTrafficTx)
        lastTrafficRx = rx
        lastTrafficTx = tx
        val pulse = delta > thresholdBytes
        consecutiveTrafficPulses = if (pulse) consecutiveTrafficPulses + 1 else 0
        lastPulse = pulse
        return pulse
    }

    private fun activeCapabilities(): NetworkCapabilities? {
        // Null when there is no active network or its capabilities are unavailable.
        val network = connectivity.activeNetwork ?: return null
        return connectivity.getNetworkCapabilities(network)
    }

    @Suppress("DEPRECATION")
    private fun readSsid(): String? {
        if (!hasLocationPermission()) return null
        val info = wifiManager?.connectionInfo ?: return null
        val raw = info.ssid ?: return null
        // The platform reports the SSID wrapped in double quotes, which are stripped here. Blank
        // names and "<unknown ssid>" are treated as no SSID.
        val ssid = raw.trim('"')
        if (ssid.isBlank() || ssid == "<unknown ssid>") return null
        return ssid
    }

    @Suppress("DEPRECATION")
    private fun readBssid(): String? {
        if (!hasLocationPermission()) return null
        val info = wifiManager?.connectionInfo ?: return null
        val raw = info.bssid ?: return null
        // Blank values and the two listed values are treated as no BSSID.
        if (raw.isBlank() || raw == "02:00:00:00:00:00" || raw == "<unknown bssid>") return null
        return raw
    }

    private fun isTrustedSsid(ssid: String, trusted: List<String>): Boolean {
        // Exact match that ignores case and surrounding whitespace, so " Home " matches "home".
        val normalized = ssid.trim().lowercase()
        return trusted.any { it.trim().lowercase() == normalized }
    }

    private fun isPublicSsid(ssid: String?): Boolean {
        if (ssid.isNullOrBlank()) return false
        // Case-insensitive substring test, so "Joe's Coffee Bar" matches "coffee" and any name
        // containing "guest" is public.
        val lower = ssid.lowercase()
        return listOf(
            "xfinity", "attwifi", "starbucks", "mcdonald", "guest", "public",
            "free wifi", "airport", "hotel", "cafe", "coffee", "library",
            "spectrum", "optimumwifi", "centurylink", "google fiber guest",
        ).any { lower.contains(it) }
    }

    private fun String.isPrivateAddress(): Boolean {
        if (isBlank()) return false
        return startsWith("10.") ||
            startsWith("192.168.") ||
            startsWith("127.") ||
            startsWith("172.") && split('.').getOrNull(1)?.toIntOrNull()?.let { it in 16..31 } == true
    }

    /**
     * Priority is Wi-Fi, then cellular, then ethernet. Anything else maps to -1, which never
     * equals the transport constants tested elsewhere.
     */
    private fun primaryTransport(caps: NetworkCapabilities): Int = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkCapabilities.TRANSPORT_WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkCapabilities.TRANSPORT_CELLULAR
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkCapabilities.TRANSPORT_ETHERNET
        else -> -1
    }
}
