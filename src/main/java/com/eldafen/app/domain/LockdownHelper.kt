package com.eldafen.app.domain

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.panic.PanicLockdownActivity

/**
 * Mobile lockdown primitives.
 *
 * • Lockdown   → stop Void Walker, vibrate, post the lockdown alert and
 *   optionally open the connectivity panel.
 * • Full Panic → stop Void Walker, send the user Home, close system
 *   dialogs, trim background apps and open
 *   [com.eldafen.app.ui.panic.PanicLockdownActivity].
 *
 * Each primitive is defensive — every system call is wrapped so a missing
 * Settings handler never throws.
 */
object LockdownHelper {

    fun execute(
        context: Context,
        canaryLabel: String? = null,
        openDataSettings: Boolean = false,
        fromAuto: Boolean = false,
    ) {
        stopEldaFen(context)
        pulseVibrate(context)
        // Post the lockdown alert before opening the Settings panel.
        ChaffForegroundService.showLockdownAlert(context, canaryLabel, fromAuto)
        if (openDataSettings) openMobileDataPanel(context)
    }

    fun fullPanic(context: Context, canaryLabel: String? = null) {
        // 1. Stop Void Walker and the chaff service first, before the
        //    panic UI comes up.
        stopEldaFen(context)
        // 2. Send the user Home and close system dialogs — best-effort.
        goHomeAndCloseWindows(context)
        pulseVibrate(context)
        // 3. Open the full-screen panic activity on top.
        PanicLockdownActivity.launch(
            context, canaryLabel,
        )
    }

    /**
     * Best-effort close-windows + minimise. Fires ACTION_MAIN with
     * CATEGORY_HOME (brings the launcher to the foreground), broadcasts
     * ACTION_CLOSE_SYSTEM_DIALOGS, then kills background processes seen via
     * [ActivityManager.runningAppProcesses].
     */
    fun goHomeAndCloseWindows(context: Context) {
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(home) }
        // Each step is caught separately, so a rejected home launch or dialog broadcast still lets
        // trimming run.
        runCatching { context.sendBroadcast(Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) }
        trimBackgroundApps(context)
    }

    fun openWifiPanel(context: Context) {
        // Settings.Panel exists only from API 29. If the Wi-Fi panel does not resolve there, the
        // full Wi-Fi settings screen is used instead.
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Intent(Settings.Panel.ACTION_WIFI).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .takeIf { it.resolveActivity(context.packageManager) != null }
                ?: Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        } else {
            Intent(Settings.ACTION_WIFI_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
    }

    fun openMobileDataPanel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val panel = Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The panel is used only if something resolves it. Otherwise, and always below API 29,
            // the Settings candidate list is used.
            if (panel.resolveActivity(context.packageManager) != null) {
                runCatching { context.startActivity(panel) }
                return
            }
        }
        openMobileDataSettings(context)
    }

    /** Airplane-mode settings. Opens the first of the candidate Settings
     *  screens that resolves. */
    fun openAirplaneModeSettings(context: Context) {
        val candidates = listOf(
            Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // List order is priority. The loop stops at the first intent that resolves, even if
        // starting it then fails inside runCatching, so later candidates are not tried.
        for (it in candidates) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (it.resolveActivity(context.packageManager) != null) {
                runCatching { context.startActivity(it) }
                return
            }
        }
    }

    /** Mobile-data settings. Opens the first candidate Settings screen that
     *  resolves, else falls back to the Android help page in a browser. */
    fun openMobileDataSettings(context: Context) {
        val candidates = listOf(
            Intent(Settings.ACTION_DATA_ROAMING_SETTINGS),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent(Settings.ACTION_SETTINGS),
        )
        // Same rule as the airplane list: the first resolving screen wins, and a failed start does
        // not fall through to the next one.
        for (it in candidates) {
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (it.resolveActivity(context.packageManager) != null) {
                runCatching { context.startActivity(it) }
                return
            }
        }
        // Reached only when no Settings screen resolves. This intent is not resolve-checked;
        // runCatching absorbs the failure when no browser handles it.
        val fallback = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://support.google.com/android/answer/9082600"),
        )
        fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(fallback) }
    }

    /**
     * Full stop:
     *  1. Save the config with the ArchAngel monitor and decoy flags off
     *     and the active coverage cleared.
     *  2. Stop the chaff foreground service and the tripwire monitor.
     */
    fun stopEldaFen(context: Context) {
        // The application object must be a EldaFenApp, or this cast throws ClassCastException.
        val app = context.applicationContext as EldaFenApp
        app.configStore.update { cfg ->
            cfg.copy(smart_armed = false, shadow_enabled = false, active_coverage = "")
        }
        ChaffForegroundService.kill(context)
        TripwireMonitorService.stop(context)
    }

    /**
     * Best-effort: kill the background processes of every package we can
     * see via [ActivityManager.runningAppProcesses], except our own.
     * Failures are ignored.
     */
    private fun trimBackgroundApps(context: Context) {
        // A missing ActivityManager makes trimming a silent no-op.
        val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            ?: return
        am.runningAppProcesses?.forEach { p ->
            // importance >= 400 = background / cached; skips foreground,
            // visible and service processes.
            if (p.importance >= ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                p.pkgList?.forEach { pkg ->
                    if (pkg != context.packageName) {
                        // Without the KILL_BACKGROUND_PROCESSES permission this throws
                        // SecurityException. runCatching moves on to the next package.
                        runCatching { am.killBackgroundProcesses(pkg) }
                    }
                }
            }
        }
    }

    /**
     * Tripped-lockdown vibe: [0ms off] 400ms on / 200ms off / 400ms on / 200ms off / 600ms on.
     */
    private fun pulseVibrate(context: Context) {
        // VibratorManager exists only from API 31. Older releases take the Vibrator service
        // directly.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val mgr = context.getSystemService(VibratorManager::class.java)
            mgr?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            context.getSystemService(Vibrator::class.java)
        }
        // Devices with no vibrator skip the pulse without an error.
        if (vibrator == null) return
        // Waveform timings alternate off/on starting with off, so 0 starts at once; the run lasts
        // 0+400+200+400+200+600 = 1800 ms, with 1400 ms of vibration. Repeat index -1 plays it
        // once.
        val pattern = longArrayOf(0, 400, 200, 400, 200, 600)
        vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
