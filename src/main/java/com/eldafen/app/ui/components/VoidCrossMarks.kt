package com.eldafen.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.theme.VoidDim

/**
 * Latin cross: the cross beam sits at a third of the height. [width] is the stroke as a fraction
 * of the smaller side; with [glow] a faint wider stroke goes under it.
 */
private fun DrawScope.drawLatinCross(color: Color, width: Float, glow: Boolean) {
    val s = size.minDimension
    val cx = size.width / 2f
    val top = (size.height - s) / 2f + s * 0.08f
    val bottom = top + s * 0.84f
    val beamY = top + s * 0.28f
    val half = s * 0.3f
    val strokes = if (glow) listOf(color.copy(alpha = color.alpha * 0.3f) to 2.6f, color to 1f) else listOf(color to 1f)
    for ((c, k) in strokes) {
        drawLine(c, Offset(cx, top), Offset(cx, bottom), s * width * k, StrokeCap.Round)
        drawLine(c, Offset(cx - half, beamY), Offset(cx + half, beamY), s * width * k, StrokeCap.Round)
    }
}

/** Void Shield header mark: a glowing cross in [accent] while [enabled], a grey one when off. */
@Composable
fun VoidCrossHeaderIcon(enabled: Boolean, accent: Color, modifier: Modifier = Modifier) {
    val desc = if (enabled) "Void Shield on" else "Void Shield off"
    Canvas(modifier.semantics { contentDescription = desc }) {
        drawLatinCross(if (enabled) accent else VoidDim, 0.12f, enabled)
    }
}

/**
 * Allow/block mark for a firewall toggle: an upright cross when [allowed], turned to an X when
 * blocked; [dimmed] fades it while the firewall is off.
 */
@Composable
fun VoidCrossMark(
    allowed: Boolean,
    dimmed: Boolean,
    color: Color,
    size: Dp = 16.dp,
    glow: Boolean = false,
    modifier: Modifier = Modifier,
) {
    Canvas(modifier.size(size)) {
        val c = if (dimmed) color.copy(alpha = color.alpha * 0.45f) else color
        rotate(if (allowed) 0f else 45f) { drawLatinCross(c, 0.14f, glow && !dimmed) }
    }
}

/**
 * Electric cross that marks a running tool line; it turns slowly while [spin] is set.
 * [label] is read out by screen readers.
 */
@Composable
fun ElectricLatinCrossMark(
    modifier: Modifier = Modifier,
    size: Dp = 14.dp,
    spin: Boolean = false,
    label: String = "",
    color: Color = VoidDim,
) {
    val angle = if (spin) {
        rememberInfiniteTransition(label = "cross-spin").animateFloat(
            initialValue = 0f,
            targetValue = 360f,
            animationSpec = infiniteRepeatable(tween(2400, easing = LinearEasing)),
            label = "cross-angle",
        ).value
    } else {
        0f
    }
    Canvas(modifier.size(size).semantics { contentDescription = label }) {
        rotate(angle) { drawLatinCross(color, 0.14f, true) }
    }
}
