/*
 * Renders LicenseStatusCard alone in a bare ComponentActivity and reads its on-screen strings back
 * through AppLauncher.texts. With no licence stored, the card must show the store's summary and
 * the unlock prompt.
 */
package com.eldafen.app.license

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.eldafen.app.start.AppLauncher
import com.eldafen.app.ui.components.LicenseStatusCard
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LicenseStatusCardTest {
    @Test
    fun engineTabCardShowsTheStoreSummaryAndTheUnlockPitchWhileUnlicensed() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { LicenseStatusCard() }
        // Advancing the main looper by 100 ms lets composition run before the texts are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val texts = AppLauncher.texts(activity)
        // texts.toString() serves as the failure message, so a miss prints every string that was
        // found.
        assertTrue(texts.toString(), "Not licensed" in texts)
        assertTrue(texts.toString(), "Enter your family or staff lifetime key to unlock." in texts)
    }
}
