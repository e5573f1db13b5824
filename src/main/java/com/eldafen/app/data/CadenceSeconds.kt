/*
 * Holds a serializable range of seconds, which defaults to 60 through 180.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class CadenceSeconds(
    val min: Int = 60,
    val max: Int = 180,
)
