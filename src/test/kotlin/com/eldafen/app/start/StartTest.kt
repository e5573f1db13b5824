package com.eldafen.app.start

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.EldaFenApp
import com.eldafen.app.billing.LicenseStore
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.license.FirstRunAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class StartTest {
    private val app = ApplicationProvider.getApplicationContext<Context>()

    private fun start(vararg extras: Pair<String, Any>): ActivityController<MainActivity> {
        val intent = Intent(app, MainActivity::class.java)
        extras.forEach { (k, v) -> if (v is Int) intent.putExtra(k, v) else intent.putExtra(k, v as Boolean) }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    private fun launch(vararg extras: Pair<String, Any>): MainActivity = start(*extras).get()

    private fun navPrefs() = app.getSharedPreferences("void_walker_nav", Context.MODE_PRIVATE)

    @Test
    fun startsThroughNoticeToTheLicenceGateAndAWellFormedKeyIsRefused() {
        assertTrue(app is EldaFenApp)
        val screens = AppLauncher.launch(
            "",
            "wait:5000;tap:View Terms of Use;tap:I AGREE;type:VW-F-AB12-CD34-EF567;tap:ACTIVATE LICENSE;wait:1000",
        ).toMap()
        assertTrue(screens.getValue("wait:5000").contains("I AGREE"))
        assertEquals(Intent.ACTION_VIEW, shadowOf(app as Application).nextStartedActivity.action)
        assertTrue(FirstRunAgreement.isAccepted(app))
        assertTrue(screens.getValue("tap:I AGREE").contains("ACTIVATE LICENSE"))
        val last = screens.getValue("wait:1000")
        assertTrue(last.toString(), last.any { it.startsWith("Need network to activate license") })
        // The gate stays shut: no tab bar behind it.
        assertFalse(last.contains("War Room"))
    }

    @Test
    fun malformedKeyIsInvalidBeforeAnyServerCall() {
        FirstRunAgreement.accept(app)
        val last = AppLauncher.launch("", "wait:5000;type:VW-F-1234;tap:ACTIVATE LICENSE;wait:500").last().second
        assertTrue(last.toString(), last.any { it.startsWith("Key not recognised") })
        assertFalse(LicenseStore.isLicensed(app))
    }

    @Test
    fun declineFinishesTheActivity() {
        val last = AppLauncher.launch("", "wait:5000;tap:DECLINE / EXIT").last().second
        assertEquals(listOf("(activity finished)"), last)
        assertFalse(FirstRunAgreement.isAccepted(app))
    }

    @Test
    fun openTabAndResetNavSetTheTabRequest() {
        val controller = start(MainActivity.EXTRA_OPEN_TAB to 3)
        val activity = controller.get()
        assertEquals(3, activity.tabRequest.value)
        navPrefs().edit().putInt("last_tab", 5).commit()
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_OPEN_TAB, 9))
        assertEquals(3, activity.tabRequest.value)
        controller.newIntent(Intent().putExtra(MainActivity.EXTRA_RESET_NAV, "true").putExtra(MainActivity.EXTRA_OPEN_TAB, 2))
        assertEquals(MainActivity.TAB_HOME, activity.tabRequest.value)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(navPrefs().contains("last_tab"))
        assertNull(launch(MainActivity.EXTRA_OPEN_TAB to 7).tabRequest.value)
    }

    @Test
    fun simulateIntrusionLogsASimulatedTrip() {
        launch(MainActivity.EXTRA_SIMULATE_INTRUSION to true)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val event = (app as EldaFenApp).configStore.load().trip_events.first()
        assertEquals("simulated", event.source)
        assertEquals("Current Wi-Fi", event.canary)
    }

    @Test
    fun exitAppFinishesTheTask() {
        assertTrue(launch(MainActivity.EXTRA_EXIT_APP to true).isFinishing)
    }
}
