/*
 * Tests the Void Shield engine pieces without their screen. AppFirewallScanner turns installed
 * packages and stored rules into per-app entries. NetShieldBroadcastDiscovery turns Wi-Fi scan
 * results into rows. FirewallTrafficWatcher checks usage access and reports per-UID byte deltas
 * between polls. The env value fixes what the scanner sees: on Wi-Fi, screen on, not roaming, no
 * lockdown. Packages are installed through the package manager shadow. Traffic counters come from
 * ShadowUidTraffic, whose counters map each test fills per UID.
 */
package com.eldafen.app.netshield

import android.Manifest
import android.app.AppOpsManager
import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Process
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.NetShieldEnvironment
import com.eldafen.app.engine.netshield.AppFirewallScanner
import com.eldafen.app.engine.netshield.FirewallTrafficWatcher
import com.eldafen.app.engine.netshield.NetShieldBroadcastDiscovery
import com.eldafen.app.ui.netshield.pollFirewallTraffic
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class NetShieldEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val env = NetShieldEnvironment(onWifi = true, screenOn = true, roaming = false, lockdownActive = false)

    /**
     * Registers a package with a fixed uid and label, so the scanner lists it and traffic keyed by
     * that uid can be matched to it.
     */
    private fun install(pkg: String, label: String, uid: Int) {
        val info = ApplicationInfo().apply {
            packageName = pkg
            name = label
            nonLocalizedLabel = label
            this.uid = uid
        }
        shadowOf(app.packageManager).installPackage(
            PackageInfo().apply { packageName = pkg; applicationInfo = info; versionName = "1.0" },
        )
    }

    @Test
    fun appListShowsWhitelistDenialOnUnruledApps() {
        install("org.example.chat", "Chat", 10_101)
        install("org.example.maps", "Maps", 10_102)
        val rules = mapOf("org.example.maps" to AppFirewallRule(package_name = "org.example.maps"))
        // In whitelist mode, an app with no rule is denied on both networks. A default rule for
        // Maps allows Wi-Fi.
        val entries = AppFirewallScanner(app).loadEntries(rules, whitelistMode = true, env, emptyMap())
            .associateBy { it.packageName }
        val chat = entries.getValue("org.example.chat")
        // env puts the device on Wi-Fi, so the denied Wi-Fi makes Chat blocked on the current
        // transport.
        assertTrue(chat.isBlockedOnCurrentTransport)
        assertFalse(chat.allowWifi)
        assertFalse(chat.allowMobile)
        val maps = entries.getValue("org.example.maps")
        assertFalse(maps.isBlockedOnCurrentTransport)
        assertTrue(maps.allowWifi)
        assertEquals("1.0", maps.versionName)
    }

    @Test
    fun nearbyAccessPointsNeedLocationAndMarkHiddenOnes() {
        val wifi = app.getSystemService(WifiManager::class.java)
        val open = ScanResult().apply { SSID = "Cafe"; BSSID = "aa:bb:cc:00:00:01"; level = -40; frequency = 2437 }
        val hidden = ScanResult().apply { SSID = ""; BSSID = "aa:bb:cc:00:00:02"; level = -70; frequency = 5180 }
        shadowOf(wifi).setScanResults(listOf(hidden, open))
        val discovery = NetShieldBroadcastDiscovery(app)
        // Without fine location the poll returns no Wi-Fi rows, even though scan results exist.
        assertTrue(discovery.poll().wifi.isEmpty())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val rows = discovery.poll().wifi
        // The rows come back in a different order from the scan list. An empty SSID marks a row as
        // hidden.
        assertEquals(listOf(false, true), rows.map { it.hidden })
        // The channel is estimated from frequency. 2437 MHz gives (2437−2407)/5 = 6, and 5180 MHz
        // gives (5180−5000)/5 = 36.
        assertTrue(rows[0].summary, rows[0].summary.startsWith("Cafe (aa:bb:cc:00:00:01") && rows[0].summary.endsWith("-40dBm ch~6"))
        assertTrue(rows[1].summary, rows[1].summary.endsWith("ch~36"))
    }

    @Test
    fun usageAccessFollowsTheAppOpAndItsSettingsPageNamesThisApp() {
        val watcher = FirewallTrafficWatcher(app)
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        // Only MODE_ALLOWED counts; MODE_DEFAULT is no access.
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_DEFAULT)
        assertFalse(watcher.hasUsageAccess())
        ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, AppOpsManager.MODE_ALLOWED)
        assertTrue(watcher.hasUsageAccess())
        // The intent's data is package:<this app>, which lets Settings open this app's own entry.
        val intent = watcher.usageAccessSettingsIntent()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, intent.action)
        assertEquals("package:${app.packageName}", intent.dataString)
        // The first poll only records a baseline.
        assertTrue(watcher.poll().traffic.isEmpty())
    }

    @Test
    @Config(shadows = [ShadowUidTraffic::class])
    fun trafficWarmUpStartsFromAFreshBaseline() {
        install("org.example.chat", "Chat", 10_101)
        val watcher = FirewallTrafficWatcher(app)
        // Counters are cumulative tx-to-rx pairs. The first poll stores 1,000 as the baseline, and
        // the second reports 5,000 − 1,000 = 4,000 sent.
        ShadowUidTraffic.counters[10_101] = 1_000L to 0L
        watcher.poll()
        ShadowUidTraffic.counters[10_101] = 5_000L to 0L
        assertEquals(4_000L, watcher.poll().traffic.getValue(10_101).txDelta)

        // The screen's warm-up after earlier polls starts a fresh baseline, so it reports nothing.
        ShadowUidTraffic.counters[10_101] = 9_000L to 0L
        // pollFirewallTraffic is a suspend function, so it runs inside runBlocking.
        assertTrue(runBlocking { pollFirewallTraffic(watcher) }.traffic.isEmpty())
    }
}
