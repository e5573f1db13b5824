/*
 * Immutable snapshot of the monitor that combines network, DNS and VPN readings, scan timing and
 * cooldowns, canary counts and labels, and per-detector and per-canary entries. Its defaults
 * describe a stopped, offline monitor with no scans.
 */
package com.eldafen.app.engine

data class MonitorStatus(
    val running: Boolean = false,
    val lastScanAt: String = "",
    val networkLabel: String = "offline",
    val dnsSummary: String = "—",
    val vpnActive: Boolean = false,
    val networkChanges: Int = 0,
    val watchingCount: Int = 0,
    val trippedCanaryCount: Int = 0,
    val trippedCanaryLabels: List<String> = emptyList(),
    val rearmGraceSec: Int = 0,
    val lastHit: String? = null,
    val pollIntervalSec: Int = 30,
    val cooldownSec: Int = 300,
    val nextScanInSec: Int = 0,
    val globalCooldownSec: Int = 0,
    val locationGranted: Boolean = true,
    val detectors: List<DetectorLine> = emptyList(),
    val disarmedCanaryCount: Int = 0,
    val canaries: List<CanaryMonitorState> = emptyList(),
)
