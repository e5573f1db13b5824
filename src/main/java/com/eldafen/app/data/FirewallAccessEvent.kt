/*
 * Serializable record of one app's access: package, label, transport, 'at' string, allow flag.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class FirewallAccessEvent(
    val at: String,
    val package_name: String,
    val app_label: String,
    val transport: String,
    val allowed: Boolean,
    val detail: String = "",
)
