/*
 * Drives SeraphimScreen through UiScreen. It installs two risky apps, opens Apps, scans, checks
 * the order of the list and taps Seal. Without a licence, it expects a "Locked" refusal and no
 * vault entry. Because results appear only after asynchronous work, waitFor alternates looper
 * idling with real sleeps.
 */
package com.eldafen.app.seraphim

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.os.Looper
import com.eldafen.app.ui.UiScreen
import com.eldafen.app.ui.seraphim.SeraphimScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SeraphimScreenTest {

    private lateinit var screen: UiScreen

    private fun screenTexts() = screen.texts()

    /**
     * Fails with the current texts after ten seconds; each round moves the looper clock 50 ms and
     * sleeps 20 ms so background work can finish.
     */
    private fun waitFor(what: String, ok: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok(screenTexts())) {
            assertTrue("$what: ${screenTexts()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * After each tap the looper runs 100 ms so the screen updates before it is read.
     */
    private fun tap(text: String) {
        screen.tap(text)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun appsAreListedByRiskAndSealIsRefusedWithoutALicence() {
        Fx.installApp("com.drop.helper", "Flash Helper", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, READ_SMS, installer = "com.sketchy.market")
        Fx.installApp("com.drop.overlay", "Overlay", SYSTEM_ALERT_WINDOW, REQUEST_INSTALL_PACKAGES)
        screen = UiScreen { SeraphimScreen() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        tap("Apps")
        tap("Scan apps")
        waitFor("scan") { "Overlay" in it }
        val shown = screenTexts()
        // Flash Helper must come before Overlay; indexOf gives -1 for a missing text, which the
        // range rejects.
        assertTrue(shown.toString(), shown.indexOf("Flash Helper") in 0 until shown.indexOf("Overlay"))

        tap("Seal")
        waitFor("refusal") { t -> t.any { it.startsWith("Locked") } }
        // The refusal leaves abyss_entries empty, so nothing was sealed.
        assertTrue(Fx.config().abyss_entries.isEmpty())
    }
}
