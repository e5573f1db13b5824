/*
 * Renders an intrusion snapshot as a vertical stack of monospace lines, with an optional header.
 * Sections come from IntrusionReportFormatter.snapshotDisplaySections in the order it returns
 * them. Each titled section becomes a card tinted by the accent VoidCategory.forensicSection picks
 * for its title, while untitled sections draw their lines bare in the dim color.
 * SnapshotDetailLine turns each display line into a single Text, styling indented lines as
 * smaller, offset continuations.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.data.IntrusionReportFormatter
import com.eldafen.app.data.IntrusionSnapshot
import com.eldafen.app.data.SnapshotDisplayLine
import com.eldafen.app.data.TripEvent
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.voidCyan
import com.eldafen.app.ui.theme.voidDim

@Composable
fun IntrusionSnapshotDetail(
    snapshot: IntrusionSnapshot,
    event: TripEvent? = null,
    modifier: Modifier = Modifier,
    showHeader: Boolean = true,
) {
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (showHeader) {
            CategorySectionHeader(
                title = "Captured context",
                accent = voidCyan,
                summary = "Full forensic capture — share or copy for IC3, police, or carrier.",
            )
        }
        // The optional event is passed to the formatter along with the snapshot. The accent is
        // looked up before the null check, so it is computed for untitled sections too, but only
        // titled ones use it.
        IntrusionReportFormatter.snapshotDisplaySections(snapshot, event).forEach { section ->
            val accent = VoidCategory.forensicSection(section.title)
            if (section.title != null) {
                CategorySectionCard(
                    title = section.title,
                    accent = accent,
                ) {
                    section.lines.forEach { line ->
                        SnapshotDetailLine(line, accent = accent)
                    }
                }
            } else {
                // Untitled sections get no card and use voidDim regardless of the accent looked up
                // above.
                section.lines.forEach { line ->
                    SnapshotDetailLine(line, accent = voidDim)
                }
            }
        }
    }
}

@Composable
private fun SnapshotDetailLine(line: SnapshotDisplayLine, accent: Color) {
    val text = if (line.indent || line.label.isBlank()) {
        line.value
    } else {
        "${line.label}: ${line.value}"
    }
    Text(
        text = text,
        color = if (line.indent) voidDim else accent.copy(alpha = 0.82f),
        fontSize = if (line.indent) 8.sp else 9.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = if (line.indent) 11.sp else 12.sp,
        modifier = Modifier.padding(start = if (line.indent) 8.dp else 0.dp),
    )
}
