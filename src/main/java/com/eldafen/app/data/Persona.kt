/*
 * Describes a persona as a serializable record; any JSON field besides id and label that is
 * missing takes the default shown.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Persona(
    val id: String,
    val label: String,
    val timezone: String = "UTC",
    val locale: String = "en-US",
    val dns: String = "1.1.1.1",
    val user_agent: String = "EldaFen/0.1",
    val chaff_sites: List<String> = emptyList(),
    val cadence_seconds: CadenceSeconds = CadenceSeconds(),
)
