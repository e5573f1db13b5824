package com.eldafen.app.trip

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.ui.trip.TripResponseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TripResponseActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp

    @Test
    fun responseScreenCopiesTheReportAndRoutesTheChosenResponse() {
        val id = TripEventLogger.logHit("Current Wi-Fi", "Connected: Cafe", source = "simulated")
        val intent = Intent(app, TripResponseActivity::class.java)
            .putExtra(TripResponseActivity.EXTRA_CANARY, "Current Wi-Fi (live: Connected: Cafe)")
            .putExtra(TripResponseActivity.EXTRA_EVENT_ID, id)
        val activity = Robolectric.buildActivity(TripResponseActivity::class.java, intent).setup().get()

        compose.onNodeWithText("Copy").performScrollTo().performClick()
        val report = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        assertTrue(report, report.contains("Current Wi-Fi") && report.contains("Connected: Cafe"))

        compose.onNodeWithText("Deploy decoys only").performScrollTo().performClick()
        assertEquals("deploy_decoys", TripEventLogger.findById(id)!!.response)
        assertEquals(ChaffForegroundService.ACTION_FLOOD, shadowOf(app).nextStartedService.action)
        assertTrue(activity.isFinishing)
    }
}
