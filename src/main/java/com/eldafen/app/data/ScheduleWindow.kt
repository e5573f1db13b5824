/*
 * Serializable record holding a day, start and end, persona and mode.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleWindow(
    val day: String,
    val start: String,
    val end: String,
    val persona: String,
    val mode: String,
)
