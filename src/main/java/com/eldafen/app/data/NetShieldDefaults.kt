/*
 * Decides whether a package's traffic is blocked: first the allow flag for the current transport,
 * then the rule's screen, roaming and lockdown conditions. isAllowedOnTransport runs only the
 * transport step, and isBlocked runs every step.
 */
package com.eldafen.app.data

object NetShieldDefaults {
    const val MAX_ACCESS_LOG = 50

    /**
     * Builds a rule from the package name when none is stored; the built rule is not added to the
     * map.
     */
    fun ruleFor(packageName: String, rules: Map<String, AppFirewallRule>): AppFirewallRule =
        rules[packageName] ?: AppFirewallRule(package_name = packageName)

    fun isAllowedOnTransport(
        packageName: String,
        onWifi: Boolean,
        rules: Map<String, AppFirewallRule>,
        whitelistMode: Boolean
    ): Boolean {
        return !baseTransportBlocked(packageName, onWifi, rules, whitelistMode)
    }

    private fun baseTransportBlocked(
        packageName: String,
        onWifi: Boolean,
        rules: Map<String, AppFirewallRule>,
        whitelistMode: Boolean
    ): Boolean {
        val rule = rules[packageName]
        // An unlisted package is denied in whitelist mode and allowed otherwise; a listed one uses
        // allow_wifi or allow_mobile.
        val allowed = if (whitelistMode) {
            rule?.let { if (onWifi) it.allow_wifi else it.allow_mobile } ?: false
        } else {
            rule?.let { if (onWifi) it.allow_wifi else it.allow_mobile } ?: true
        }
        return !allowed
    }

    fun isBlocked(
        packageName: String,
        rules: Map<String, AppFirewallRule>,
        whitelistMode: Boolean,
        env: NetShieldEnvironment
    ): Boolean {
        val rule = rules[packageName]

        // A rule that exists but is switched off never blocks; a missing rule still falls through.
        if (rule != null && !rule.apply_rules) {
            return false
        }

        // Runs before the null check, so whitelist mode still blocks packages with no rule.
        if (baseTransportBlocked(packageName, env.onWifi, rules, whitelistMode)) {
            return true
        }

        if (rule == null) {
            return false
        }

        // For example, Wi-Fi with allow_wifi_screen_on set and the screen off gives blocked.
        if (env.onWifi && rule.allow_wifi_screen_on && !env.screenOn) {
            return true
        }
        if (!env.onWifi && rule.allow_mobile_screen_on && !env.screenOn) {
            return true
        }

        if (!env.onWifi && rule.block_when_roaming && env.roaming) {
            return true
        }

        if (env.lockdownActive && !rule.allow_lockdown_mode) {
            return true
        }

        return false
    }
}
