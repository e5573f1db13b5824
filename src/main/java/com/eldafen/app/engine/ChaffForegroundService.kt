/*
 * Runs decoy traffic as a foreground service and publishes the engine's live counters through a
 * process-wide StateFlow; the companion also posts the tripwire alert notifications. Callers start
 * it with one of three action strings. onStartCommand first promotes the service to foreground,
 * then reads the config and starts a run of the matching mode. It stops at once for an unknown
 * action, or for Shadow while shadow_enabled is off. Each run goes through startChaff, which
 * cancels and waits out the previous run before calling the engine, and the service stops itself
 * when the engine loop returns. The engine writes counters and data usage back into the config
 * store through callbacks.
 */
package com.eldafen.app.engine

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.core.app.NotificationCompat
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ChaffStats
import com.eldafen.app.receiver.TripwireActionReceiver
import com.eldafen.app.ui.notify.VoidShadeNotifications
import com.eldafen.app.ui.trip.TripResponseActivity
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Foreground service that runs the decoy traffic engine: a Void burst, the Shadow background
 * mode, or a smart flood after a trip. Also posts the trip alert notifications.
 */
class ChaffForegroundService : Service() {
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the stats collector or later runs.
     * All of this work runs on the IO dispatcher and is cancelled in onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The job of the current run. It is replaced only in startChaff, where each new run waits for
     * the previous one to finish cancelling.
     */
    private var run: Job? = null

    private val app: EldaFenApp
        get() = application as EldaFenApp

    /**
     * Built lazily so that application is available. Its callbacks write the request, DNS and
     * error counters and today's byte usage into the config store.
     */
    private val engine by lazy {
        ChaffEngine(
            loadConfig = { app.configStore.load() },
            loadPersona = { id -> runCatching { app.personaRepository.get(id) }.getOrNull() },
            onStatsPersist = { requests, dns, errors ->
                app.configStore.update {
                    // Only these three counters are overwritten. The session count and any other
                    // stats fields keep their stored values.
                    it.copy(stats = it.stats.copy(requests = requests, dns_lookups = dns, errors = errors))
                }
            },
            onBytesUsed = { bytes ->
                app.configStore.update {
                    // Stores the byte count with the local date's ISO string, which ties the count
                    // to the day it was recorded.
                    it.copy(data_cap_bytes_today = bytes, data_cap_day = LocalDate.now().toString())
                }
            },
        )
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Seeds the engine from the persisted config before any run can start.
        engine.syncBytesFromConfig(app.configStore.load())
        // Copies every engine stats update into the companion's _stats for as long as the service
        // scope lives, so the UI can observe the counters without binding.
        scope.launch { engine.stats.collect { _stats.value = it } }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promoting comes first because a service started with startForegroundService must do so
        // promptly, even when it is about to stop. The notification title follows the action.
        FgsCompat.startForegroundSafe(this, NOTIFICATION_ID, statusNotification(intent?.action))
        val cfg = app.configStore.load()
        when (intent?.action) {
            // Void and smart flood both last void_mode_minutes, and flood also applies
            // smart_multiplier. Shadow passes null minutes.
            ACTION_VOID -> startChaff("void", cfg.void_mode_minutes, 1.0)
            ACTION_FLOOD -> startChaff("smart", cfg.void_mode_minutes, cfg.smart_multiplier)
            ACTION_SHADOW -> if (cfg.shadow_enabled) startChaff("shadow", null, 1.0) else stopNow()
            else -> stopNow()
        }
        // NOT_STICKY means that if the process is killed, the service is not recreated until
        // something starts it again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Stops the engine, then cancels the scope, which also ends the stats collector. That is
        // why the idle state below is set by hand.
        engine.requestStop()
        scope.cancel()
        // The cancelled loop resets the engine's stats; the shared flow follows at once.
        _stats.value = _stats.value.copy(running = false, mode = "idle")
        super.onDestroy()
    }

    /** A new request replaces the run in progress. */
    private fun startChaff(mode: String, minutes: Int?, multiplier: Double) {
        // Captured before launching, so the new job cancels exactly the run that was current at
        // call time. For example, a running Shadow loop is cancelled and joined before a Void
        // request counts its session.
        val previous = run
        run = scope.launch {
            previous?.cancel()
            previous?.join()
            startChaffRun(mode, minutes, multiplier)
        }
    }

    private suspend fun startChaffRun(mode: String, minutes: Int?, multiplier: Double) {
        // Only "void" mode counts a session, and it is counted before the loop starts.
        if (mode == "void") {
            app.configStore.update {
                it.copy(
                    stats = it.stats.copy(sessions = it.stats.sessions + 1),
                )
            }
        }
        engine.runLoop(mode, minutes, multiplier)
        // Runs only after runLoop returns; the notification is removed and the service stops itself.
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Used when no run should happen. It removes the notification that onStartCommand just posted.
     */
    private fun stopNow() {
        stopForeground(Service.STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * ensureChannels runs inline so the status channel exists before the builder uses its id.
     */
    private fun statusNotification(action: String?) = VoidShadeNotifications.brand(
        this,
        NotificationCompat.Builder(this, ensureChannels(this))
            .setOngoing(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE),
        title = when (action) {
            ACTION_VOID -> "Void burst running"
            ACTION_FLOOD -> "Decoys deployed"
            else -> "Shadow decoys running"
        },
        text = "Decoy traffic within today's data cap",
    ).build()

    companion object {
        const val ACTION_VOID = "com.eldafen.CHAFF_VOID"
        const val ACTION_SHADOW = "com.eldafen.CHAFF_SHADOW"
        const val ACTION_FLOOD = "com.eldafen.CHAFF_FLOOD"

        const val STATUS_CHANNEL = "void_status"
        const val ALERT_CHANNEL = "void_alerts"
        const val NOTIFICATION_ID = 1001

        /** The tripwire alert; ModeController.dismissFalseAlarm cancels this id. */
        const val ALERT_ID = 1002

        // Kept in the companion, so the flow outlives any single service instance and holds its
        // last value between runs.
        private val _stats = MutableStateFlow(ChaffStats())

        /** Live engine counters; idle while no run is in progress. */
        val stats: StateFlow<ChaffStats> = _stats.asStateFlow()

        /** Void burst for the configured minutes. */
        fun startVoid(context: Context) = start(context, ACTION_VOID)

        /** Runs Shadow mode while shadow_enabled is on; the run ends itself once it is off. */
        fun syncShadow(context: Context) = start(context, ACTION_SHADOW)

        /** Decoy burst at the smart multiplier, after a trip. */
        fun smartFlood(context: Context) = start(context, ACTION_FLOOD)

        // Stops the service whatever run is active; onDestroy then marks the stats idle.
        fun kill(context: Context) {
            context.stopService(Intent(context, ChaffForegroundService::class.java))
        }

        private fun start(context: Context, action: String) {
            val intent = Intent(context, ChaffForegroundService::class.java).setAction(action)
            // A start refused from the background leaves decoys off rather than failing the caller.
            runCatching { context.startForegroundService(intent) }
        }

        fun showDecoysDeployedAlert(context: Context, canaryLabel: String?) {
            postAlert(
                context,
                "Decoys deployed",
                "${labelOf(canaryLabel)} tripped — fake traffic flooding",
                canaryLabel,
                null,
                TripwireActionReceiver.ACTION_LOCKDOWN to "Lockdown",
                TripwireActionReceiver.ACTION_LOCKDOWN_DATA to "Lockdown + data",
            )
        }

        fun showDecoysAndCutAlert(context: Context, canaryLabel: String?, detail: String) {
            postAlert(
                context,
                "Decoys deployed + entry cut",
                "${labelOf(canaryLabel)} tripped — $detail",
                canaryLabel,
                null,
                TripwireActionReceiver.ACTION_WIFI_PANEL to "Wi-Fi panel",
                TripwireActionReceiver.ACTION_DATA_PANEL to "Data panel",
            )
        }

        /** Asks for a response; tapping opens TripResponseActivity for the event. */
        fun showTripChoiceAlert(context: Context, canaryLabel: String?, eventId: String?) {
            postAlert(
                context,
                "ArchAngel tripped",
                "${labelOf(canaryLabel)} — choose a response",
                canaryLabel,
                eventId,
                TripwireActionReceiver.ACTION_DEPLOY_AND_CUT to "Decoys + cut",
                TripwireActionReceiver.ACTION_DEPLOY_DECOYS to "Decoys",
                TripwireActionReceiver.ACTION_FULL_PANIC to "Full panic",
                TripwireActionReceiver.ACTION_FALSE_ALARM to "False alarm",
            )
        }

        fun showLockdownAlert(context: Context, canaryLabel: String?, fromAuto: Boolean) {
            postAlert(
                context,
                if (fromAuto) "Auto lockdown" else "Lockdown",
                "${labelOf(canaryLabel)} — Void Walker stopped",
                canaryLabel,
                null,
                TripwireActionReceiver.ACTION_WIFI_PANEL to "Wi-Fi panel",
                TripwireActionReceiver.ACTION_DATA_PANEL to "Data panel",
                TripwireActionReceiver.ACTION_GO_HOME to "Go home",
            )
        }

        // Strips the live-monitor suffix, so "Camera (live: moved)" becomes "Camera". A null label
        // shows as "Tripwire".
        private fun labelOf(canaryLabel: String?) =
            canaryLabel?.substringBefore(" (live:")?.trim() ?: "Tripwire"

        // Every alert is posted under ALERT_ID, so a newer alert replaces the one on screen.
        // Tapping the body opens TripResponseActivity with the canary label and event id.
        private fun postAlert(
            context: Context,
            title: String,
            text: String,
            canaryLabel: String?,
            eventId: String?,
            vararg actions: Pair<String, String>,
        ) {
            // NEW_TASK is required because the activity may be started from a non-activity
            // context.
            val open = Intent(context, TripResponseActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(TripResponseActivity.EXTRA_CANARY, canaryLabel)
                .putExtra(TripResponseActivity.EXTRA_EVENT_ID, eventId)
            // Channels are created before posting, because on Android 8 and later a notification
            // sent to a missing channel is not shown.
            ensureChannels(context)
            val builder = NotificationCompat.Builder(context, ALERT_CHANNEL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setAutoCancel(true)
                .setContentIntent(
                    PendingIntent.getActivity(context, ALERT_ID, open, PENDING_FLAGS),
                )
            actions.forEachIndexed { i, (action, label) ->
                val intent = Intent(context, TripwireActionReceiver::class.java)
                    .setAction(action)
                    .putExtra(TripwireActionReceiver.EXTRA_CANARY, canaryLabel)
                    .putExtra(TripwireActionReceiver.EXTRA_EVENT_ID, eventId)
                // Each button gets request code ALERT_ID + 1 + index, so the four buttons of the
                // choice alert use 1003 through 1006. An icon of 0 means the action has no icon.
                val pending = PendingIntent.getBroadcast(context, ALERT_ID + 1 + i, intent, PENDING_FLAGS)
                builder.addAction(0, label, pending)
            }
            val notification = VoidShadeNotifications.brand(
                context,
                builder,
                title,
                text,
                accent = VoidShadeNotifications.ACCENT_RED,
            ).build()
            // Without notification permission the alert is dropped; the response screen remains.
            runCatching { context.getSystemService(NotificationManager::class.java)?.notify(ALERT_ID, notification) }
        }

        // UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
        // code, so a new alert carries its own canary and event id. IMMUTABLE keeps the receiving
        // side from changing them.
        private const val PENDING_FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /** Creates the status and alert channels once; returns the status channel id. */
        internal fun ensureChannels(context: Context): String {
            // The status id is returned even without a NotificationManager, so builders always get
            // a channel id.
            val nm = context.getSystemService(NotificationManager::class.java) ?: return STATUS_CHANNEL
            // Both channels are created together, keyed only on whether the status channel exists.
            if (nm.getNotificationChannel(STATUS_CHANNEL) == null) {
                nm.createNotificationChannel(
                    NotificationChannel(STATUS_CHANNEL, "Void Walker status", NotificationManager.IMPORTANCE_LOW)
                        .also(VoidShadeNotifications::styleQuietChannel),
                )
                nm.createNotificationChannel(
                    NotificationChannel(ALERT_CHANNEL, "Intrusion alerts", NotificationManager.IMPORTANCE_HIGH)
                        .also(VoidShadeNotifications::styleAlertChannel),
                )
            }
            return STATUS_CHANNEL
        }
    }
}
