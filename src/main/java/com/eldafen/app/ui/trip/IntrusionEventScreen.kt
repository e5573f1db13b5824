/*
 * Renders a scrollable full-screen report for one trip event and picks one of three modes from two
 * inputs: the reviewOnly flag, and whether the canary text matches a Seraphim keyword. A live
 * probe gets a red header and four response cards. Tapping a card calls the matching callback.
 * Review and Seraphim modes instead print the canary, time, source badge, response and detail
 * text. When the event carries a snapshot, IntrusionSnapshotDetail shows its network detail, and
 * share and copy buttons pass the event to IntrusionReportActions. Small private helpers turn raw
 * source codes, response codes and ISO timestamps into display text.
 */
package com.eldafen.app.ui.trip

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.data.TripEvent
import com.eldafen.app.ui.components.IntrusionReportActions
import com.eldafen.app.ui.components.IntrusionSnapshotDetail
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.voidPremiumSurfaceBrush
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidRed

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Full-screen forensic view for a single intrusion event.
 *
 * Seraphim-side entries show as "Seraphim action" with full detail and no
 * defensive response choices.
 */
@Composable
fun IntrusionEventScreen(
    event: TripEvent?,
    canaryLabel: String? = null,
    reviewOnly: Boolean = false,
    onDeployAndCut: () -> Unit,
    onDeployDecoys: () -> Unit,
    onFullPanic: () -> Unit,
    onFalseAlarm: () -> Unit = {},
    onClose: (() -> Unit)? = null,
) {
    // The context is read here during composition because the share and copy lambdas run later,
    // from a click handler, where LocalContext cannot be read.
    val context = LocalContext.current
    // The event's own canary takes priority. Otherwise the label is cut before " (live:" and
    // trimmed, so "Door sensor (live: 3)" becomes "Door sensor". With neither present the canary
    // is an empty string.
    val canary = event?.canary
        ?: canaryLabel?.substringBefore(" (live:")?.trim()
        ?: ""

    // An empty canary never counts as Seraphim. So with no event and no label, the screen is a
    // live probe unless reviewOnly is set.
    val seraphimAction = isSeraphimCanary(canary)
    val liveProbe = !reviewOnly && !seraphimAction
    // Every branch after the first yields VoidCyan, so the accent is VoidRed only for a live probe
    // and cyan in every other case.
    val accent = when {
        liveProbe -> VoidRed
        seraphimAction -> VoidCyan
        event?.source != "simulated" && event?.source != "test" -> VoidCyan
        else -> VoidCyan
    }
    // This differs from liveProbe only in also requiring an event. A live probe with a null event
    // shows the red header but no response cards.
    val showResponse = !reviewOnly && event != null && !seraphimAction
    // remember has no key, so the starting value is fixed at first composition. Seraphim entries
    // start collapsed and all others start expanded. Only the Seraphim summary card toggles it.
    var networkExpanded by remember { mutableStateOf(!seraphimAction) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // The same back button is drawn again at the bottom, so a long report can be closed from
        // either end.
        if (onClose != null) {
            ForensicBackButton(
                label = if (reviewOnly) "← Back to log" else "← Back / close",
                onClick = onClose,
            )
        }

        // Header — premium intrusion card
        val headerShape = RoundedCornerShape(12.dp)
        // The glow is stronger for a live probe (0.75 against 0.55). The clip and the background
        // share headerShape, so the surface brush and the contents stay inside the rounded
        // corners.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .voidGlowBorder(accent, if (liveProbe) 0.75f else 0.55f, 12.dp, 1.25.dp)
                .clip(headerShape)
                .background(voidPremiumSurfaceBrush(accent), headerShape)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // A short accent bar, 35 percent of the card width and 2 dp tall, tops the header.
                Box(
                    Modifier
                        .fillMaxWidth(0.35f)
                        .height(2.dp)
                        .background(accent, RoundedCornerShape(2.dp)),
                )
                // liveProbe is tested first. An event that is not Seraphim but is shown with
                // reviewOnly falls through to "Intrusion log".
                val title = when {
                    liveProbe -> "Probe detected"
                    seraphimAction -> "Seraphim action"
                    else -> "Intrusion log"
                }
                // The title is red only for a live probe. Otherwise it uses neon green even though
                // the accent is cyan.
                Text(
                    title,
                    color = if (liveProbe) VoidRed else VoidNeonGreen,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 0.4.sp,
                )
                if (liveProbe) {
                    // A blank canary falls back to the generic "ArchAngel tripped" subtitle.
                    val subtitle = if (canary.isNotBlank()) "ArchAngel — $canary" else "ArchAngel tripped"
                    Text(
                        subtitle,
                        color = accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        "Choose what to do. False alarm is safe — re-arms without cutting the network.",
                        color = VoidDim.copy(alpha = 0.95f),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace,
                        lineHeight = 15.sp,
                    )
                }
            }
        }

        // This is the same test as liveProbe. The else branch therefore covers both the reviewOnly
        // log view and Seraphim entries, and only the else branch prints event fields as text.
        if (!reviewOnly && !seraphimAction) {
            if (showResponse) {
                IntrusionResponseChoices(
                    onDeployAndCut = onDeployAndCut,
                    onDeployDecoys = onDeployDecoys,
                    onFullPanic = onFullPanic,
                    onFalseAlarm = onFalseAlarm,
                )
                Text(
                    "Full report below — also saved in your intrusion log.",
                    color = VoidDim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp,
                )
            }
        } else {
            // Demon log / Seraphim review — no defensive response buttons.
            if (event != null) {
                // This prints event.canary directly, not the derived canary, so the label fallback
                // never shows here. The whole block is skipped when event is null.
                Text(
                    event.canary,
                    color = accent,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
                // The time and source share one line, for example a formatted timestamp followed
                // by "· DRILL" for a test event.
                Text(
                    "${formatEventTime(event.at)} · ${sourceBadge(event.source)}",
                    color = VoidDim,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
                // The response line is omitted entirely when the event has no recorded response.
                event.response?.let { resp ->
                    Text(
                        "Response: ${responseLabel(resp)}",
                        color = VoidDim,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                val detail = event.detail
                // The detail card appears only for non-blank detail text. Seraphim entries get
                // larger, semibold text under the heading "What happened".
                if (detail.isNotBlank()) {
                    val detailShape = RoundedCornerShape(12.dp)
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .voidGlowBorder(accent, 0.4f, 12.dp)
                            .clip(detailShape)
                            .background(voidPremiumSurfaceBrush(accent), detailShape)
                            .padding(14.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            if (seraphimAction) "What happened" else "Details",
                            color = VoidCyan,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        )
                        Text(
                            detail,
                            color = VoidNeonGreen.copy(alpha = 0.95f),
                            fontSize = if (seraphimAction) 14.sp else 12.sp,
                            fontWeight = if (seraphimAction) FontWeight.SemiBold else FontWeight.Normal,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = if (seraphimAction) 20.sp else 16.sp,
                        )
                    }
                }
            }
        }

        // This notice shows in every mode whenever the snapshot flags pending enrichment, and it
        // sits above the snapshot detail.
        if (event?.snapshot?.enrichment_pending == true) {
            Text(
                "Updating public IP & geo…",
                color = VoidPurple.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        val snapshot = event?.snapshot
        if (snapshot != null) {
            // Seraphim entries wrap the snapshot in a tappable summary card whose whole surface
            // toggles networkExpanded. Other modes always show the full snapshot detail.
            if (seraphimAction) {
                val summaryShape = RoundedCornerShape(12.dp)
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .voidGlowBorder(VoidCyan, 0.4f, 12.dp)
                        .clip(summaryShape)
                        .background(voidPremiumSurfaceBrush(VoidCyan), summaryShape)
                        .clickable { networkExpanded = !networkExpanded }
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Only the arrow changes with the state: ▾ when expanded, ▸ when collapsed.
                    // The rest of the caption stays the same.
                    Text(
                        if (networkExpanded) {
                            "▾ What the network looked like when this happened. Tap to expand details."
                        } else {
                            "▸ What the network looked like when this happened. Tap to expand details."
                        },
                        color = VoidCyan,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    if (networkExpanded) {
                        // showHeader is false because the card's own caption already serves as the
                        // heading.
                        IntrusionSnapshotDetail(snapshot, event = event, showHeader = false)
                    }
                }
            } else {
                IntrusionSnapshotDetail(snapshot = snapshot, event = event)
            }
        }

        // Share and copy appear only with a snapshot, and a non-null snapshot implies the event is
        // also non-null.
        if (snapshot != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = { IntrusionReportActions.share(context, event) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Share report", fontFamily = FontFamily.Monospace)
                }
                OutlinedButton(
                    onClick = { IntrusionReportActions.copy(context, event) },
                    modifier = Modifier.weight(1f),
                ) {
                    Text("Copy", fontFamily = FontFamily.Monospace)
                }
            }
        } else {
            // Without a snapshot, a Seraphim entry says the network scene is optional. Every other
            // mode tells the user the snapshot may still be collecting.
            Text(
                if (seraphimAction) {
                    "Action logged. Network scene optional — expand if needed."
                } else {
                    "Forensic snapshot still collecting or unavailable. Check the Demon Intrusion Log in a moment."
                },
                color = VoidDim,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )
        }

        if (onClose != null) {
            ForensicBackButton(
                label = if (reviewOnly) "← Back to log" else "← Back / close",
                onClick = onClose,
            )
        }
    }
}

/** True when the canary names a Seraphim-side action rather than an intrusion probe. */
private fun isSeraphimCanary(canary: String?): Boolean {
    // Null and blank canaries are never Seraphim, which keeps an unknown event on the probe path.
    if (canary.isNullOrBlank()) return false
    // Lowercasing makes the match case-insensitive. Each keyword may appear anywhere in the text,
    // so "Install Watch armed" matches.
    val c = canary.lowercase()
    return c.contains("seraphim") ||
        c.contains("lake of fire") ||
        c.contains("abyss") ||
        c.contains("dust sweep") ||
        c.contains("michael") ||
        c.contains("install watch")
}

/**
 * Builds a full-width cyan card that acts as the back button; the whole surface is clickable and
 * calls onClick.
 */
@Composable
private fun ForensicBackButton(label: String, onClick: () -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(VoidCyan, 0.6f, 12.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(VoidCyan), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = VoidNeonGreen,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * Builds one response option. A single accent colours the border glow, the surface brush and the
 * title, and the entire card is the click target.
 */
@Composable
private fun ResponseChoiceCard(
    title: String,
    detail: String,
    accent: Color,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(accent, 0.55f, 12.dp, 1.15.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                title,
                color = accent,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.3.sp,
            )
            Text(
                detail,
                color = VoidDim.copy(alpha = 0.95f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )
        }
    }
}

@Composable
private fun IntrusionResponseChoices(
    onDeployAndCut: () -> Unit,
    onDeployDecoys: () -> Unit,
    onFullPanic: () -> Unit,
    onFalseAlarm: () -> Unit,
) {
    // The cards are ordered from least to most drastic: false alarm first in green, then two decoy
    // options, with full panic last in red.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            "What do you want to do?",
            color = VoidCyan,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            letterSpacing = 0.6.sp,
        )
        ResponseChoiceCard(
            "False alarm — ignore",
            "Test or fluke — re-arm ArchAngel, no decoys, no cut",
            VoidNeonGreen,
            onFalseAlarm,
        )
        ResponseChoiceCard(
            "Decoys + cut entry",
            "Flood decoys and disconnect Wi‑Fi / open data panel",
            VoidCyan,
            onDeployAndCut,
        )
        ResponseChoiceCard(
            "Deploy decoys only",
            "Flood fake traffic — stay online",
            VoidNeonGreen,
            onDeployDecoys,
        )
        ResponseChoiceCard(
            "Full panic",
            "Stop traffic, close windows, cut Wi‑Fi and data",
            VoidRed,
            onFullPanic,
        )
    }
}

/**
 * A null or unrecognised source is shown as "LIVE PROBE". Only "test" and "simulated" get other
 * badges.
 */
private fun sourceBadge(source: String?): String = when (source) {
    "test" -> "DRILL"
    "simulated" -> "SIMULATED PROBE"
    else -> "LIVE PROBE"
}

/**
 * Unrecognised response codes are shown as the raw code, so a new code still appears rather than a
 * blank line.
 */
private fun responseLabel(response: String): String = when (response) {
    "deploy_and_cut" -> "decoys + cut entry"
    "deploy_decoys" -> "deploy decoys"
    "full_panic" -> "full panic"
    "false_alarm" -> "false alarm / ignore"
    "ask" -> "prompted"
    else -> response
}

/**
 * A parseable ISO instant is shown as an abbreviated month, the day, and 24-hour time in the
 * device's default zone. If Instant.parse or formatting throws, runCatching falls back to the
 * first 16 characters of the raw string.
 */
private fun formatEventTime(iso: String): String {
    return runCatching {
        DateTimeFormatter.ofPattern("MMM d · HH:mm:ss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(iso))
    }.getOrElse { iso.take(16) }
}
