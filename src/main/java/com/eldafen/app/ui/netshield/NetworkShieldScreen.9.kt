package com.eldafen.app.ui.netshield

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed

// Traffic byte readout for one app: picks a status line or upload/download rows.
@Composable
private fun TrafficBytesLine(
    entry: FirewallAppEntry,
    firewallActive: Boolean,
    showLiveRates: Boolean,
    modifier: Modifier = Modifier,
) {
    val mono = FontFamily.Monospace
    val blocked = entry.isBlockedOnCurrentTransport()

    // Order matters: the blocked checks come before the rate and total branches, so a blocked app
    // never shows traffic numbers. The blocked-and-active case must come before plain blocked, or
    // it would fall into "Blocked on this network".
    when {
        blocked && entry.isActive -> {
            // The wording depends on firewallActive: a blocked rule is only enforced while the
            // shield is on, so otherwise it reads as saved.
            Text(
                text = if (firewallActive) {
                    "Still trying — Void Shield is blocking it"
                } else {
                    "Rule saved — turn Void Shield ON to enforce"
                },
                fontFamily = mono,
                fontSize = 11.sp,
                color = VoidRed.copy(alpha = 0.9f),
                maxLines = 2,
                modifier = modifier,
            )
        }
        blocked -> {
            Text(
                text = "Blocked on this network",
                fontFamily = mono,
                fontSize = 11.sp,
                color = VoidRed.copy(alpha = 0.85f),
                maxLines = 1,
                modifier = modifier,
            )
        }
        // Live rates are considered only for apps not blocked on the current transport.
        showLiveRates -> {
            // With neither direction flagged, a placeholder line is shown instead of an empty
            // Column.
            if (!entry.sending && !entry.receiving) {
                Text(
                    text = "Checking speed…",
                    fontFamily = mono,
                    fontSize = 11.sp,
                    color = VoidDim,
                    maxLines = 1,
                    modifier = modifier,
                )
            } else {
                Column(
                    modifier = modifier,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Each direction row shows only when its flag is set; a flagged direction with
                    // no rate label reads "0 Mbps".
                    if (entry.sending) {
                        MetricLine(
                            icon = Icons.Default.ArrowUpward,
                            label = "Upload",
                            value = entry.txRateLabel ?: "0 Mbps",
                            color = VoidCyan,
                            iconDesc = "Upload speed right now",
                        )
                    }
                    if (entry.receiving) {
                        MetricLine(
                            icon = Icons.Default.ArrowDownward,
                            label = "Download",
                            value = entry.rxRateLabel ?: "0 Mbps",
                            color = VoidNeonGreen,
                            iconDesc = "Download speed right now",
                        )
                    }
                }
            }
        }
        else -> {
            // The placeholder appears only when both totals are null. If just one exists, both
            // rows still render and the missing one shows "—".
            if (entry.txTotalLabel == null && entry.rxTotalLabel == null) {
                Text(
                    text = "No data yet",
                    fontFamily = mono,
                    fontSize = 11.sp,
                    color = VoidDim,
                    maxLines = 1,
                    modifier = modifier,
                )
            } else {
                Column(
                    modifier = modifier,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    MetricLine(
                        icon = Icons.Default.ArrowUpward,
                        label = "Uploaded",
                        value = entry.txTotalLabel ?: "—",
                        color = VoidCyan,
                        iconDesc = "All-time upload",
                    )
                    MetricLine(
                        icon = Icons.Default.ArrowDownward,
                        label = "Downloaded",
                        value = entry.rxTotalLabel ?: "—",
                        color = VoidNeonGreen,
                        iconDesc = "All-time download",
                    )
                }
            }
        }
    }
}
