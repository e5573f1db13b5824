/*
 * Private Compose pieces for the network firewall screen: section headers, traffic and metric
 * rows, app icons, chips, empty-state hints and a panel of recorded access events. Each piece
 * draws only the values passed to it and reports user actions only through callbacks. Traffic
 * figures come from a FirewallAppEntry, and access-log rows come from FirewallAccessEvent values.
 * The access log panel is the only piece with its own state, a flag that controls the
 * clear-confirmation dialog.
 */
package com.eldafen.app.ui.netshield

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Android
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.eldafen.app.engine.netshield.FirewallAccessEvent
import com.eldafen.app.engine.netshield.FirewallAppEntry

/** True when POST_NOTIFICATIONS is granted (auto-true on SDK below 33). */
private fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
        context, Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED

/**
 * Accent-colored, bold, letter-spaced label; the top padding separates it from the content above.
 */
@Composable
private fun NetworkSectionHeader(accent: Color, title: String) {
    Text(
        title,
        color = accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = JetBrainsMono,
        letterSpacing = 1.sp,
        modifier = Modifier.padding(top = 6.dp),
    )
}

@Composable
private fun NetworkNeighborRow(accent: Color, summary: String, hidden: Boolean) {
    // The early return emits nothing, so a hidden neighbor takes no space in the parent layout.
    if (hidden) return
    Text(
        "· $summary",
        color = accent,
        fontSize = 11.sp,
        fontFamily = JetBrainsMono,
        modifier = Modifier.padding(start = 10.dp),
    )
}

@Composable
private fun TrafficBytesLine(
    entry: FirewallAppEntry,
    firewallActive: Boolean,
    showLiveRates: Boolean,
    modifier: Modifier = Modifier,
) {
    // This placeholder is used when the firewall is off or the entry has no counted bytes; zero
    // and negative totals are both treated as no traffic. For example, totalBytes = 0 shows "↓ — ↑
    // —  ·  live —" in the tertiary color.
    if (!firewallActive || entry.totalBytes <= 0L) {
        Text(
            "↓ — ↑ —  ·  live —",
            color = TextTertiary,
            fontSize = 10.sp,
            fontFamily = JetBrainsMono,
            maxLines = 1,
            modifier = modifier,
        )
        // The return stops here so the annotated line below is not built.
        return
    }
    // Only the byte values and rates get colored, bold spans; arrows and separators take
    // TextSecondary from the TextStyle given to Text below.
    val annotated: AnnotatedString = buildAnnotatedString {
        append("↓ ")
        withStyle(
            SpanStyle(
                color = TrafficRxCyan.copy(alpha = 0.85f),
                fontWeight = FontWeight.Bold,
            ),
        ) {
            // The received total uses the Rx color at 85% alpha; the sent total below uses the Tx
            // color in the same way.
            append(Formatters.formatUnixBytesShort(entry.totalRxBytes))
        }
        append("  ↑ ")
        withStyle(
            SpanStyle(
                color = TrafficTxViolet.copy(alpha = 0.85f),
                fontWeight = FontWeight.Bold,
            ),
        ) {
            append(Formatters.formatUnixBytesShort(entry.totalTxBytes))
        }
        append("  ·  ")
        // With live rates off, "live —" keeps the same tail as the placeholder line, so the row's
        // shape does not change.
        if (showLiveRates) {
            val rx = Formatters.formatByteRateShort(entry.liveRxBps)
            val tx = Formatters.formatByteRateShort(entry.liveTxBps)
            // Live rates use alpha 0.92, slightly stronger than the 0.85 used for the totals.
            withStyle(
                SpanStyle(
                    color = TrafficRxCyan.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Bold,
                ),
            ) {
                append("↓ $rx")
            }
            append(" ")
            withStyle(
                SpanStyle(
                    color = TrafficTxViolet.copy(alpha = 0.92f),
                    fontWeight = FontWeight.Bold,
                ),
            ) {
                append("↑ $tx")
            }
        } else {
            append("live —")
        }
    }
    // One line with ellipsis truncates long values on narrow rows instead of wrapping them.
    Text(
        text = annotated,
        modifier = modifier,
        style = TextStyle(
            color = TextSecondary,
            fontSize = 10.sp,
            fontFamily = JetBrainsMono,
        ),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/* Icon, label and bold value in one row, all in the given color. */
@Composable
private fun MetricLine(
    icon: ImageVector,
    label: String,
    value: String,
    color: Color,
    iconDesc: String,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Icon(
            icon,
            contentDescription = iconDesc,
            tint = color,
            modifier = Modifier
                .padding(start = 8.dp)
                .height(18.dp),
        )
        // The label gets a trailing colon and a smaller, regular-weight font, so the bold value
        // after it stands out.
        Text(
            "$label:",
            color = color,
            fontSize = 10.sp,
            fontFamily = JetBrainsMono,
            modifier = Modifier.padding(start = 4.dp),
        )
        Text(
            value,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = JetBrainsMono,
            modifier = Modifier.padding(start = 2.dp),
        )
    }
}

@Composable
private fun AppFirewallIcon(entry: FirewallAppEntry, accent: Color) {
    val context = LocalContext.current
    // The icon is loaded once per package name and reloaded only when the package changes; a new
    // entry object for the same package reuses the cached drawable, which is converted to a bitmap
    // at draw time.
    val bitmap = remember(entry.packageName) {
        // A null appInfo, or any Throwable while loading, gives null, which selects the generic
        // icon below.
        try {
            entry.appInfo?.loadIcon(context.packageManager)
        } catch (_: Throwable) {
            null
        }
    }
    // The early return after drawing the app icon keeps the fallback icon from also being drawn.
    bitmap?.let {
        Image(
            bitmap = it.toBitmap().asImageBitmap(),
            contentDescription = entry.appInfo?.loadLabel(context.packageManager)?.toString().orEmpty(),
            modifier = Modifier.size(40.dp).padding(top = 3.dp),
        )
        return
    }
    // The fallback is the same 40dp size but has no top padding and no content description.
    Icon(
        Icons.Outlined.Android,
        contentDescription = null,
        tint = accent,
        modifier = Modifier.size(40.dp),
    )
}

@Composable
private fun TrafficChip(label: String, fg: Color, bg: Color) {
    // Clipping before the background rounds the fill; padding after the background makes the space
    // inside the chip.
    Text(
        label,
        color = fg,
        fontSize = 9.sp,
        fontWeight = FontWeight.Bold,
        fontFamily = JetBrainsMono,
        modifier = Modifier
            .clip(RoundedCornerShape(4.dp))
            .background(bg)
            .padding(horizontal = 5.dp, vertical = 2.dp),
    )
}

@Composable
private fun BroadcastEmptyHint(message: String) {
    // Full width with vertical padding lets a short empty-state message fill the list area.
    Text(
        message,
        color = TextTertiary,
        fontSize = 11.sp,
        fontFamily = JetBrainsMono,
        lineHeight = 15.sp,
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp),
    )
}

/**
 * The panel is capped at 320dp in height and its list at 240dp, which leaves room for the header
 * row inside the cap.
 */
@Composable
private fun AccessLogPanel(
    accent: Color,
    events: List<FirewallAccessEvent>,
    onClose: () -> Unit,
    onClearAll: () -> Unit,
    onShare: () -> Unit,
) {
    // Local to this panel; onClearAll runs only after this flag has raised the dialog and the user
    // confirms.
    var confirmClear by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = 320.dp)
            .background(SurfaceSubtle)
            .padding(horizontal = 8.dp, vertical = 6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Icons.Outlined.Info,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(14.dp),
            )
            // The weight pushes the three buttons to the row's right end.
            Text(
                "recorded events",
                color = accent,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = JetBrainsMono,
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 6.dp),
            )
            // Share is disabled for an empty list, and the tint dims explicitly because a custom
            // tint does not follow the enabled state.
            IconButton(onClick = onShare, enabled = events.isNotEmpty()) {
                Icon(
                    Icons.Outlined.Share,
                    contentDescription = "share",
                    tint = if (events.isNotEmpty()) accent else TextTertiary,
                    modifier = Modifier.size(16.dp),
                )
            }
            // The clear button only raises the confirmation flag and never clears directly.
            IconButton(
                onClick = { confirmClear = true },
                enabled = events.isNotEmpty(),
            ) {
                Icon(
                    Icons.Outlined.Delete,
                    contentDescription = "clear",
                    tint = if (events.isNotEmpty()) ThreatCritical else TextTertiary,
                    modifier = Modifier.size(16.dp),
                )
            }
            // Hide stays enabled even when there are no events.
            IconButton(onClick = onClose) {
                Icon(
                    Icons.Outlined.Close,
                    contentDescription = "hide",
                    tint = TextSecondary,
                    modifier = Modifier.size(16.dp),
                )
            }
        }
        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.heightIn(max = 240.dp),
        ) {
            // Keying by id keeps row identity across inserts and removals; duplicate ids make
            // LazyColumn throw. For example, appLabel "Mail", protocol "TCP", rport 443 and sport
            // 51000 give "Mail → TCP :443 (sport=51000)"; a null sport drops the suffix, and a
            // null reason or rule label is left out of the subtext.
            items(events, key = { it.id }) { e ->
                ListRow(
                    icon = Icons.Outlined.Info,
                    headline = "${e.appLabel} → ${e.protocol} :${e.rport}" +
                        (e.sport?.let { " (sport=$it)" } ?: ""),
                    subtext = e.status +
                        (e.reason?.let { " · $it" } ?: "") +
                        (e.matchedRuleLabel?.let { " · $it" } ?: "") +
                        " · ${Formatters.formatRelativeTime(e.lastSeen)}",
                )
            }
        }
    }
    // Clearing the log asks for confirmation first.
    if (confirmClear) {
        // Back, tapping outside or cancel only resets the flag; only the confirm button resets the
        // flag and then calls onClearAll, so the dialog closes in the same step.
        AlertDialog(
            onDismissRequest = { confirmClear = false },
            confirmButton = {
                TextButton(onClick = {
                    confirmClear = false
                    onClearAll()
                }) {
                    Text("clear")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear = false }) {
                    Text("cancel")
                }
            },
            text = { Text("Clear all recorded events?") },
        )
    }
}
