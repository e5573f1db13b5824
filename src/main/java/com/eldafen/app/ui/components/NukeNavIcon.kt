package com.eldafen.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * Glyph for the War Room tab: a three-blade nuclear trefoil drawn in [tint].
 *
 * Geometry: three blades (curved wedges) rotated evenly about a centre hub,
 * plus a thin outer ring.
 */
@Composable
fun NukeNavIcon(
    tint: Color,
    contentDescription: String = "War Room",
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(
        modifier = modifier.semantics { this.contentDescription = contentDescription },
    ) {
        val cx = size.width / 2f
        val cy = size.height / 2f
        // The 0.46 factor leaves a margin for the ring stroke: on a 24-unit canvas r = 11.04, the
        // ring sits at 10.82 and its stroke is 0.66 wide, so it stays inside the 12-unit
        // half-width.
        val r = min(size.width, size.height) * 0.46f
        val hub = r * 0.16f
        // The hub (0.16r) is smaller than the blade inner edge (0.28r), leaving an empty band
        // around the hub.
        val inner = r * 0.28f

        // One blade from (cx, cy): a curved wedge from the inner circle to the outer
        // circle, sweeping ±30° — with the three 120° rotations that leaves 60° gaps.
        val spread = 30.0
        // 12 segments over the 60° sweep gives 5° per step, enough for the polyline to read as an
        // arc.
        val steps = 12

        for (i in 0 until 3) {
            // Each blade is built centred on the +x axis; the -90° offset points the first blade
            // straight up, and the others follow at 120° steps.
            rotate(degrees = -90f + 120f * i, pivot = Offset(cx, cy)) {
                val blade = Path()
                // Start on the inner edge, then trace the outer arc from one tip to the other.
                blade.moveTo(
                    cx + inner * cos(Math.toRadians(-spread)).toFloat(),
                    cy + inner * sin(Math.toRadians(-spread)).toFloat(),
                )
                // The range is inclusive, so the path lands exactly on both ±spread tips; the
                // reverse loop below ends where moveTo started.
                for (s in 0..steps) {
                    val a = Math.toRadians(-spread + (2.0 * spread) * s / steps)
                    blade.lineTo(cx + r * cos(a).toFloat(), cy + r * sin(a).toFloat())
                }
                // Inner arc back along the hub side.
                for (s in steps downTo 0) {
                    val a = Math.toRadians(-spread + (2.0 * spread) * s / steps)
                    blade.lineTo(cx + inner * cos(a).toFloat(), cy + inner * sin(a).toFloat())
                }
                blade.close()
                drawPath(blade, tint)
            }
        }

        // Centre hub.
        drawCircle(color = tint, radius = hub, center = Offset(cx, cy))
        // Thin outer ring.
        drawCircle(
            color = tint,
            radius = r * 0.98f,
            center = Offset(cx, cy),
            style = Stroke(width = (r * 0.06f).coerceAtLeast(1.2f)),
        )
    }
}
