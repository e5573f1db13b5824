package com.eldafen.app.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Rounded accent border with a soft halo under its edge.
 *
 * Screens name the slots differently, so each slot also answers to its other names:
 * [accent]/[accentColor] for [color], [intensity]/[contrast]/[alphaLow] for [alpha],
 * [corners] for [cornerRadius] and [strokeWidth] for [borderWidth].
 */
fun Modifier.voidGlowBorder(
    color: Color = Color.Unspecified,
    alpha: Float = 0.5f,
    cornerRadius: Dp = 12.dp,
    borderWidth: Dp = 1.dp,
    accent: Color = color,
    accentColor: Color = accent,
    intensity: Float = alpha,
    contrast: Float = intensity,
    alphaLow: Float = contrast,
    corners: Dp = cornerRadius,
    strokeWidth: Dp = borderWidth,
): Modifier {
    val a = alphaLow.coerceIn(0f, 1f)
    return this
        .drawBehind {
            // The halo is three times the stroke and a third as strong, centred on the edge.
            drawRoundRect(
                color = accentColor.copy(alpha = a / 3f),
                cornerRadius = CornerRadius(corners.toPx()),
                style = Stroke(width = strokeWidth.toPx() * 3f),
            )
        }
        .border(strokeWidth, accentColor.copy(alpha = a), RoundedCornerShape(corners))
}

/** The armed (live) border: a full-strength edge over a wider halo than [voidGlowBorder]. */
fun Modifier.voidArmedGlow(color: Color, cornerRadius: Dp = 12.dp): Modifier = this
    .drawBehind {
        drawRoundRect(
            color = color.copy(alpha = 0.22f),
            cornerRadius = CornerRadius(cornerRadius.toPx()),
            style = Stroke(width = 6.dp.toPx()),
        )
    }
    .voidGlowBorder(color, alpha = 0.9f, cornerRadius = cornerRadius, borderWidth = 1.5.dp)

/** Dark card surface, tinted by [accent] at the top and fading to near black. */
fun voidPremiumSurfaceBrush(accent: Color): Brush = Brush.verticalGradient(
    listOf(
        accent.copy(alpha = 0.14f).compositeOver(SurfaceBase),
        accent.copy(alpha = 0.04f).compositeOver(SurfaceBase),
        SurfaceBase,
    ),
)

private val SurfaceBase = Color(0xFF0E0E10)
