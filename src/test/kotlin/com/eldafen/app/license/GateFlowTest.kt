package com.eldafen.app.license

import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.eldafen.app.ui.EldaFenShell
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.license.FirstRunAgreement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class GateFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private fun shell() {
        // The brand splash plays once per process; each test here starts as a new process would.
        MainActivity::class.java.getDeclaredField("brandSplashCompletedThisProcess").apply { isAccessible = true }
            .setBoolean(null, false)
        rule.mainClock.autoAdvance = false
        rule.setContent { EldaFenShell(mutableStateOf(null), playBrandSplash = true) }
        rule.mainClock.advanceTimeByFrame()
    }

    @Test
    fun brandSplashThenNoticeWhoseAgreementPersistsThenTheGate() {
        shell()
        rule.onNodeWithText("I AGREE").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(4_600)
        assertTrue(MainActivity.brandSplashCompletedThisProcess)
        rule.onNodeWithText("View Terms of Use").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("I AGREE").performClick()
        rule.mainClock.advanceTimeByFrame()
        assertTrue(FirstRunAgreement.isAccepted(rule.activity))
        // No licence: the shell stops at the unlock screen.
        rule.onNodeWithText("ACTIVATE LICENSE").assertExists()
    }

    @Test
    fun declineFinishesTheActivity() {
        shell()
        rule.mainClock.advanceTimeBy(4_600)
        rule.onNodeWithText("DECLINE / EXIT").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(FirstRunAgreement.isAccepted(rule.activity))
    }

    @Test
    fun malformedKeyIsInvalidAndTheGateStaysShut() {
        FirstRunAgreement.accept(rule.activity)
        shell()
        rule.mainClock.advanceTimeBy(4_600)
        rule.onNodeWithText("Lifetime key").performTextInput("VW-F-1234")
        rule.onNodeWithText("ACTIVATE LICENSE").performClick()
        rule.mainClock.autoAdvance = true
        rule.waitUntil(5_000) {
            rule.onAllNodes(androidx.compose.ui.test.hasText("Key not recognised", substring = true))
                .fetchSemanticsNodes().isNotEmpty()
        }
        rule.onNodeWithText("ACTIVATE LICENSE").assertExists()
    }
}
