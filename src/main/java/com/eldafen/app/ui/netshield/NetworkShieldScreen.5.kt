package com.eldafen.app.ui.netshield

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.FirewallAccessEvent
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.voidPremiumSurfaceBrush
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow

/**
 * Flat fill for rows that get no glow border: not system, not hidden, not active and not expanded.
 */
private val ShieldSurface = Color(0xFF141414)

// Expandable row showing one app's firewall state, traffic, conditions and access log.
@Composable
private fun AppFirewallRow(
    accent: Color,
    entry: FirewallAppEntry,
    expanded: Boolean,
    firewallActive: Boolean,
    showLiveRates: Boolean,
    accessEvents: List<FirewallAccessEvent>,
    onToggleExpand: () -> Unit,
    onToggleWifi: () -> Unit,
    onToggleMobile: () -> Unit,
    onPatchRule: ((AppFirewallRule) -> AppFirewallRule) -> Unit,
    onDeleteRule: () -> Unit,
    onClearAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    onLaunchApp: () -> Unit,
) {
    val rule = entry.rule
    // The order sets precedence: a hidden system app gets yellow, not purple, and an active app
    // that is hidden or system keeps that colour instead of green.
    val rowAccent = when {
        entry.isHidden -> VoidYellow
        entry.isSystem -> VoidPurple
        entry.isActive -> VoidNeonGreen
        else -> accent
    }
    val rowShape = RoundedCornerShape(12.dp)
    // Expanded and active rows share the strongest border; system and hidden rows get a fainter
    // one.
    val borderAlpha = when {
        expanded -> 0.55f
        entry.isActive -> 0.55f
        entry.isSystem || entry.isHidden -> 0.40f
        else -> 0.25f
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .then(
                when {
                    // These are exactly the cases borderAlpha handles above 0.25, so every glowing
                    // row gets 0.55 or 0.40; any other row gets a flat ShieldSurface fill with no
                    // border.
                    entry.isSystem || entry.isHidden || expanded || entry.isActive -> {
                        // The glow border comes before clip, so anything it draws outside rowShape
                        // is not cut off; the clip still bounds the surface brush and the click
                        // ripple.
                        Modifier
                            .voidGlowBorder(
                                color = rowAccent,
                                alpha = borderAlpha,
                                cornerRadius = 12.dp,
                                strokeWidth = 1.1.dp,
                            )
                            .clip(rowShape)
                            .background(
                                brush = voidPremiumSurfaceBrush(rowAccent),
                                shape = rowShape,
                            )
                    }
                    else -> {
                        Modifier
                            .clip(rowShape)
                            .background(ShieldSurface, rowShape)
                    }
                },
            )
            .clickable(onClick = onToggleExpand),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 12.dp, top = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Decorative only, hence no content description; the card's clickable handles the tap.
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = VoidDim,
            )
            // The icon takes the row colour, not the screen accent, so it matches the border.
            AppFirewallIcon(entry, accent = rowAccent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = friendlyAppName(entry),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = when {
                        // This order differs from rowAccent on purpose: a blocked app shows a red
                        // name even when its border is green, yellow or purple, and active wins
                        // over hidden and system here.
                        entry.isBlockedOnCurrentTransport -> VoidRed.copy(alpha = 0.90f)
                        entry.isActive -> VoidNeonGreen
                        entry.isHidden -> VoidYellow.copy(alpha = 0.95f)
                        entry.isSystem -> VoidPurple.copy(alpha = 0.95f)
                        else -> Color.White.copy(alpha = 0.90f)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Only one subtitle shows: blocked wins over live activity, and "Online right now"
                // needs showLiveRates as well as isActive. A user app with neither gets no
                // subtitle line.
                when {
                    entry.isBlockedOnCurrentTransport -> {
                        Text(
                            text = "Blocked on this network",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            color = VoidRed.copy(alpha = 0.85f),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    showLiveRates && entry.isActive -> {
                        Text(
                            text = "Online right now",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            color = VoidNeonGreen.copy(alpha = 0.9f),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    // Reaching else means isSystem or isHidden is true, so the text below is never
                    // empty.
                    !entry.isSystem && !entry.isHidden -> Unit
                    else -> {
                        Text(
                            text = buildString {
                                if (entry.isSystem) append("System app")
                                // The separator appears only when both labels are written, e.g.
                                // "System app · No home-screen icon".
                                if (entry.isSystem && entry.isHidden) append(" · ")
                                if (entry.isHidden) append("No home-screen icon")
                            },
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            color = VoidDim,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
            // Arguments are positional, so their order must match WifiIndicator's parameters. With
            // the firewall off the indicator is dimmed but its click handler is still passed.
            WifiIndicator(
                entry.allowWifi,
                !firewallActive,
                onToggleWifi,
            )
            Spacer(Modifier.width(10.dp))
            // Unlike the Wi-Fi indicator, this one receives the screen accent.
            MobileIndicator(
                accent = accent,
                allowed = entry.allowMobile,
                dimmed = !firewallActive,
                onClick = onToggleMobile,
            )
        }
        // Shown whether the row is expanded or not. The 48.dp start inset matches the expanded
        // section below, so both line up under the app name.
        TrafficBytesLine(
            entry = entry,
            firewallActive = firewallActive,
            showLiveRates = showLiveRates,
            modifier = Modifier.fillMaxWidth().padding(start = 48.dp, end = 12.dp, bottom = 12.dp),
        )
        // Children below are composed only while expanded or while the collapse animation runs.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // Raw identifiers shown without labels: uid, package name and version name.
                Text("${entry.uid}", fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = VoidGlowPurple)
                Text(entry.packageName, fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = VoidDim)
                Text(entry.versionName, fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = VoidDim)
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // System and hidden chips can both appear; USER APP appears only when neither
                    // does, so at least one chip always shows.
                    if (entry.isSystem) {
                        TrafficChip("SYSTEM APP", VoidPurple, VoidBlack)
                    }
                    if (entry.isHidden) {
                        TrafficChip("NO LAUNCHER ICON", VoidYellow, VoidBlack)
                    }
                    if (!entry.isSystem && !entry.isHidden) {
                        TrafficChip("USER APP", VoidNeonGreen, VoidBlack)
                    }
                }
                // The block shows when either total is known; a missing side is rendered as "—"
                // rather than being hidden.
                if (entry.txTotalLabel != null || entry.rxTotalLabel != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "All-time totals (device install / last wipe)",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                        color = VoidDim,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.ArrowUpward,
                            contentDescription = "All-time upload",
                            modifier = Modifier.size(17.dp),
                            tint = VoidCyan,
                        )
                        Text(
                            " Upload  ${entry.txTotalLabel ?: "—"}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = VoidCyan,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        Icon(
                            Icons.Filled.ArrowDownward,
                            contentDescription = "All-time download",
                            modifier = Modifier.size(17.dp),
                            tint = VoidNeonGreen,
                        )
                        Text(
                            " Download  ${entry.rxTotalLabel ?: "—"}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = VoidNeonGreen,
                        )
                    }
                }
                // Live rates need showLiveRates and at least one direction active, and each arrow
                // shows only for its own flag, so a receive-only app shows just the download rate.
                if (showLiveRates && (entry.sending || entry.receiving)) {
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "NOW  ",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = VoidYellow,
                        )
                        if (entry.sending) {
                            Icon(
                                Icons.Filled.ArrowUpward,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = VoidCyan,
                            )
                            Text(
                                " ${entry.txRateLabel}  ",
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = VoidCyan,
                            )
                        }
                        if (entry.receiving) {
                            Icon(
                                Icons.Filled.ArrowDownward,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = VoidNeonGreen,
                            )
                            Text(
                                " ${entry.rxRateLabel}",
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = VoidNeonGreen,
                            )
                        }
                    }
                }
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Both buttons use the screen accent and have no content description.
                    IconButton(onClick = onOpenSettings, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Settings, contentDescription = null, tint = accent)
                    }
                    IconButton(onClick = onLaunchApp, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = accent)
                    }
                }
                // The lambda captures only v and hands onPatchRule a transform, so it patches
                // whatever rule is current when it runs rather than the rule captured at
                // composition; that is why keying remember on onPatchRule alone is enough.
                ConditionCheckbox(
                    label = "Apply rules and conditions",
                    checked = rule.apply_rules,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(apply_rules = v) } }
                    },
                    accent = VoidNeonGreen,
                )
                Text(
                    "Conditions",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = VoidGlowPurple,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
                // Both screen-on conditions share the Person icon; only the label tells Wi-Fi from
                // mobile.
                ConditionCheckbox(
                    label = "Allow Wi‑Fi when screen is on",
                    icon = Icons.Filled.Person,
                    checked = rule.allow_wifi_screen_on,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_wifi_screen_on = v) } }
                    },
                    accent = accent,
                )
                ConditionCheckbox(
                    label = "Allow mobile when screen is on",
                    icon = Icons.Filled.Person,
                    checked = rule.allow_mobile_screen_on,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_mobile_screen_on = v) } }
                    },
                    accent = accent,
                )
                // Shows an "R" prefix instead of an icon and uses yellow to set it apart from the
                // allow conditions.
                ConditionCheckbox(
                    label = "Block when roaming",
                    checked = rule.block_when_roaming,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(block_when_roaming = v) } }
                    },
                    labelPrefix = "R",
                    accent = VoidYellow,
                )
                ConditionCheckbox(
                    label = "Allow in lockdown mode",
                    icon = Icons.Filled.Lock,
                    checked = rule.allow_lockdown_mode,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_lockdown_mode = v) } }
                    },
                    accent = accent,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Delete sits apart on the right, after all conditions, and is the only red
                    // control in the section.
                    IconButton(onClick = onDeleteRule) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete app rule", tint = VoidRed, modifier = Modifier.size(20.dp))
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Access attempts", fontFamily = FontFamily.Monospace, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = VoidGlowPurple)
                    // The clear button appears only when there is something to clear.
                    if (accessEvents.isNotEmpty()) {
                        IconButton(onClick = onClearAccess, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.DeleteSweep, contentDescription = null, tint = VoidDim, modifier = Modifier.size(18.dp))
                        }
                    }
                }
                // Shown instead of the list when no events are logged.
                if (accessEvents.isEmpty()) {
                    Text("No attempts logged", fontSize = 10.sp, color = VoidDim)
                } else {
                    // At most the first 8 events in list order are shown. A blank or
                    // whitespace-only detail falls back to transport. take(19) keeps at most the
                    // first 19 characters of at; shorter values are shown whole.
                    accessEvents.take(8).forEach { ev ->
                        val mark = if (ev.allowed) "✓" else "✗"
                        Text(
                            text = "$mark ${ev.detail.ifBlank { ev.transport }} · ${ev.at.take(19)}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            color = if (ev.allowed) VoidNeonGreen else VoidRed,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}
