/*
 * Exercises the Void Shield tab through NetworkShieldScreen in a Compose test rule, one user job
 * per test. Each test checks the results in the stored net_shield config, in started intents and
 * in posted notifications. The shield getter reloads the config on every use, so each assert sees
 * what the screen has written so far. Header buttons are reached by their index among nodes with
 * the Button role. pick opens one of them and taps a menu item. settle advances the main looper
 * and then waits for Compose to go idle.
 */
package com.eldafen.app.netshield

import android.Manifest
import android.app.Activity
import android.app.AppOpsManager
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.netshield.NetShieldVpnService
import com.eldafen.app.ui.netshield.AppFilter
import com.eldafen.app.ui.netshield.NetworkShieldScreen
import com.eldafen.app.ui.netshield.SortMode
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.shadows.ShadowWifiInfo

/** The Void Shield jobs, each driven through NetworkShieldScreen as the Void Shield tab shows it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EldaFenApp::class, qualifiers = "w411dp-h2400dp")
class NetShieldJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * A getter, so each use reads the current application instance rather than one captured at
     * construction.
     */
    private val app get() = EldaFenApp.instance
    private val shield get() = app.configStore.load().net_shield

    private fun install(pkg: String, label: String, uid: Int) {
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label; this.uid = uid }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    }

    /**
     * Uses 500 ms of looper time by default; waitForText passes 200 ms for each round.
     */
    private fun settle(ms: Long = 500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        rule.waitForIdle()
    }

    private fun open() {
        rule.setContent { NetworkShieldScreen() }
        settle()
    }

    // The header's icon buttons in order: search, filter, sort, overflow.
    private fun header(i: Int) =
        rule.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Button))[i].performClick()

    /**
     * button is a header index (1 is filter, 2 is sort), and item is the menu text to tap.
     */
    private fun pick(button: Int, item: String) {
        header(button)
        rule.onNodeWithText(item).performClick()
        settle()
    }

    /**
     * Waits up to 5 seconds, advancing the looper 200 ms per round, until any node contains text
     * as a substring. It is used for content that appears only after time passes.
     */
    private fun waitForText(text: String) {
        rule.waitUntil(5_000) {
            settle(200)
            rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    @Test
    fun shieldSwitchAsksVpnConsentThenStartsAndStops() {
        // A non-null VpnService.prepare result means the user must consent first. The screen must
        // launch that intent for a result and leave the shield off meanwhile.
        val consent = Intent("vpn.consent")
        ShadowVpnService.setPrepareResult(consent)
        open()
        rule.onNode(isToggleable()).performClick()
        val asked = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals("vpn.consent", asked.intent.action)
        assertFalse(shield.enabled)

        // Returning RESULT_OK turns the shield on and starts the VPN service with ACTION_START.
        shadowOf(rule.activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        settle()
        assertTrue(shield.enabled)
        assertEquals(NetShieldVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        // Turning the switch off clears the stored flag and also stops the controller.
        rule.onNode(isToggleable()).assertIsOn().performClick()
        assertFalse(shield.enabled)
        assertFalse(NetShieldController.isRunning)
    }

    @Test
    fun rowTogglesNetworksEditsConditionsAndDeletesTheRule() {
        install("org.example.chat", "Chat", 10_101)
        open()
        // The ALL filter is picked before searching so that Chat, which has no rule yet, is found.
        pick(1, AppFilter.ALL.label)
        header(0)
        rule.onNode(hasSetTextAction()).performTextInput("chat")
        settle()
        // Tapping the Wi-Fi control creates Chat's rule with only Wi-Fi cut; mobile stays allowed.
        rule.onNodeWithContentDescription("Wi‑Fi allowed", substring = true).performClick()
        settle()
        val cut = shield.app_rules.getValue("org.example.chat")
        assertFalse(cut.allow_wifi)
        assertTrue(cut.allow_mobile)

        // Tapping the app name opens the rule's conditions, where roaming can be blocked and the
        // rule deleted.
        rule.onNodeWithText("Chat").performClick()
        settle()
        rule.onNodeWithText("Block when roaming").performClick()
        settle()
        assertTrue(shield.app_rules.getValue("org.example.chat").block_when_roaming)
        // Deleting removes the package's entry from app_rules entirely.
        rule.onNodeWithContentDescription("Delete app rule").performClick()
        settle()
        assertTrue(shield.app_rules.isEmpty())
    }

    @Test
    fun overflowSwitchesWhitelistAndLockdown() {
        install("org.example.chat", "Chat", 10_101)
        open()
        // Index 3 is the overflow menu. Both toggles are tapped before a single settle.
        header(3)
        rule.onNodeWithText("Mode: Blacklist").performClick()
        rule.onNodeWithText("Lockdown: OFF").performClick()
        settle()
        assertTrue(shield.whitelist_mode)
        assertTrue(shield.lockdown_mode)
        rule.onNodeWithText("Mode: Whitelist").assertExists()
        // Once lockdown is on, a LOCKDOWN prefix appears on screen.
        rule.onNodeWithText("LOCKDOWN ·", substring = true).assertExists()
        // Whitelist mode denies an app with no rule.
        pick(1, AppFilter.BLOCKED.label)
        rule.onNodeWithText("Chat").assertExists()
    }

    @Test
    fun blockedAttemptIsNotifiedLoggedSharedAndCleared() {
        // The false argument logs a blocked attempt, which is notified straight away, before the
        // screen is ever opened.
        NetShieldController.logAccess(app, "org.example.chat", "Chat", false, "Blocked outbound attempt")
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals("Void Shield · blocked", posted.single().extras.getString("android.title"))

        open()
        header(3)
        // The menu label shows the entry count against 50.
        rule.onNodeWithText("Access log (1 / 50)").performClick()
        settle()
        rule.onNodeWithText("✗ Chat · Blocked outbound attempt", substring = true).assertExists()
        rule.onNodeWithText("Share").performClick()
        // Share goes through a chooser that wraps the send intent. Its text includes the event
        // count.
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated on newer APIs, hence the suppression.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("Events: 1"))

        rule.onNodeWithText("Clear all").performClick()
        // The second "Clear all" node is the confirm button in the dialog opened by the first tap.
        rule.onAllNodesWithText("Clear all")[1].performClick()
        settle()
        assertTrue(shield.access_log.isEmpty())
        rule.onNodeWithText("No access events yet.").assertExists()
    }

    @Test
    fun appListFiltersSortsAndSearches() {
        install("org.example.chat", "Chat", 10_101)
        install("org.example.maps", "Maps", 10_102)
        // Maps is blocked on both networks before the screen opens. That puts it first under
        // BLOCKED_FIRST and makes it the only row under BLOCKED.
        NetShieldController.updateRule("org.example.maps", allowWifi = false, allowMobile = false)
        open()
        pick(1, AppFilter.ALL.label)
        // A smaller bounds top means the row sits higher on screen.
        fun top(label: String) = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.top
        pick(2, SortMode.BLOCKED_FIRST.label)
        assertTrue(top("Maps") < top("Chat"))
        pick(2, SortMode.NAME.label)
        assertTrue(top("Chat") < top("Maps"))

        pick(1, AppFilter.BLOCKED.label)
        rule.onNodeWithText("Maps").assertExists()
        rule.onNodeWithText("Chat").assertDoesNotExist()

        pick(1, AppFilter.ALL.label)
        header(0)
        // Search matches substrings regardless of case, so "cha" finds Chat.
        rule.onNode(hasSetTextAction()).performTextInput("cha")
        settle()
        rule.onNodeWithText("Chat").assertExists()
        rule.onNodeWithText("Maps").assertDoesNotExist()
    }

    @Test
    fun bannersOpenUsageAccessAndAskForNotifications() {
        val ops = shadowOf(app.getSystemService(AppOpsManager::class.java))
        fun usageAccess(mode: Int) =
            ops.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
        // With MODE_DEFAULT there is no usage access, so the disabled banner shows.
        usageAccess(AppOpsManager.MODE_DEFAULT)
        open()
        rule.onNodeWithText("Void Shield is disabled", substring = true).assertExists()
        rule.onNodeWithText("Tap to grant Usage Access", substring = true).performClick()
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(rule.activity).nextStartedActivity.action)
        rule.onNodeWithText("Tap to grant notification permissions", substring = true).performClick()
        // The notification banner makes a runtime request for POST_NOTIFICATIONS.
        val asked = shadowOf(rule.activity).lastRequestedPermission.requestedPermissions
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in asked)

        // Coming back from Settings with access granted hides the banner.
        usageAccess(AppOpsManager.MODE_ALLOWED)
        // Stepping to STARTED and then RESUMED replays the return from Settings, which is when the
        // screen rechecks access.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        settle()
        rule.onNodeWithText("Tap to grant Usage Access", substring = true).assertDoesNotExist()
    }

    @Test
    fun lanViewListsNearbyAccessPoints() {
        // Without fine location, discovery returns no Wi-Fi rows.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val ap = ScanResult().apply { SSID = "Cafe"; BSSID = "aa:bb:cc:00:00:01"; level = -40; frequency = 2437 }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(ap))
        open()
        // The NETWORK filter switches the list to the view of nearby access points.
        pick(1, AppFilter.NETWORK.label)
        waitForText("Cafe (aa:bb:cc:00:00:01")
        rule.onNodeWithText("NEARBY WI‑FI (1)").assertExists()
    }

    @Test
    fun wireGaugeShowsTheRadioLinkSpeed() {
        val info = ShadowWifiInfo.newInstance()
        // WifiInfo reports link speed in Mbps, and the gauge must show the number 433.
        shadowOf(info).setLinkSpeed(433)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        open()
        waitForText("433")
    }

    @Test
    fun openingTheShieldPurgesRulesOfUninstalledApps() {
        install("org.example.chat", "Chat", 10_101)
        // Two rules are seeded, but only Chat is installed; org.gone.app is not.
        app.configStore.update { c ->
            c.copy(
                net_shield = c.net_shield.copy(
                    app_rules = listOf("org.example.chat", "org.gone.app")
                        .associateWith { AppFirewallRule(package_name = it, allow_wifi = false) },
                ),
            )
        }
        open()
        // The purge happens after the screen opens, so the test waits until one rule remains.
        rule.waitUntil(5_000) { settle(200); shield.app_rules.size == 1 }
        assertEquals(setOf("org.example.chat"), shield.app_rules.keys)
    }
}
