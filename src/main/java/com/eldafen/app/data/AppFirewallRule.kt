/*
 * Holds one app's network-access switches, keyed by its package name, in a form
 * kotlinx.serialization can encode.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

/**
 * By default both networks are allowed and every other switch starts off.
 */
@Serializable
data class AppFirewallRule(
    val package_name: String,
    val allow_wifi: Boolean = true,
    val allow_mobile: Boolean = true,
    val apply_rules: Boolean = true,
    val allow_wifi_screen_on: Boolean = false,
    val allow_mobile_screen_on: Boolean = false,
    val block_when_roaming: Boolean = false,
    val allow_lockdown_mode: Boolean = false,
)
