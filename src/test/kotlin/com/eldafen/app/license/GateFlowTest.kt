package com.eldafen.app.license

import android.content.Intent
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.hasText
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
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class GateFlowTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /** The shell past its brand splash, which the start test goes through. */
    private fun shell() {
        rule.setContent { EldaFenShell(mutableStateOf(null), playBrandSplash = false) }
        rule.waitForIdle()
    }

    /** Moves the main looper's clock and the test clock on together. */
    private fun advance(ms: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.mainClock.advanceTimeBy(ms)
    }

    @Test
    fun noticeAgreementPersistsThenTheGate() {
        shell()
        assertTrue(MainActivity.brandSplashCompletedThisProcess)
        rule.onNodeWithText("View Terms of Use").performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("I AGREE").performClick()
        assertTrue(FirstRunAgreement.isAccepted(rule.activity))
        // No licence: the shell stops at the unlock screen.
        rule.onNodeWithText("ACTIVATE LICENSE").assertExists()
    }

    @Test
    fun declineFinishesTheActivity() {
        shell()
        rule.onNodeWithText("DECLINE / EXIT").performClick()
        assertTrue(rule.activity.isFinishing)
        assertFalse(FirstRunAgreement.isAccepted(rule.activity))
    }

    @Test
    fun malformedKeyIsInvalidAndTheGateStaysShut() {
        FirstRunAgreement.accept(rule.activity)
        shell()
        rule.onNodeWithText("Lifetime key").performTextInput("VW-F-1234")
        rule.onNodeWithText("ACTIVATE LICENSE").performClick()
        // The check runs on the IO dispatcher and answers on the main thread.
        val refusal = hasText("Key not recognised", substring = true)
        repeat(100) {
            if (rule.onAllNodes(refusal).fetchSemanticsNodes().isEmpty()) {
                Thread.sleep(20)
                advance(20)
            }
        }
        rule.onNode(refusal).assertExists()
        rule.onNodeWithText("ACTIVATE LICENSE").assertExists()
    }
}
