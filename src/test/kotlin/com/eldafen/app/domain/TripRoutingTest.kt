/*
 * Checks how ModeController.handleTripwireHit and TripwireActionReceiver route a trip according to
 * the configured trip response, observed through the shadowed NotificationManager and the started
 * activities and services. Every test starts from arm: smart arming and shadow mode on, with the
 * default presets. Tests that press an alert action send its PendingIntent and then idle the main
 * looper, so the receiver runs before the config, notification 1002 and the started or stopped
 * intents are read. Robolectric's nextStartedActivity and nextStartedService each consume one
 * intent, so the order of these calls matters.
 */
package com.eldafen.app.domain

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.receiver.TripwireActionReceiver
import com.eldafen.app.ui.panic.PanicLockdownActivity
import com.eldafen.app.ui.trip.TripResponseActivity
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities

/** A trip as the War Room test button and the alert's actions route it, per trip response. */
@RunWith(RobolectricTestRunner::class)
class TripRoutingTest {
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp
    /**
     * A getter, so each use fetches the shadow of the notification service again rather than
     * holding one instance.
     */
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun arm() {
        app.configStore.update {
            it.copy(smart_armed = true, shadow_enabled = true, tripwires = PresetTripwires.defaults())
        }
    }

    @Test
    fun askPostsTheChoiceAlertAndOpensTheResponseScreen() {
        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")

        val event = app.configStore.load().trip_events.single()
        // Under the armed default config the response is expected to be ask, and the event keeps
        // the source passed in.
        assertEquals("test" to "ask", event.source to event.response)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(TripResponseActivity::class.java.name, opened.component?.className)
        assertEquals(event.id, opened.getStringExtra(TripResponseActivity.EXTRA_EVENT_ID))
        val actions = nm.getNotification(1002).actions.map { it.title.toString() }
        assertEquals(listOf("Decoys + cut", "Decoys", "Full panic", "False alarm"), actions)
    }

    @Test
    fun deployDecoysSettingFloodsWithoutAsking() {
        app.configStore.update { it.copy(trip_response_default = "deploy_decoys") }

        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")

        assertEquals("deploy_decoys", app.configStore.load().trip_events.single().response)
        // A preset response floods at once: the flood service starts, no response screen opens,
        // and the alert is retitled.
        assertEquals(ChaffForegroundService.ACTION_FLOOD, shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals("Decoys deployed", nm.getNotification(1002).extras.getString("android.title"))
    }

    @Test
    fun autoLockdownGoesToFullPanic() {
        app.configStore.update { it.copy(trip_auto_lockdown = true, trip_response_default = "deploy_decoys") }

        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")

        val cfg = app.configStore.load()
        // trip_auto_lockdown overrides the deploy_decoys default, and the trip ends disarmed.
        assertEquals("full_panic", cfg.trip_events.single().response)
        assertFalse(cfg.smart_armed || cfg.shadow_enabled)
        // Started last first: the panic page comes up over the home screen.
        assertEquals(PanicLockdownActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        assertEquals(Intent.CATEGORY_HOME, shadowOf(app).nextStartedActivity.categories.single())
    }

    @Test
    fun falseAlarmActionRearmsTheCanaryAndClearsTheAlert() {
        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")
        // Marks the preset that the Current Wi-Fi hit is expected to map to, so the false-alarm
        // action has a triggered flag to clear.
        TripwireManager().markTriggered("preset-wifi-probe")

        nm.getNotification(1002).actions.single { it.title == "False alarm" }.actionIntent.send()
        // Delivers the broadcast sent by the PendingIntent, so the receiver has run before the
        // asserts.
        ShadowLooper.idleMainLooper()

        val cfg = app.configStore.load()
        assertEquals("false_alarm", cfg.trip_events.single().response)
        assertFalse(cfg.tripwires.first { it.id == "preset-wifi-probe" }.triggered)
        assertNull(nm.getNotification(1002))
    }

    @Test
    fun decoysAndCutActionDisconnectsWifiAndOpensItsPanel() {
        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")
        // Consumes the response-screen start so the next read returns the Wi-Fi panel.
        shadowOf(app).nextStartedActivity
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        // Makes the active network report Wi-Fi transport, so the cut step sees Wi-Fi to
        // disconnect.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        nm.getNotification(1002).actions.single { it.title == "Decoys + cut" }.actionIntent.send()
        ShadowLooper.idleMainLooper()

        val event = app.configStore.load().trip_events.single()
        assertEquals("deploy_and_cut", event.response)
        assertTrue(event.detail, event.detail.contains("Wi-Fi panel opened"))
        val panel = shadowOf(app).nextStartedActivity.action
        // Either the Wi-Fi panel action or the Wi-Fi settings action passes.
        assertTrue(panel, panel == Settings.Panel.ACTION_WIFI || panel == Settings.ACTION_WIFI_SETTINGS)
        assertEquals(ChaffForegroundService.ACTION_FLOOD, shadowOf(app).nextStartedService.action)
    }

    @Test
    fun lockdownWithDataActionStopsVoidWalkerAndOpensTheDataSettings() {
        app.configStore.update { it.copy(trip_response_default = "deploy_decoys") }
        ModeController(app).handleTripwireHit("Current Wi-Fi", "test")

        // Under the deploy_decoys default the alert offers Lockdown + data, which the ask alert
        // lacks.
        nm.getNotification(1002).actions.single { it.title == "Lockdown + data" }.actionIntent.send()
        ShadowLooper.idleMainLooper()

        val cfg = app.configStore.load()
        assertFalse(cfg.smart_armed || cfg.shadow_enabled)
        assertEquals("Lockdown", nm.getNotification(1002).extras.getString("android.title"))
        // No Settings screen resolves here, so the help page is the data settings' last resort.
        assertEquals("https://support.google.com/android/answer/9082600", shadowOf(app).nextStartedActivity.dataString)
        // generateSequence stops at the first null, so this drains every recorded stop and checks
        // only membership, not order.
        val stopped = generateSequence { shadowOf(app).nextStoppedService }.map { it.component?.className }.toList()
        assertTrue(stopped.toString(), TripwireMonitorService::class.java.name in stopped)
    }

    @Test
    fun simulateIntrusionLogsAPromptedEventAndTellsVwWatch() {
        // setPackage makes the broadcast explicit to the app, and idling the main looper delivers
        // it.
        app.sendBroadcast(Intent(TripwireActionReceiver.ACTION_SIMULATE_INTRUSION).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()

        val event = app.configStore.load().trip_events.single()
        assertEquals(Triple("Current Wi-Fi", "simulated", "ask"), Triple(event.canary, event.source, event.response))
        assertEquals(TripResponseActivity::class.java.name, shadowOf(app).nextStartedActivity.component?.className)
        val watch = File(RunePaths.homeDir(app), ".rune-vw/events.log").readText()
        // The watch log line is expected to name the canary and the detail, with the event id in
        // parentheses.
        assertTrue(watch, watch.contains("TRIP Current Wi-Fi — Connected: not connected (${event.id})"))
    }

    @Test
    fun killSwitchDisarmsAndStopsBothServices() {
        app.sendBroadcast(Intent(TripwireActionReceiver.ACTION_KILL_SWITCH).setPackage(app.packageName))
        ShadowLooper.idleMainLooper()

        val cfg = app.configStore.load()
        assertFalse(cfg.smart_armed || cfg.shadow_enabled)
        // Two stops are read and compared as a set, so their order is not fixed.
        val stopped = listOf(shadowOf(app).nextStoppedService, shadowOf(app).nextStoppedService)
        assertEquals(
            setOf(ChaffForegroundService::class.java.name, TripwireMonitorService::class.java.name),
            stopped.map { it.component?.className }.toSet(),
        )
    }
}
