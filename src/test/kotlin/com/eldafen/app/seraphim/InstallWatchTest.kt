/*
 * Sends package-added broadcasts and checks that SeraphimInstallWatch logs only a risky fresh
 * install as a trip event. Rows appear after the broadcast is handled, so the test idles the
 * looper and then polls the saved config.
 */
package com.eldafen.app.seraphim

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.eldafen.app.engine.seraphim.SeraphimInstallWatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallWatchTest {

    private fun watchRows() = Fx.config().trip_events.filter { it.canary == SeraphimInstallWatch.CANARY }

    /**
     * Idling the main looper delivers the broadcast to the receivers registered for it.
     */
    private fun broadcast(action: String, pkg: String, replacing: Boolean = false) {
        Fx.app.sendBroadcast(
            Intent(action, Uri.parse("package:$pkg")).putExtra(Intent.EXTRA_REPLACING, replacing),
        )
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 20 ms for up to five seconds and returns without failing; the size assertion
     * then decides the result.
     */
    private fun awaitRows(n: Int) {
        val end = System.currentTimeMillis() + 5000
        while (watchRows().size < n && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    @Test
    fun installOfARiskyAppIsLoggedToTheDemonLog() {
        Fx.installApp("com.drop.helper", "Flash Helper", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, READ_SMS, installer = "com.sketchy.market")
        Fx.installApp("com.calm.notes", "Notes", installer = "com.android.vending")

        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.calm.notes")
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.drop.helper", replacing = true)
        broadcast(Intent.ACTION_PACKAGE_ADDED, "com.drop.helper")
        awaitRows(1)
        // The extra wait lets any late row from the other broadcasts appear before the rows are
        // counted.
        Thread.sleep(200)

        // The low-risk install and the ADDED half of an update leave no row.
        val rows = watchRows()
        assertEquals(1, rows.size)
        // 55 matches the helper's score in SeraphimAppsTest; the detail begins with the event,
        // label, package and score.
        assertTrue(rows[0].detail, rows[0].detail.startsWith("INSTALLED Flash Helper (com.drop.helper) score=55"))
    }
}
