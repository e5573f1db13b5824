/*
 * Builds a collapsible glossary card that explains four network status terms. LegendCard keeps an
 * expanded flag, hands it to GlowingExpandableCard and flips it through onToggle. Each term is
 * drawn by LegendLine as one coloured body line.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.theme.voidAmber
import com.eldafen.app.ui.theme.voidCyan
import com.eldafen.app.ui.theme.voidOrange
import com.eldafen.app.ui.theme.voidRed

/**
 * Expandable legend that explains the network status terms in plain words.
 * The expanded state survives configuration changes.
 */
@Composable
fun LegendCard(
    modifier: Modifier = Modifier,
    startCollapsed: Boolean = true,
) {
    // The flag starts as the inverse of startCollapsed, so the default of true begins collapsed.
    // rememberSaveable brings back the last toggled value after recreation instead of reading the
    // parameter again.
    var expanded by rememberSaveable { mutableStateOf(!startCollapsed) }

    // The title swaps with expanded, so the same header reads as the hide action once the card is
    // open.
    GlowingExpandableCard(
        title = if (expanded) "Hide Void Codex" else "Void Codex",
        description = "Plain meanings for the words you see when the network turns hostile.",
        expanded = expanded,
        onToggle = { expanded = !expanded },
        modifier = modifier,
        accent = voidCyan,
    ) {
        // Lines run in order from healthiest to lost contact, each tinted cyan, amber, orange or
        // red.
        LegendLine("Sync Stable", "The tunnel is strong and the group is navigating from one live truth.", voidCyan)
        LegendLine("Signal Thinning", "Packet loss or latency is stretching the heartbeat. Messaging may strain next.", voidAmber)
        LegendLine("Signal Frayed", "Map sync may wobble. Leads are still allowed, but competition is nearby.", voidOrange)
        LegendLine("Contact Lost", "Your node cannot currently reach the mesh. Local awareness remains.", voidRed)
    }
}

@Composable
private fun LegendLine(
    term: String,
    meaning: String,
    color: Color,
) {
    // Term and meaning are joined with an em dash into one string, so they share a single colour
    // and wrap as one paragraph.
    VoidBody(
        text = "$term — $meaning",
        color = color,
        modifier = Modifier.padding(vertical = 2.dp),
    )
}
