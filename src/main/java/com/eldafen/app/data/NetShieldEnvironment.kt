/*
 * Snapshot of device state that isBlocked checks rules against.
 */
package com.eldafen.app.data

data class NetShieldEnvironment(
    val onWifi: Boolean,
    val screenOn: Boolean,
    val roaming: Boolean,
    val lockdownActive: Boolean
)
