/*
 * Immutable record of one app package with its label, version, installer, risk score and level,
 * reasons, system and self flags, and seal flags; osWatchOnly defaults to false.
 */
package com.eldafen.app.data

data class SeraphimFinding(
    val packageName: String,
    val label: String,
    val versionName: String,
    val riskScore: Int,
    val risk: SeraphimRisk,
    val reasons: List<String>,
    val isSystem: Boolean,
    val isSelf: Boolean,
    val osWatchOnly: Boolean = false,
    val installer: String,
    val sealed: Boolean,
    val sealable: Boolean,
)
