package com.eldafen.app.ui.netshield

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * This is the raised band behind section headers, drawn under the accent-colored label.
 */
private val ShieldSurfaceRaised = Color(0xFF1A1A1A)

// The mark takes the accent only when mobile is allowed and the firewall is on;
// otherwise it follows the indicator color.
@Composable
private fun MobileIndicator(accent: Color, allowed: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    val color = indicatorColor(allowed, dimmed)
    val tint = if (allowed && !dimmed) accent else color
    // The dimmed cases are checked first so the "firewall off" wording wins over the plain allowed
    // and blocked labels.
    val desc = when {
        allowed && dimmed -> "Mobile allowed (firewall off)"
        !allowed && dimmed -> "Mobile blocked (firewall off)"
        allowed           -> "Mobile allowed"
        else              -> "Mobile blocked"
    }
    Row(
        Modifier
            .size(36.dp, 32.dp)
            .semantics { contentDescription = desc }
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        CellBarsMark(color, Modifier.size(10.dp, 14.dp))
        Spacer(Modifier.width(3.dp))
        VoidCrossMark(allowed, dimmed, tint, 14.dp, false)
    }
}

// ── Pure signal-bars mark for the mobile pill ───────────────
// Four bars of rising height, each a fifth of the width — a clean
// cellular-signal symbol, no grid/field lines inside the pill. Flat fill, no glow.
@Composable
private fun CellBarsMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        val barW = w / 5f
        val gap = barW * 0.35f
        val fracs = floatArrayOf(0.35f, 0.55f, 0.75f, 1.0f)
        fracs.forEachIndexed { i, f ->
            val left = i * (barW + gap)
            // Canvas y grows downward, so every bar starts at h·(1 − f) and runs to the bottom
            // edge. This bottom-aligns the bars and makes them rise left to right. At h = 14, the
            // first bar spans 9.1..14.
            val top = h * (1f - f)
            drawRect(color, Offset(left, top), Size(barW, h - top))
        }
    }
}

@Composable
private fun NetworkSectionHeader(accent: Color, label: String) {
    Text(
        label,
        color = accent, fontFamily = FontFamily.Monospace, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .background(ShieldSurfaceRaised)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}
