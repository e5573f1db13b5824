/*
 * Pins SeraphimScanner's app scoring to exact numbers. The installer source, requested
 * permissions, permissions guarding the app's own components, system flags, and known-bad names
 * and digests each add or dampen points. The total sets the risk level and whether the app can be
 * sealed. Apps are set up with Fx.installApp. SeraphimKnownBad's name and digest matching is also
 * checked directly.
 */
package com.eldafen.app.seraphim

import android.Manifest.permission.BIND_ACCESSIBILITY_SERVICE
import android.Manifest.permission.BIND_DEVICE_ADMIN
import android.Manifest.permission.READ_SMS
import android.Manifest.permission.RECEIVE_SMS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SEND_SMS
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ServiceInfo
import com.eldafen.app.data.SeraphimRisk
import com.eldafen.app.engine.seraphim.SeraphimKnownBad
import com.eldafen.app.engine.seraphim.SeraphimScanner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SeraphimAppsTest {

    /**
     * A new scanner per call, bound to the current application.
     */
    private fun scanner() = SeraphimScanner(Fx.app)

    @Test
    fun scanListsRiskyInstalledAppsByRisk() {
        Fx.installApp("com.drop.helper", "Flash Helper", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, READ_SMS, installer = "com.sketchy.market")
        Fx.installApp("com.drop.overlay", "Overlay", SYSTEM_ALERT_WINDOW, REQUEST_INSTALL_PACKAGES)
        Fx.installApp("com.calm.notes", "Notes", installer = "com.android.vending")

        val findings = scanner().scanInBackground()

        // 22 + 12 + 9 + 12 sideloaded; then 22 + 12 + 7 unknown installer. Store apps with no
        // signals and the app itself are not listed.
        assertEquals(listOf("com.drop.helper", "com.drop.overlay"), findings.map { it.packageName })
        assertEquals(listOf(55, 41), findings.map { it.riskScore })
        assertEquals(SeraphimRisk.HIGH, findings[0].risk)
        // Overlay was installed with no install source, yet its finding carries a non-blank
        // installer, and both findings can be sealed.
        assertTrue(findings.all { it.sealable && it.installer.isNotBlank() })
    }

    @Test
    fun nothingActionableFallsBackToUserApps() {
        Fx.installApp("com.calm.notes", "Notes", installer = "com.android.vending")
        // The store app has no signals, so nothing is actionable; the fallback lists user apps and
        // leaves the system app out.
        Fx.installApp("com.os.core", "Core", flags = ApplicationInfo.FLAG_SYSTEM)
        assertEquals(listOf("com.calm.notes"), scanner().scanActionable(emptySet()).map { it.packageName })
    }

    @Test
    fun systemAppsAreDampenedUnlessKnownBad() {
        // Both apps get the same flags and permissions, so only the package name separates their
        // scores.
        val system = ApplicationInfo.FLAG_SYSTEM or ApplicationInfo.FLAG_DEBUGGABLE
        Fx.installApp("com.vendor.tools", "Tools", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, flags = system)
        Fx.installApp("com.vendor.keylogger", "Input", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, flags = system)

        val plain = scanner().scorePackage("com.vendor.tools", emptySet())!!
        val bad = scanner().scorePackage("com.vendor.keylogger", emptySet())!!

        // (10 + 4 + 12) * 0.42 = 10; the known-bad match keeps 26 + 70 undampened.
        assertEquals(10, plain.riskScore)
        // A dampened system app is only watched and cannot be sealed.
        assertTrue(plain.osWatchOnly && !plain.sealable)
        assertEquals(96, bad.riskScore)
        assertEquals(SeraphimRisk.CRITICAL, bad.risk)
    }

    @Test
    fun accessibilityAndAdminScoreFromTheAppsOwnComponents() {
        val reader = ServiceInfo().apply { name = "Reader"; permission = BIND_ACCESSIBILITY_SERVICE }
        val admin = ActivityInfo().apply { name = "Admin"; permission = BIND_DEVICE_ADMIN }
        // The admin component goes in as a receiver, built from ActivityInfo because
        // PackageInfo.receivers holds that type.
        Fx.installApp("com.remote.assist", "Assist", installer = "com.android.vending", services = arrayOf(reader), receivers = arrayOf(admin))
        // 28 + 26: these permissions guard the app's own service and receiver.
        assertEquals(54, scanner().scorePackage("com.remote.assist", emptySet())!!.riskScore)
    }

    @Test
    fun smsSignalsAreCapped() {
        Fx.installApp("com.chat.sms", "Chat", READ_SMS, RECEIVE_SMS, SEND_SMS, installer = "com.android.vending")
        // Three SMS permissions on a store app add up to only 16, the capped SMS share.
        assertEquals(16, scanner().scorePackage("com.chat.sms", emptySet())!!.riskScore)
    }

    @Test
    fun knownBadHashCountsOnlyForSideloadedApks() {
        // Both apps point at the same APK holding the EICAR string; only the sideloaded one's
        // digest counts.
        val apk = File(Fx.app.cacheDir, "base.apk").apply { writeText(Fx.EICAR) }
        Fx.installApp("com.side.loaded", "Game", installer = "com.sketchy.market", apk = apk)
        Fx.installApp("com.store.app", "Game", installer = "com.android.vending", apk = apk)

        val side = scanner().scorePackage("com.side.loaded", emptySet())!!
        // The digest match brings the score to 100 and names EICAR among the reasons.
        assertEquals(100, side.riskScore)
        assertTrue(side.reasons.any { "EICAR" in it })
        assertEquals(0, scanner().scorePackage("com.store.app", emptySet())!!.riskScore)
    }

    @Test
    fun knownBadMatchesPackageBeforeLabelAndHashIgnoringCase() {
        // The package name is checked before the label; a label hit is marked "(label)" and
        // matches "KeyLogger" regardless of case.
        assertEquals("Known-bad name: spyware", SeraphimKnownBad.match("com.x.spyware", "Keylogger")!!.reason)
        assertEquals("Known-bad name: keylogger (label)", SeraphimKnownBad.match("com.x.tool", "KeyLogger Pro")!!.reason)
        assertNull(SeraphimKnownBad.match("com.x.notes", "Notes"))
        // A digest given in upper case still matches, for 100 points; an unlisted digest gives
        // null.
        assertEquals(100, SeraphimKnownBad.matchHash("275A021BBFB6489E54D471899F7DB9D1663FC695EC2FE2A2C4538AABF651FD0F")!!.points)
        assertNull(SeraphimKnownBad.matchHash("00".repeat(32)))
    }
}
