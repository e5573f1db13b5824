/*
 * Serializable counters for requests, DNS lookups, sessions and errors, each zero when not given.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class Stats(
    val requests: Int = 0,
    val dns_lookups: Int = 0,
    val sessions: Int = 0,
    val errors: Int = 0,
)
