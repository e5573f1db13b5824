package com.eldafen.app.data

import kotlinx.serialization.Serializable

/**
 * A tripwire entry; records whether it has been triggered and when.
 */
@Serializable
data class Tripwire(
    val id: String,
    val label: String,
    val description: String = "",
    val preset: Boolean = false,
    val enabled: Boolean = true,
    val created: String = "",
    val triggered: Boolean = false,
    val triggered_at: String? = null,
)
