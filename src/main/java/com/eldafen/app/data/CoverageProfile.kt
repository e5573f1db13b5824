/*
 * Settings for a coverage profile; shadow and smart arming default on.
 */
package com.eldafen.app.data

data class CoverageProfile(
    val id: String,
    val label: String,
    val tagline: String,
    val presetIds: Set<String>,
    val enableShadow: Boolean = true,
    val armSmart: Boolean = true,
)
