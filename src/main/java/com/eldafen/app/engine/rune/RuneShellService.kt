package com.eldafen.app.engine.rune

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat

import com.eldafen.app.engine.FgsCompat
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.notify.VoidShadeNotifications

/**
 * Rune Terminal foreground shell service.
 * ACTION_EXIT = full teardown.
 * RUNE_WAKE_LOCK_V1 = hold PARTIAL_WAKE_LOCK until explicitly released.
 * RUNE_EXIT_FULL_APP_V1 = Exit tears down sessions then finishes MainActivity process.
 */
class RuneShellService : Service() {
    /**
     * The wake lock is created with setReferenceCounted(false), so one release() frees it whatever
     * the acquire count. wakeLockCount does the counting instead.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Counts ACTION_WAKE_LOCK requests not yet matched by an unlock. The lock is held while this
     * is above zero.
     */
    private var wakeLockCount = 0

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_WAKE_LOCK -> {
                promoteForeground()
                acquireWakeLockRef()
                return START_STICKY
            }
            ACTION_WAKE_UNLOCK -> {
                releaseWakeLockRef()
                return START_STICKY
            }
            ACTION_EXIT, ACTION_STOP -> {
                teardownRuneShell()
                // STOP and EXIT both tear down the shell. Only EXIT also leaves the app and kills
                // the process.
                if (intent?.action == ACTION_EXIT) {
                    requestFullAppExit()
                }
                return START_NOT_STICKY
            }
            // A null intent is what a START_STICKY restart delivers. It re-promotes to foreground
            // like START.
            ACTION_START, ACTION_SYNC, null -> {
                promoteForeground()
                return START_STICKY
            }
            else -> return START_STICKY
        }
    }

    /**
     * Order matters. Sessions close first, then the wake lock is released, and only then is the
     * notification removed and the service stopped.
     */
    private fun teardownRuneShell() {
        RuneSessionManager.closeAllSessionsOnly()
        releaseAllWakeLocks()
        try {
            getSystemService(NotificationManager::class.java)?.cancel(NOTIFICATION_ID)
        } catch (_: Throwable) {}
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.i(TAG, "Rune shell torn down (RUNE_EXIT_FULL_APP_V1)")
    }

    /** After teardown, take user out of the app — not just Rune tab (RUNE_EXIT_FULL_APP_V1). */
    private fun requestFullAppExit() {
        runCatching {
            startActivity(
                Intent(this, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_NO_ANIMATION or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK,
                    )
                    putExtra(MainActivity.EXTRA_EXIT_APP, true)
                },
            )
        }.onFailure { Log.w(TAG, "finish activity for Exit failed: ${it.message}") }

        // The 350 ms delay gives the MainActivity start above time to be dispatched before the
        // process is killed.
        Handler(Looper.getMainLooper()).postDelayed({
            Log.i(TAG, "Process kill after shade Exit (RUNE_EXIT_FULL_APP_V1)")
            Process.killProcess(Process.myPid())
        }, 350L)
    }

    private fun acquireWakeLockRef() {
        // WakeState sits in the companion, so every instance of this service locks on the same
        // object. The wakeLock field itself is per instance.
        synchronized(WakeState) {
            wakeLockCount++
            if (wakeLockCount == 1) {
                wakeLock = getSystemService(PowerManager::class.java).newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    WAKE_LOCK_TAG,
                ).apply { setReferenceCounted(false) }
                wakeLock?.acquire()
                Log.i(TAG, "Wake lock acquired (RUNE_WAKE_LOCK_V1)")
            }
            refreshForegroundNotification()
        }
    }

    private fun releaseWakeLockRef() {
        synchronized(WakeState) {
            // Extra unlocks are clamped at zero. Acquire, unlock, unlock leaves the count at 0,
            // not -1, so the next acquire still takes the lock.
            if (wakeLockCount > 0) wakeLockCount--
            if (wakeLockCount == 0) {
                wakeLock?.takeIf { it.isHeld }?.release()
                wakeLock = null
                Log.i(TAG, "Wake lock released")
            }
            refreshForegroundNotification()
        }
    }

    /**
     * Drops every outstanding acquire at once, whatever the count. Used on teardown and destroy so
     * the lock never outlives the service.
     */
    private fun releaseAllWakeLocks() {
        synchronized(WakeState) {
            wakeLockCount = 0
            wakeLock?.takeIf { it.isHeld }?.release()
            wakeLock = null
        }
    }

    private fun promoteForeground() {
        refreshForegroundNotification()
        Log.i(TAG, "Foreground promoted (RUNE_SHELL_SERVICE_V1)")
    }

    private fun refreshForegroundNotification() {
        val notification = buildNotification()
        FgsCompat.startForegroundSafe(this, NOTIFICATION_ID, notification)
        // Posting again under the same id replaces the visible notification. This way body text
        // and the Acquire/Release button follow the current wake state.
        getSystemService(NotificationManager::class.java)?.notify(NOTIFICATION_ID, notification)
    }

    private fun buildNotification(): Notification {
        val openApp = Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.TAB_RUNE_TERMINAL)
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openPending = PendingIntent.getActivity(
            this,
            0,
            openApp,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        val sessions = RuneSessionManager.sessionCount()
        val hasWakeLock = synchronized(WakeState) {
            // Reports held when either the count is positive or the lock object is still held. If
            // the two disagree, the button offers Release.
            wakeLockCount > 0 || (wakeLock?.isHeld == true)
        }
        val body = when {
            // Example: 3 gives "3 sessions", 1 gives "1 session", 0 gives "No session".
            sessions > 1 -> "$sessions sessions"
            sessions == 1 -> "1 session"
            else -> "No session"
        }
        val detail = buildString {
            append(body)
            if (hasWakeLock) {
                append("\nWake lock held — tap Release to free CPU")
            } else {
                append("\nTap Acquire wakelock to keep shell alive")
            }
        }

        val exitPending = servicePending(ACTION_EXIT, REQ_EXIT)
        // Both choices use REQ_WAKE. Their different actions still keep the two PendingIntents
        // apart.
        val wakePending =
            if (hasWakeLock) servicePending(ACTION_WAKE_UNLOCK, REQ_WAKE)
            else servicePending(ACTION_WAKE_LOCK, REQ_WAKE)
        val wakeTitle = if (hasWakeLock) "Release wakelock" else "Acquire wakelock"

        return VoidShadeNotifications.brand(
            this,
            NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentIntent(openPending)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setSilent(true)
                .setShowWhen(false)
                .setGroup("com.eldafen.rune_terminal")
                .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_ALL)
                .setSortKey("0_rune")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .addAction(
                    NotificationCompat.Action.Builder(
                        android.R.drawable.ic_menu_close_clear_cancel,
                        "Exit",
                        exitPending,
                    ).build(),
                ),
            "Rune",
            body,
            detail,
            "VOID WALKER · RUNE",
            0xFFBF5AF2.toInt(),
        ).addAction(
            NotificationCompat.Action.Builder(
                android.R.drawable.ic_lock_idle_lock,
                wakeTitle,
                wakePending,
            ).build(),
        ).build()
    }

    /**
     * FLAG_IMMUTABLE means the system or other apps cannot rewrite the action when the button
     * fires.
     */
    private fun servicePending(action: String, requestCode: Int): PendingIntent =
        PendingIntent.getService(
            this,
            requestCode,
            Intent(this, RuneShellService::class.java).setAction(action),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

    private fun createChannel() {
        val mgr = getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Void Walker · Rune",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Rune shell — dark glass shade · Exit and wake lock"
                setShowBadge(false)
                enableVibration(false)
                // The channel is silent and has no vibration. The notification also sets
                // setSilent, so updates never alert.
                setSound(null, null)
                setLockscreenVisibility(Notification.VISIBILITY_PUBLIC)
            },
        )
    }

    override fun onDestroy() {
        releaseAllWakeLocks()
        super.onDestroy()
    }

    companion object {
        private const val TAG = "RuneShellService"
        const val CHANNEL_ID = "rune_terminal_v2"
        const val NOTIFICATION_ID = 1005

        const val ACTION_START = "com.eldafen.RUNE_SHELL_START"
        const val ACTION_STOP = "com.eldafen.RUNE_SHELL_STOP"
        const val ACTION_EXIT = "com.eldafen.RUNE_SHELL_EXIT"
        const val ACTION_SYNC = "com.eldafen.RUNE_SHELL_SYNC"
        const val ACTION_WAKE_LOCK = "com.eldafen.RUNE_WAKE_LOCK"
        const val ACTION_WAKE_UNLOCK = "com.eldafen.RUNE_WAKE_UNLOCK"

        private const val WAKE_LOCK_TAG = "rune:shell"
        private const val REQ_EXIT = 1401
        private const val REQ_WAKE = 1402

        private val WakeState = Any()

        /**
         * Builds a "<package>/<class>" component string for the running package, in place of the
         * hardcoded SERVICE_COMPONENT.
         */
        fun serviceComponent(packageName: String): String =
            "$packageName/com.eldafen.app.engine.rune.RuneShellService"

        @Deprecated("Hardcoded package — use serviceComponent(context.packageName)")
        const val SERVICE_COMPONENT = "com.eldafen.app/com.eldafen.app.engine.rune.RuneShellService"

        fun start(context: Context) {
            val app = context.applicationContext
            val intent = intent(app, ACTION_START)
            // If a foreground start throws, this falls back to a plain startService. The fallback
            // can fail too, and that failure is swallowed.
            runCatching {
                app.startForegroundService(intent)
                Log.i(TAG, "startForegroundService START ok")
            }.onFailure {
                Log.w(TAG, "startForegroundService failed: ${it.message}")
                runCatching { app.startService(intent) }
            }
        }

        fun sync(context: Context) {
            val app = context.applicationContext
            val intent = intent(app, ACTION_SYNC)
            runCatching { app.startForegroundService(intent) }
                .recoverCatching { app.startService(intent) }
        }

        fun stop(context: Context) {
            val app = context.applicationContext
            runCatching { app.startService(intent(app, ACTION_STOP)) }
                .recoverCatching { app.stopService(Intent(app, RuneShellService::class.java)) }
        }

        fun acquireWakeLock(context: Context) {
            val app = context.applicationContext
            // The service is started first so it is in the foreground before the wake-lock request
            // arrives. ACTION_WAKE_LOCK promotes it again anyway.
            start(app)
            runCatching { app.startService(intent(app, ACTION_WAKE_LOCK)) }
        }

        fun releaseWakeLock(context: Context) {
            val app = context.applicationContext
            runCatching { app.startService(intent(app, ACTION_WAKE_UNLOCK)) }
        }

        private fun intent(context: Context, action: String): Intent =
            Intent(context, RuneShellService::class.java).setAction(action)
    }
}
