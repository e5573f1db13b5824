package com.eldafen.app.schedule

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ScheduleWindow
import com.eldafen.app.domain.ModeController
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale

/**
 * Patrol auto-runner: a 15-minute alarm checks the saved windows and applies the one that has
 * started through [ModeController.applyScheduleWindow], once per window and day.
 */
object ScheduleScheduler {
    const val ACTION_TICK = "com.eldafen.SCHEDULE_TICK"
    private const val INTERVAL_MS = 15 * 60_000L

    /** Arms the repeating patrol alarm; its first tick comes at once. */
    fun sync(context: Context) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        val tick = PendingIntent.getBroadcast(
            context,
            0,
            Intent(context, ScheduleReceiver::class.java).setAction(ACTION_TICK),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), INTERVAL_MS, tick)
    }

    /**
     * Applies the window open at [now] unless it was already applied; last_schedule_applied holds
     * its key, and is cleared once no window is open, so the window applies again next time.
     */
    fun applyDue(context: Context, now: ZonedDateTime = ZonedDateTime.now()) {
        val store = EldaFenApp.instance.configStore
        val cfg = store.load()
        val window = cfg.schedule.firstOrNull { isOpen(it, now) }
        val key = window?.let { "${now.toLocalDate()} ${it.day} ${it.start}-${it.end} ${it.persona} ${it.mode}" }.orEmpty()
        if (key == cfg.last_schedule_applied) return
        store.update { it.copy(last_schedule_applied = key) }
        if (window != null) ModeController(context).applyScheduleWindow(window.persona, window.mode)
    }

    /** Day is "mon".."sun" (a longer name works too); start and end are "HH:mm", end exclusive. */
    fun isOpen(window: ScheduleWindow, now: ZonedDateTime): Boolean {
        val today = now.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US).lowercase()
        if (window.day.trim().lowercase().take(3) != today) return false
        val start = runCatching { LocalTime.parse(window.start.trim()) }.getOrNull() ?: return false
        val end = runCatching { LocalTime.parse(window.end.trim()) }.getOrNull() ?: return false
        val t = now.toLocalTime()
        return !t.isBefore(start) && t.isBefore(end)
    }
}

/** Receives the patrol alarm. */
class ScheduleReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == ScheduleScheduler.ACTION_TICK) ScheduleScheduler.applyDue(context)
    }
}
