/*
 * Tests the schedule patrol. The app's start arms a repeating alarm. Firing that alarm's
 * PendingIntent applies the schedule window open at that moment to the saved config.
 * ScheduleScheduler.isOpen decides whether a window covers a given moment. The first test uses the
 * real config store and the AlarmManager shadow, so it relies on the alarm already being armed
 * when the test body starts.
 */
package com.eldafen.app.schedule

import android.app.AlarmManager
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ScheduleWindow
import java.time.LocalDate
import java.time.ZonedDateTime
import java.time.format.TextStyle
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class ScheduleSchedulerTest {
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp

    @Test
    fun patrolAlarmAppliesTheOpenWindowOnce() {
        // Builds today's short English weekday in lower case, such as "mon", so the window matches
        // whichever day the test runs on; 00:00 to 23:59 covers nearly all of that day.
        val today = LocalDate.now().dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.US).lowercase()
        app.configStore.update { it.copy(schedule = listOf(ScheduleWindow(today, "00:00", "23:59", "ghost-eu", "smart"))) }
        // The app's start armed the patrol alarm.
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()!!
        // The patrol repeats every 15 minutes: 15 × 60,000 ms = 900,000 ms.
        assertEquals(15 * 60_000L, alarm.interval)

        // Sending the operation and then idling the main looper runs the patrol as a real alarm
        // delivery would.
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()

        val cfg = app.configStore.load()
        assertEquals("ghost-eu", cfg.active_persona)
        assertTrue(cfg.shadow_enabled && cfg.smart_armed)
        assertTrue(cfg.last_schedule_applied.startsWith(LocalDate.now().toString()))

        // With smart disarmed, a second firing on the same day must leave it false, so a window
        // already applied today is not applied again.
        app.configStore.update { it.copy(smart_armed = false) }
        alarm.operation!!.send()
        ShadowLooper.idleMainLooper()
        assertFalse(app.configStore.load().smart_armed)
    }

    @Test
    fun windowIsOpenOnItsDayFromStartUntilEnd() {
        // A Monday at 09:00 UTC, the window's exact start, which counts as open.
        val monday = ZonedDateTime.parse("2026-12-14T09:00:00Z")
        val w = ScheduleWindow("mon", "09:00", "17:00", "ghost-us", "shadow")
        assertTrue(ScheduleScheduler.isOpen(w, monday))
        // The long day name "Monday" works like "mon"; 15:59 plus one hour, that is 16:59, is
        // still inside the window.
        assertTrue(ScheduleScheduler.isOpen(w.copy(day = "Monday"), monday.plusHours(7).minusMinutes(1)))
        // 17:00 is outside, so the end minute itself is excluded.
        assertFalse(ScheduleScheduler.isOpen(w, monday.plusHours(8)))
        assertFalse(ScheduleScheduler.isOpen(w, monday.minusMinutes(1)))
        assertFalse(ScheduleScheduler.isOpen(w, monday.plusDays(1)))
        // A start not written as HH:mm makes the window report closed instead of throwing.
        assertFalse(ScheduleScheduler.isOpen(w.copy(start = "9am"), monday))
    }
}
