/*
 * Holds one immutable configuration record built from flags, numeric limits, daily counters and
 * nested lists of further records, all serializable with kotlinx.serialization; changes are made
 * by building an altered copy.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so each key is optional when decoding and VoidConfig() alone gives
 * a complete record. With no renaming annotations, the snake_case property names are used
 * unchanged as the serialized keys, and each nested type must itself be serializable.
 */
@Serializable
data class VoidConfig(
    val active_persona: String = "ghost-us",
    val void_mode_minutes: Int = 45,
    val shadow_enabled: Boolean = false,
    val smart_armed: Boolean = false,
    val smart_multiplier: Double = 3.0,
    val schedule: List<ScheduleWindow> = emptyList(),
    val tripwires: List<Tripwire> = emptyList(),
    val active_coverage: String = "",
    val trip_auto_lockdown: Boolean = false,
    val trip_response_default: String = "ask",
    val stats: Stats = Stats(),
    val data_cap_mb_per_day: Int = 50,
    val data_cap_bytes_today: Long = 0,
    val data_cap_day: String = "",
    val use_tor: Boolean = false,
    val monitor_sensitivity: String = "normal",
    val trusted_wifi_ssids: List<String> = emptyList(),
    val trip_events: List<TripEvent> = emptyList(),
    val last_schedule_applied: String = "",
    val net_shield: NetShieldConfig  = NetShieldConfig(),
    val abyss_entries: List<AbyssEntry> = emptyList(),
    val rune_pipe_mode: Boolean = true,

)
