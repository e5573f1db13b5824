/*
 * Renders a card showing the tripwire monitor's live state, read from the status flow exposed by
 * TripwireMonitorService and redrawn whenever a new snapshot arrives. The card picks one of three
 * states: not armed, armed but monitor not yet running, or running. Only the running state lists
 * network, DNS, detector and canary details, offers a location-permission request and a reset of
 * tripped canaries through a TripwireManager, and makes the card clickable to call
 * onOpenTripwires. Scan timestamps go through a helper that falls back to the raw text when
 * parsing fails.
 */
package com.eldafen.app.ui.components

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.domain.TripwireManager
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.AppCopy
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Live signal feed; tripwire status from the TripwireMonitorService snapshot. */
@Composable
fun LiveMonitorCard(smartArmed: Boolean, onOpenTripwires: () -> Unit = {}) {
    // collectAsState subscribes to the service's status flow, so each emitted snapshot recomposes
    // this card with fresh values.
    val status by TripwireMonitorService.status.collectAsState()

    // Both conditions are needed: the card counts the monitor as running only when SMART is armed
    // and the snapshot reports running, so a running flag left over after disarming still shows
    // the off state.
    val monitorRunning = smartArmed && status.running
    val accent = if (monitorRunning) VoidNeonGreen else VoidCyan

    // The result callback is empty; the card learns whether permission was granted from
    // status.locationGranted in a later snapshot, not from this callback.
    val locationLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // remember keeps a single TripwireManager across recompositions; it is used only by the reset
    // button below.
    val tripwireRepo = remember { TripwireManager() }

    val shape = RoundedCornerShape(12.dp)
    // Glow strength and border width rise when running (0.7 and 1.25dp versus 0.45 and 1.15dp),
    // and clicks are enabled only while monitorRunning is true.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(
                accent,
                if (monitorRunning) 0.7f else 0.45f,
                12.dp,
                if (monitorRunning) 1.25.dp else 1.15.dp
            )
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape)
            .clickable(enabled = monitorRunning) { onOpenTripwires() }
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            // The accent bar spans 28% of the width while running and 16% otherwise, giving a
            // second visual cue besides colour.
            Box(
                Modifier
                    .fillMaxWidth(if (monitorRunning) 0.28f else 0.16f)
                    .height(2.dp)
                    .background(accent, RoundedCornerShape(2.dp))
            )
            Spacer(Modifier.height(2.dp))
            VoidSubtitle(
                if (monitorRunning) "ArchAngels".uppercase() + " — ACTIVE" else "ArchAngels".uppercase() + " — OFF",
                accent,
                fontSize = 13.sp
            )

            // The checks run in order, so an unarmed state wins over a not-yet-running one and the
            // diagnostics appear only when both hold.
            if (!smartArmed) {
                VoidBody("Arm Full Armor of God above to start watching Wi-Fi, DNS, and network changes.")
            } else if (!monitorRunning) {
                VoidBody("SMART armed — monitor starting… pull down shade for tripwire monitor notification.")
            } else {
                if (!status.locationGranted) {
                    VoidBody("SSID detection limited — grant location for full Wi-Fi tripwires.", VoidYellow)
                    TextButton(
                        onClick = { locationLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION) },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Grant location", style = MaterialTheme.typography.labelSmall) }
                }
                // Monitor diagnostics
                MonitorLine("Network", status.networkLabel, VoidGlowPurple)
                MonitorLine("DNS", status.dnsSummary, VoidGlowPurple)
                if (status.vpnActive) {
                    MonitorLine("VPN", "active — DNS checks relaxed", VoidYellow)
                }
                // For example, watchingCount 3, trippedCanaryCount 1 and pollIntervalSec 30 give
                // AppCopy.archangels(3) followed by " · 1 tripped · scan every 30s"; the tripped
                // part is left out when the count is zero.
                val wardenLine = buildString {
                    append(AppCopy.archangels(status.watchingCount))
                    if (status.trippedCanaryCount > 0) append(" · ${status.trippedCanaryCount} tripped")
                    append(" · scan every ${status.pollIntervalSec}s")
                }
                MonitorLine("Watching", wardenLine, VoidNeonGreen)
                MonitorLine(
                    "Next scan",
                    if (status.nextScanInSec > 0) "in ${status.nextScanInSec}s" else "now",
                    VoidDim
                )
                if (status.globalCooldownSec > 0) {
                    MonitorLine("Hit cooldown", "${status.globalCooldownSec}s until re-alert", VoidYellow)
                }
                MonitorLine("Network events", "${status.networkChanges} since armed", VoidDim)
                // A blank timestamp is skipped, since formatting it would fail to parse and fall
                // back to an empty string.
                if (status.lastScanAt.isNotBlank()) {
                    MonitorLine("Last scan", formatScanTime(status.lastScanAt), VoidDim)
                }

                if (status.detectors.isNotEmpty()) {
                    VoidBody("Detectors (watching)", VoidGlowPurple)
                    for (d in status.detectors) {
                        // States are matched as exact lowercase strings; any state not listed
                        // here, including a different case, is drawn dim.
                        val c = when (d.state) {
                            "alert", "triggered" -> VoidRed
                            "clear" -> VoidNeonGreen
                            "manual" -> VoidNeonGreen
                            "limited" -> VoidYellow
                            "watching" -> VoidYellow
                            else -> VoidDim
                        }
                        // The separator is added only when detail has text, so an empty detail
                        // gives "· label: state" with no trailing dash.
                        val detail = if (d.detail.isNotBlank()) " — ${d.detail}" else ""
                        VoidBody("· ${d.label}: ${d.state}$detail", c)
                    }
                }
                if (status.rearmGraceSec > 0) {
                    VoidBody(
                        "Re-arm settling — ${status.rearmGraceSec}s before live trips can fire (baseline reset)",
                        VoidYellow
                    )
                }
                if (status.trippedCanaryCount > 0) {
                    // The names are joined with commas and shown next to the count; the button
                    // then clears every tripped canary through the remembered TripwireManager.
                    val names = status.trippedCanaryLabels.joinToString(", ")
                    VoidBody("${status.trippedCanaryCount} tripped: $names", VoidYellow)
                    TextButton(
                        onClick = { tripwireRepo.resetTriggered() },
                        modifier = Modifier.fillMaxWidth()
                    ) { Text("Reset all tripped canaries", style = MaterialTheme.typography.labelSmall) }
                }
                // This warning appears only when nothing is watching and nothing is tripped, so
                // tripped canaries alone suppress it.
                if (status.watchingCount == 0 && status.trippedCanaryCount == 0) {
                    VoidBody(
                        "No ArchAngels watching — enable toggles in War Room.",
                        VoidYellow
                    )
                }
                if (status.disarmedCanaryCount > 0) {
                    VoidBody(
                        "${status.disarmedCanaryCount} preset ArchAngels disarmed — not watching",
                        fontSize = 9.sp
                    )
                }
                // lastHit is nullable; the line is drawn only when a hit has been recorded.
                status.lastHit?.let {
                    VoidBody("Last hit: $it", VoidRed)
                }

                if (monitorRunning) {
                    AccentActionLine("Tap for War Room · Intrusion log →")
                }
            }
        }
    }
}

@Composable
private fun MonitorLine(label: String, value: String, color: Color) {
    // Every diagnostic row uses the same "label: value" layout in a single body line.
    VoidBody("$label: $value", color)
}

/**
 * Parses an ISO-8601 instant and formats it as local wall-clock time, such as 14:05:09 in the
 * device's zone; if parsing throws, the first 19 characters of the input are returned unchanged.
 */
private fun formatScanTime(iso: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso.take(19) }
