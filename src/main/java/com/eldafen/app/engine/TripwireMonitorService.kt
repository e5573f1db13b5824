/*
 * Keeps a foreground loop that scans for tripwire hits while smart_armed is set. Each fresh hit
 * goes to TripwireManager, TripEventLogger and ModeController, and a MonitorStatus snapshot is
 * published after every scan. onCreate builds the TripwireMonitor, takes its baseline and
 * registers a default-network callback that feeds network events to it. onStartCommand either
 * starts the loop or wakes the running one. The loop waits the sensitivity's poll interval between
 * scans, but the conflated wake channel can cut that wait short. It ends, stopping the service,
 * once poll finds the monitor disarmed. Cooldowns, the re-arm flag and the wake channel live in
 * the companion, so static callers share them and they outlive one service instance.
 */
package com.eldafen.app.engine

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.MonitorSensitivity
import com.eldafen.app.data.Persona
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.data.VoidConfig
import com.eldafen.app.domain.ModeController
import com.eldafen.app.domain.TripwireManager
import com.eldafen.app.ui.notify.VoidShadeNotifications
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Live ArchAngel monitor: while smart_armed is on, runs [TripwireMonitor] every poll interval of
 * the chosen [MonitorSensitivity], logs and routes each hit, and publishes [status].
 */
class TripwireMonitorService : Service() {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var loop: Job? = null
    private lateinit var monitor: TripwireMonitor
    private var callback: ConnectivityManager.NetworkCallback? = null
    /**
     * Epoch ms before which no canary fires. It is set on every hit, so one hit silences all
     * canaries for the cooldown.
     */
    private var globalCooldownUntil = 0L
    /**
     * Epoch ms at which the re-arm grace ends. Scans still run before then, but their hits are
     * ignored.
     */
    private var graceUntil = 0L
    private var lastHit: String? = null
    /**
     * DNS servers adopted since arming. It is emptied on re-arm so DnsWatch can adopt a new set.
     */
    private var dnsBaseline: Set<String> = emptySet()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        monitor = TripwireMonitor(this)
        monitor.captureBaseline()
        val cm = getSystemService(ConnectivityManager::class.java)
        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = monitor.onNetworkChurnEvent()
            override fun onLost(network: Network) = monitor.onNetworkChurnEvent()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                monitor.onCapabilitiesUpdated()
        }.also { cb -> runCatching { cm?.registerDefaultNetworkCallback(cb) } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        FgsCompat.startForegroundSafe(this, NOTIFICATION_ID, notification())
        // Checked after startForeground so the foreground requirement is met even on the disarmed
        // path.
        if (!EldaFenApp.instance.configStore.load().smart_armed) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        if (loop?.isActive == true) {
            // Settings changed: scan now with the new interval.
            wake.trySend(Unit)
        } else {
            loop = scope.launch {
                // poll runs before the first wait, so a fresh start scans immediately.
                while (isActive && poll()) {
                    val interval = MonitorSensitivity.pollIntervalMs(
                        EldaFenApp.instance.configStore.load().monitor_sensitivity,
                    )
                    // The interval is re-read from config each round, so a sensitivity change
                    // applies to the next wait. A wake signal, such as a re-arm or a settings
                    // sync, ends the wait early.
                    withTimeoutOrNull(interval) { wake.receive() }
                }
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // STICKY lets the system restart the monitor after the process is killed. The restarted
        // call checks smart_armed again.
        return START_STICKY
    }

    override fun onDestroy() {
        // Cancelling the scope ends the loop, and the status is then marked stopped with no scan
        // pending.
        scope.cancel()
        callback?.let { cb ->
            runCatching { getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb) }
        }
        _status.value = _status.value.copy(running = false, nextScanInSec = 0)
        super.onDestroy()
    }

    /** One scan; false once the monitor was disarmed. */
    private fun poll(): Boolean {
        val app = EldaFenApp.instance
        var cfg = app.configStore.load()
        if (!cfg.smart_armed) return false
        val profile = MonitorSensitivity.profile(cfg.monitor_sensitivity)
        val now = System.currentTimeMillis()
        // getAndSet clears the flag in the same step, so one re-arm request gives one grace
        // period. With a 30 s poll interval, for example, hits are ignored for the next 30 s.
        if (rearmed.getAndSet(false)) {
            monitor.captureBaseline()
            dnsBaseline = emptySet()
            graceUntil = now + profile.pollIntervalSec * 1000L
        }
        val persona = runCatching { app.personaRepository.get(cfg.active_persona) }.getOrNull()
        // The scan runs even during grace; only the handling of hits below is skipped.
        val hits = monitor.scan(cfg, persona)
        if (now >= graceUntil) {
            for (hit in hits) {
                // This uses break, not continue, because once a hit sets the global cooldown the
                // rest of this scan's hits are dropped. If two canaries trip in one scan, only the
                // first is handled.
                if (now < globalCooldownUntil) break
                if ((cooldownUntil[hit.tripwireId] ?: 0L) > now) continue
                TripwireManager().markTriggered(hit.tripwireId)
                TripEventLogger.logHit(hit.label, hit.detail, source = "live")
                cooldownUntil[hit.tripwireId] = now + profile.cooldownSec * 1000L
                globalCooldownUntil = now + profile.cooldownSec * 1000L
                lastHit = "${hit.label}: ${hit.detail}"
                // The " (live: …)" suffix added here is what labelOf in the alert code strips for
                // display.
                ModeController(this).handleTripwireHit("${hit.label} (live: ${hit.detail})")
            }
            // Reloaded so the published status reflects whatever hit handling wrote to the config.
            cfg = app.configStore.load()
        }
        publish(cfg, persona, profile, now)
        return true
    }

    private fun publish(
        cfg: VoidConfig,
        persona: Persona?,
        profile: MonitorSensitivity.Profile,
        now: Long,
    ) {
        val tripped = cfg.tripwires.filter { it.enabled && it.triggered }
        // The DNS line follows the servers seen since arming: steady, or "old → new".
        val cm = getSystemService(ConnectivityManager::class.java)
        val servers = cm?.activeNetwork?.let { cm.getLinkProperties(it) }?.dnsServers
            ?.mapNotNull { it.hostAddress }.orEmpty()
        val dns = DnsWatch.evaluate(monitor.isVpnActive(), servers, dnsBaseline)
        // Only a non-null adoptBaseline replaces the stored set, so the baseline persists across
        // scans until DnsWatch supplies a new one.
        dns.adoptBaseline?.let { dnsBaseline = it }
        _status.value = MonitorStatus(
            running = true,
            lastScanAt = Instant.ofEpochMilli(now).toString(),
            networkLabel = monitor.networkLabel(),
            dnsSummary = dns.detail,
            vpnActive = monitor.isVpnActive(),
            networkChanges = monitor.networkChangeCount,
            watchingCount = monitor.watchingCanaryCount(cfg),
            trippedCanaryCount = monitor.trippedCanaryCount(cfg),
            trippedCanaryLabels = tripped.map { it.label },
            rearmGraceSec = ((graceUntil - now) / 1000).toInt().coerceAtLeast(0),
            lastHit = lastHit,
            pollIntervalSec = profile.pollIntervalSec,
            cooldownSec = profile.cooldownSec,
            nextScanInSec = profile.pollIntervalSec,
            globalCooldownSec = ((globalCooldownUntil - now) / 1000).toInt().coerceAtLeast(0),
            locationGranted = monitor.hasLocationPermission(),
            detectors = monitor.evaluate(cfg, persona),
            disarmedCanaryCount = monitor.disarmedCanaryCount(cfg),
            canaries = monitor.canaryStates(cfg, persona, cooldownUntil.toMap(), now),
        )
    }

    private fun notification() = VoidShadeNotifications.brand(
        this,
        NotificationCompat.Builder(this, ChaffForegroundService.ensureChannels(this))
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE),
        title = "ArchAngels watching",
        text = "Live tripwire monitor is armed",
    ).build()

    companion object {
        const val ACTION_SYNC = "com.eldafen.TRIPWIRE_MONITOR_SYNC"
        const val NOTIFICATION_ID = 1003

        private val _status = MutableStateFlow(MonitorStatus())

        /** Latest scan; [MonitorStatus.running] is false while the monitor is stopped. */
        val status: StateFlow<MonitorStatus> = _status.asStateFlow()

        /** Per-canary cooldown ends (epoch ms); kept across restarts of the service. */
        private val cooldownUntil = ConcurrentHashMap<String, Long>()
        private val rearmed = AtomicBoolean(false)
        private val wake = Channel<Unit>(Channel.CONFLATED)

        /** Starts the monitor when smart_armed is on; the running monitor rescans with new settings. */
        fun sync(context: Context) {
            val intent = Intent(context, TripwireMonitorService::class.java).setAction(ACTION_SYNC)
            // A start refused from the background leaves the monitor off rather than failing the caller.
            runCatching { context.startForegroundService(intent) }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, TripwireMonitorService::class.java))
        }

        /**
         * Re-armed canaries (all, or [singleCanaryId]) get a fresh baseline and one poll of grace
         * before live trips fire again; hit cooldowns keep running.
         */
        @Suppress("UNUSED_PARAMETER")
        fun onCanariesRearmed(fullReset: Boolean, singleCanaryId: String? = null) {
            // The flag is consumed by the next poll, and the wake makes that poll happen at once
            // instead of after the interval.
            rearmed.set(true)
            wake.trySend(Unit)
        }

        /** Drops the hit cooldown of a disarmed canary. */
        fun clearCanaryCooldown(id: String) {
            // Works while the service is stopped, because the map lives in the companion.
            cooldownUntil.remove(id)
        }
    }
}
