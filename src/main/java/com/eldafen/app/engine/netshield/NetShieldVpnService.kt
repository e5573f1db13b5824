/*
 * Runs a VPN service that routes only blocked apps into a tunnel whose packets are read and thrown
 * away. Start, rebuild and stop intents, network changes and revocation all lead to either
 * establishTunnel or teardown. establishTunnel reads the net_shield config, snapshots the
 * environment, builds the interface, then starts a drain coroutine and a two-second polling
 * coroutine. The interface, both jobs and NetShieldController.isRunning are set by establishTunnel
 * and cleared by teardownTunnel. Both of those methods lock on the service instance.
 */
package com.eldafen.app.engine.netshield

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.NetShieldDefaults
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.notify.VoidShadeNotifications
import java.io.FileInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicReference

/**
 * NetShield — per-app firewall via [VpnService].
 *
 * Establishes a TUN that swallows the traffic of blocked packages; every allowed
 * package is excluded with [Builder.addDisallowedApplication] (no root). Polls
 * active UIDs and logs blocked outbound attempts.
 */
class NetShieldVpnService : VpnService() {

    /**
     * SupervisorJob keeps one failing child, drain or poll, from cancelling the other; the IO
     * dispatcher suits the blocking tunnel reads. The scope itself is cancelled only in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * teardownTunnel takes the descriptor with getAndSet(null), so each interface is handed to
     * exactly one close call.
     */
    private val interfaceRef = AtomicReference<ParcelFileDescriptor?>(null)
    private var tunnelJob: Job? = null
    private var watchJob: Job? = null
    /**
     * Assigned in onCreate; teardownTunnel calls reset on it, so it must exist before any teardown
     * runs.
     */
    private lateinit var trafficWatcher: FirewallTrafficWatcher
    /**
     * Time of the last blocked-attempt log; it is written only when a log is made and throttles
     * logging to one entry per 5 s.
     */
    private var lastActiveLogMs = 0L
    private var connectivityCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Volatile because the list is read from onStartCommand on the main thread and from scope
     * coroutines started by rebuildIfRunning.
     */
    @Volatile private var cachedApps: List<android.content.pm.ApplicationInfo>? = null
    @Volatile private var cachedAppsAtMs: Long = 0L

    override fun onCreate() {
        super.onCreate()
        trafficWatcher = FirewallTrafficWatcher(this)
        createChannel()
        registerTransportWatcher()
    }

    /**
     * ACTION_START, a null intent from a sticky restart and any unknown action all fall to the
     * else branch.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return when (intent?.action) {
            ACTION_STOP -> {
                teardown()
                // Not sticky, so the system does not restart the service after an explicit stop.
                START_NOT_STICKY
            }
            ACTION_REBUILD -> {
                // Posts the connecting notification before the slower tunnel build, so the service
                // is already in the foreground.
                promoteForegroundConnecting()
                // Rebuilds if either flag is set; establishTunnel then re-checks enabled and tears
                // everything down if the config is off.
                if (NetShieldController.isRunning ||
                    EldaFenApp.instance.configStore.load().net_shield.enabled
                ) {
                    teardownTunnel()
                    establishTunnel()
                } else {
                    teardown()
                }
                START_STICKY
            }
            else -> {
                promoteForegroundConnecting()
                establishTunnel()
                START_STICKY
            }
        }
    }

    @Synchronized
    private fun establishTunnel() {
        // Config is read fresh on each call, so a rebuild picks up edited rules and mode.
        val cfg = EldaFenApp.instance.configStore.load().net_shield
        if (!cfg.enabled) {
            teardown()
            return
        }
        // The old interface and both jobs are released before a new Builder runs.
        teardownTunnel()

        val probe = NetShieldEnvironmentProbe(this)
        val env = probe.snapshot(EldaFenApp.instance.configStore.load().net_shield)
        val onWifi = env.onWifi
        val selfPkg = packageName
        val apps = installedAppsCached()

        val builder = Builder()
            .setSession("Void Shield")
            .setMtu(1500)
            .addAddress("10.111.222.1", 24)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("1.1.1.1")
            .addDnsServer("8.8.8.8")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // The service's own package is always excluded, so its traffic never enters the tunnel.
        builder.addDisallowedApplication(selfPkg)

        // Allowed apps bypass the TUN; blocked ones stay inside and get dropped.
        for (app in apps) {
            if (app.packageName == selfPkg) continue
            // isBlocked false → the package is disallowed and bypasses the tunnel; true → it stays
            // routed in and its packets are dropped. runCatching skips packages that throw, for
            // example ones uninstalled since the cached list was fetched.
            if (!NetShieldDefaults.isBlocked(app.packageName, cfg.app_rules, cfg.whitelist_mode, env)) {
                runCatching { builder.addDisallowedApplication(app.packageName) }
            }
        }

        // establish returns null when the VPN is not prepared or permission was revoked; the
        // service then drops its foreground state and stops without marking itself running.
        val iface = builder.establish()
        if (iface == null) {
            NetShieldController.isRunning = false
            runCatching { stopForeground(STOP_FOREGROUND_REMOVE) }
            stopSelf()
            return
        }

        interfaceRef.set(iface)
        // isRunning becomes true only once a live interface is stored.
        NetShieldController.isRunning = true
        promoteForeground(onWifi)

        // Both jobs are kept in fields so teardownTunnel can cancel them.
        tunnelJob = scope.launch { drainTunnel(iface) }
        watchJob = scope.launch {
            while (isActive) {
                // onWifi is captured at build time; a network change triggers a rebuild, which
                // refreshes it.
                pollActiveBlockedApps(onWifi)
                delay(2_000L)
            }
        }
    }

    /**
     * Reads packets and discards them, so blocked apps get no connectivity. Read errors map to -1,
     * and any result of 0 or less sleeps 250 ms instead of spinning. After teardownTunnel cancels
     * the job and closes the descriptor, that delay throws on the cancelled job and ends the loop.
     */
    private suspend fun drainTunnel(iface: ParcelFileDescriptor) {
        val buf = ByteArray(32768)
        FileInputStream(iface.fileDescriptor).use { input ->
            while (scope.isActive) {
                val read = runCatching { input.read(buf) }.getOrElse { -1 }
                if (read <= 0) delay(250L)
            }
        }
    }

    /**
     * pollActiveUids runs on every tick, before the throttle check. At most one package is logged
     * per pass, the first blocked match. Example: a match logged at t=0 s, ticks at 2 s and 4 s
     * are skipped, the tick at 6 s can log again. The return inside runCatching exits the whole
     * function.
     */
    private fun pollActiveBlockedApps(onWifi: Boolean) {
        runCatching {
            val cfg = EldaFenApp.instance.configStore.load().net_shield
            val env = NetShieldEnvironmentProbe(this).snapshot(cfg)
            val uids = trafficWatcher.pollActiveUids()
            val pm = packageManager
            val now = System.currentTimeMillis()
            if (now - lastActiveLogMs < 5_000L) return
            for (uid in uids) {
                // Unknown UIDs give null and are skipped; a shared UID can map to several
                // packages.
                val pkgs = pm.getPackagesForUid(uid) ?: continue
                for (pkg in pkgs) {
                    if (NetShieldDefaults.isBlocked(pkg, cfg.app_rules, cfg.whitelist_mode, env)) {
                        lastActiveLogMs = now
                        val label = appLabelForPackage(pkg)
                        NetShieldController.logAccess(this, pkg, label, false,
                            "Blocked outbound attempt")
                        return@runCatching
                    }
                }
            }
        }
    }

    /**
     * Falls back to the package name if the lookup or label fails. API 33+ uses the flags
     * overload.
     */
    private fun appLabelForPackage(pkg: String): String {
        val pm = packageManager
        return runCatching {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(pkg, 0)
            }
            pm.getApplicationLabel(info).toString()
        }.getOrDefault(pkg)
    }

    /**
     * Reuses the list for 60 s unless force is set. Example: fetched at t=0, a call at 30 s reuses
     * it, a call at 61 s refetches. If a fetch fails, the old list is returned, or an empty one.
     * With an empty list nothing but this package is disallowed, so every other app routes into
     * the tunnel.
     */
    private fun installedAppsCached(force: Boolean = false): List<android.content.pm.ApplicationInfo> {
        val now = System.currentTimeMillis()
        if (!force && cachedApps != null &&
            (now - cachedAppsAtMs) < APPS_CACHE_TTL_MS
        ) {
            return cachedApps!!
        }
        val fresh = runCatching {
            packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        }.getOrNull()
        if (fresh != null) {
            cachedApps = fresh
            cachedAppsAtMs = now
            return fresh
        }
        return cachedApps ?: emptyList()
    }

    /**
     * Uses the same channel and NOTIFICATION_ID as promoteForeground, so the active notification
     * later replaces this one.
     */
    private fun promoteForegroundConnecting() {
        val launchIntent = mainActivityPendingIntent()
        val notification = VoidShadeNotifications.brand(
            this,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentIntent(launchIntent)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE),
            title = "Void Shield",
            text = "Starting…",
            bigText = "Void Shield is connecting the per-app firewall.",
            eyebrow = "VOID WALKER · SHIELD",
            accent = VoidShadeNotifications.ACCENT_CYAN,
        ).build()
        startForegroundCompat(notification)
    }

    private fun promoteForeground(onWifi: Boolean) {
        val transport = if (onWifi) "Wi-Fi" else "Mobile"
        val launchIntent = mainActivityPendingIntent()
        val notification = VoidShadeNotifications.brand(
            this,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setContentIntent(launchIntent)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE),
            title = "Void Shield active",
            text = "Per-app firewall on $transport",
            bigText = "Per-app firewall on $transport.\nOpen Void Shield for Mbps, allow list, and lockdown.",
            eyebrow = "VOID WALKER · SHIELD",
            accent = VoidShadeNotifications.ACCENT_CYAN,
        ).build()
        startForegroundCompat(notification)
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes both foreground notifications share one
     * PendingIntent. FLAG_IMMUTABLE satisfies the mutability flag that Android 12+ requires.
     */
    private fun mainActivityPendingIntent(): PendingIntent =
        PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    private fun startForegroundCompat(notification: Notification) {
        // From API 34 on, the foreground service type is passed explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(
                NOTIFICATION_ID, notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
        } else {
            @Suppress("DEPRECATION")
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Shares the instance lock with establishTunnel, which calls it reentrantly. Jobs are
     * cancelled before the descriptor is closed, so the drain loop ends when its next read fails.
     */
    @Synchronized
    private fun teardownTunnel() {
        tunnelJob?.cancel()
        tunnelJob = null
        watchJob?.cancel()
        watchJob = null
        interfaceRef.getAndSet(null)?.close()
        trafficWatcher.reset()
    }

    /**
     * Unlike teardownTunnel, this also clears the running flag and stops the service itself.
     */
    private fun teardown() {
        teardownTunnel()
        NetShieldController.isRunning = false
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onDestroy() {
        // The callback is unregistered first, so no network event launches a rebuild into the
        // scope that is about to be cancelled.
        unregisterTransportWatcher()
        teardownTunnel()
        NetShieldController.isRunning = false
        scope.cancel()
        super.onDestroy()
    }

    private fun registerTransportWatcher() {
        val cm = getSystemService(ConnectivityManager::class.java)
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Availability, loss and every capability change all lead to rebuildIfRunning. The
        // callbacks run off the service's main thread, so the work is moved into the scope.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = rebuildIfRunning()
            override fun onLost(network: Network) = rebuildIfRunning()
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) =
                rebuildIfRunning()
        }
        connectivityCallback = cb
        cm.registerNetworkCallback(request, cb)
    }

    private fun unregisterTransportWatcher() {
        val cm = getSystemService(ConnectivityManager::class.java)
        connectivityCallback?.let { runCatching { cm.unregisterNetworkCallback(it) } }
        connectivityCallback = null
    }

    private fun rebuildIfRunning() {
        // Events arriving before the tunnel is up, or after it has stopped, are ignored.
        if (!NetShieldController.isRunning) return
        scope.launch {
            delay(500L)
            // Runs after a 500 ms delay, under the same lock as onStartCommand's calls.
            establishTunnel()
        }
    }

    override fun onRevoke() {
        val cfg = EldaFenApp.instance.configStore
        // Persists enabled=false, so a later rebuild or sticky restart sees the config off and
        // does not re-establish.
        cfg.update { c -> c.copy(net_shield = c.net_shield.copy(enabled = false)) }
        teardown()
        super.onRevoke()
    }

    /**
     * Creates a low-importance channel for the ongoing service notification and a
     * default-importance channel for the access alerts posted by notifyAccessAttempt. Re-creating
     * an existing channel ID keeps the importance the user has set.
     */
    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        val service = NotificationChannel(
            CHANNEL_ID,
            "Void Walker · Void Shield",
            NotificationManager.IMPORTANCE_LOW,
        )
        VoidShadeNotifications.styleQuietChannel(service)
        mgr.createNotificationChannel(service)

        val access = NotificationChannel(
            ACCESS_CHANNEL_ID,
            "Void Walker · Shield access",
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        VoidShadeNotifications.styleAlertChannel(access)
        mgr.createNotificationChannel(access)
    }

    companion object {
        /**
         * onStartCommand has no branch for this action; it is handled by the else branch.
         */
        const val ACTION_START = "com.eldafen.app.netshield.START"
        const val ACTION_STOP = "com.eldafen.app.netshield.STOP"
        const val ACTION_REBUILD = "com.eldafen.app.netshield.REBUILD"
        private const val CHANNEL_ID = "net_shield_vpn"
        private const val ACCESS_CHANNEL_ID = "net_shield_access"
        private const val NOTIFICATION_ID = 4401
        private const val APPS_CACHE_TTL_MS = 60_000L

        fun notifyAccessAttempt(context: Context, appLabel: String, transport: String) {
            val mgr = context.getSystemService(NotificationManager::class.java)
            val body = "$appLabel attempted internet access ($transport) — blocked"
            val n = VoidShadeNotifications.brand(
                context,
                NotificationCompat.Builder(context, ACCESS_CHANNEL_ID)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_STATUS),
                title = "Void Shield · blocked",
                text = body,
                bigText = body,
                eyebrow = "VOID WALKER · SHIELD",
                accent = VoidShadeNotifications.ACCENT_YELLOW,
            ).build()
            // Masking with 0x7FFFFFFF clears the sign bit so the ID is non-negative. A repeat
            // alert for the same label replaces the earlier one, and labels with equal hashes
            // share an ID.
            mgr.notify(appLabel.hashCode() and 0x7FFFFFFF, n)
        }
    }
}
