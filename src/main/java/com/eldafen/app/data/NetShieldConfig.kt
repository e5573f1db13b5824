/*
 * Serializable firewall settings: global switches, per-app rules in a string-keyed map, and
 * recorded access events.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class NetShieldConfig(
    val enabled: Boolean = false,
    val whitelist_mode: Boolean = false,
    val notify_on_access: Boolean = true,
    val lockdown_mode: Boolean = false,
    val app_rules: Map<String, AppFirewallRule> = emptyMap(),
    val access_log: List<FirewallAccessEvent> = emptyList()
)
