/*
 * Snapshot of one canary's monitoring status, cooldown and manual-only flag.
 */
package com.eldafen.app.engine

data class CanaryMonitorState(
    val id: String,
    val label: String,
    val status: String,
    val detail: String = "",
    val cooldownSec: Int = 0,
    val manualOnly: Boolean = false,
)
