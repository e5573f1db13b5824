/*
 * Checks NetShieldDefaults.isBlocked, the per-app decision, against environments that differ in
 * one field at a time: a missing rule in either mode, transport allowances, apply_rules, and the
 * screen, roaming and lockdown conditions. Each test builds at most one rule for package "p" and
 * asks about it through the blocked helper.
 */
package com.eldafen.app.netshield

import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.NetShieldDefaults
import com.eldafen.app.data.NetShieldEnvironment
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rule engine that the VPN service and the app list both ask. */
class NetShieldRulesTest {
    /**
     * Baseline of Wi-Fi, screen on, not roaming and no lockdown; every other environment here is a
     * copy of it that changes one or two fields.
     */
    private val wifiOn = NetShieldEnvironment(onWifi = true, screenOn = true, roaming = false, lockdownActive = false)
    private val mobile = wifiOn.copy(onWifi = false)

    /**
     * A null rule becomes an empty map rather than a map with a null value, so that case reaches
     * isBlocked's no-rule path; whitelist mode is off unless asked for.
     */
    private fun blocked(rule: AppFirewallRule?, env: NetShieldEnvironment, whitelist: Boolean = false) =
        NetShieldDefaults.isBlocked("p", rule?.let { mapOf("p" to it) } ?: emptyMap(), whitelist, env)

    @Test
    fun missingRuleFollowsTheMode() {
        // With no rule, blacklist mode lets the app through while whitelist mode blocks it.
        assertFalse(blocked(null, wifiOn))
        assertTrue(blocked(null, wifiOn, whitelist = true))
        // Lockdown only reaches ruled apps.
        assertFalse(blocked(null, wifiOn.copy(lockdownActive = true)))
    }

    @Test
    fun transportRuleBlocksOnlyItsNetworkUnlessRulesAreOff() {
        // Only allow_wifi is turned off, so the same rule blocks on Wi-Fi but not on mobile.
        val noWifi = AppFirewallRule(package_name = "p", allow_wifi = false)
        assertTrue(blocked(noWifi, wifiOn))
        assertFalse(blocked(noWifi, mobile))
        // Turning apply_rules off lifts the Wi-Fi block even though allow_wifi is still false.
        assertFalse(blocked(noWifi.copy(apply_rules = false), wifiOn))
        // A rule with default fields counts as allowed in whitelist mode, unlike the missing rule
        // above.
        assertFalse(blocked(AppFirewallRule(package_name = "p"), mobile, whitelist = true))
    }

    @Test
    fun conditionsScreenRoamingAndLockdown() {
        // This rule passes on Wi-Fi with the screen on and is blocked on Wi-Fi with the screen
        // off, while mobile with the screen off stays open.
        val screen = AppFirewallRule(package_name = "p", allow_wifi_screen_on = true)
        assertFalse(blocked(screen, wifiOn))
        assertTrue(blocked(screen, wifiOn.copy(screenOn = false)))
        assertFalse(blocked(screen, mobile.copy(screenOn = false)))

        // The roaming block applies on mobile; the same roaming flag on Wi-Fi does not block.
        val roam = AppFirewallRule(package_name = "p", block_when_roaming = true)
        assertTrue(blocked(roam, mobile.copy(roaming = true)))
        assertFalse(blocked(roam, wifiOn.copy(roaming = true)))

        val plain = AppFirewallRule(package_name = "p")
        // Under lockdown a plain rule blocks unless allow_lockdown_mode is set.
        assertTrue(blocked(plain, wifiOn.copy(lockdownActive = true)))
        assertFalse(blocked(plain.copy(allow_lockdown_mode = true), wifiOn.copy(lockdownActive = true)))
    }
}
