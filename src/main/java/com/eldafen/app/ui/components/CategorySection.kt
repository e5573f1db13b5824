/*
 * Provides the shared card and header pieces for the Compose screens. CategorySectionHeader draws
 * an accent bar beside a title and an optional grey line. CategorySectionCard wraps that header
 * and the caller's content in the glow border from voidGlowBorder and the gradient from
 * voidPremiumSurfaceBrush. GlowingExpandableCard lays out its own clickable header row and keeps
 * no state of its own: the caller owns expanded and must flip it in onToggle. PremiumActionTile
 * switches between a filled look and an outlined look from selected.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple

/**
 * Section title with an accent bar and an optional grey line under it; the line answers to
 * [subtitle], [summary] or [hint].
 */
@Composable
fun CategorySectionHeader(
    title: String,
    accent: Color,
    modifier: Modifier = Modifier,
    subtitle: String? = null,
    summary: String? = null,
    hint: String? = null,
) {
    Row(modifier = modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.Top) {
        // The accent bar is 3dp wide and 14dp tall, nudged 3dp down because the row aligns its
        // children to the top.
        Box(Modifier.padding(top = 3.dp).width(3.dp).height(14.dp).background(accent, RoundedCornerShape(2.dp)))
        Column(Modifier.padding(start = 8.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            VoidTitle(title, accent)
            // The first non-null value wins: with subtitle null, summary "x" and hint "y", the
            // line reads "x". An empty string is still non-null, so it hides the later slots. When
            // all three are null, only the title shows.
            val line = subtitle ?: summary ?: hint
            if (line != null) VoidBody(line, color = VoidDim)
        }
    }
}

/**
 * Card for one settings or report section: header, then [content]. The grey line under the
 * title answers to [caption] or [subtitle].
 */
@Composable
fun CategorySectionCard(
    title: String,
    accent: Color,
    modifier: Modifier = Modifier,
    caption: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One 14dp radius feeds the glow, the clip and the background so their corners match. The glow
    // comes before clip in the chain, so the outer half of its halo is not cut off, while the
    // gradient stays inside the rounded edge.
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 12.dp)
            .voidGlowBorder(accent, alpha = 0.45f, cornerRadius = 14.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape)
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The header gets only its subtitle slot, filled from caption first and then subtitle, so
        // summary and hint are never used here.
        CategorySectionHeader(title = title, accent = accent, subtitle = caption ?: subtitle)
        // The content runs inside this Column, so spacedBy(8.dp) also separates the header from
        // each child the content emits.
        content()
    }
}

/**
 * Card whose header toggles [content] open and shut; the grey line answers to [description]
 * or [subtitle].
 */
@Composable
fun GlowingExpandableCard(
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    modifier: Modifier = Modifier,
    accent: Color = VoidGlowPurple,
    description: String? = null,
    subtitle: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The border brightens while the card is open, at alpha 0.6 against 0.35 when shut.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp)
            .voidGlowBorder(accent, alpha = if (expanded) 0.6f else 0.35f, cornerRadius = 12.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape),
    ) {
        // Only this header row is clickable, so taps inside the open content never toggle the
        // card. The padding comes after clickable, so the tap area covers the full padded row.
        Row(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text all the width that is left, which keeps the arrow pinned
            // to the right edge.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                VoidTitle(title, accent)
                val line = description ?: subtitle
                if (line != null) VoidBody(line, color = VoidDim)
            }
            // The arrow points up while open and down while shut.
            VoidTitle(if (expanded) "▲" else "▼", accent)
        }
        // When the card is shut, content is not composed at all, so anything it remembers with
        // plain remember is dropped and starts fresh on reopen.
        if (expanded) {
            // Only start, end and bottom padding are set, because the header row above already
            // supplies 14dp on every side.
            Column(
                modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                content = content,
            )
        }
    }
}

/**
 * Tappable option tile: filled with the accent at 18 % when [selected], outlined otherwise.
 */
@Composable
fun PremiumActionTile(
    label: String,
    subtitle: String,
    accent: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
) {
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .then(
                if (selected) {
                    // The selected tile gets an 18% accent fill and a 1.5dp glow at 0.8. Because
                    // clip comes earlier in the chain, the outer half of that halo is clipped.
                    Modifier.background(accent.copy(alpha = 0.18f), shape).voidGlowBorder(accent, 0.8f, 12.dp, 1.5.dp)
                } else {
                    // The unselected tile gets a plain 1dp outline at 45% alpha, with no halo and
                    // no fill.
                    Modifier.border(BorderStroke(1.dp, accent.copy(alpha = 0.45f)), shape)
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        // Selection prepends a check mark, so the title grows by two characters.
        VoidTitle(if (selected) "✓ $label" else label, accent)
        // The subtitle is tinted with the accent at 85% when selected and stays grey otherwise.
        VoidBody(subtitle, color = if (selected) accent.copy(alpha = 0.85f) else VoidDim)
    }
}
