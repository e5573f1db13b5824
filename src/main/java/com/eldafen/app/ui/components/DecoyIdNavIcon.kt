/*
 * Draws a glasses-and-mustache icon on one Canvas, placing every shape as a fraction of the canvas
 * width or height so it scales with whatever size the modifier gives. The lenses, bridge and side
 * arms are stroked outlines built from one shared stroke width, while the mustache is a single
 * filled path; the content description is attached through semantics so accessibility services can
 * announce the icon.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/**
 * Decoy ID navigation icon: mask-style glasses with a unified mustache, drawn in [tint].
 */
@Composable
fun DecoyIdNavIcon(
    tint: Color,
    contentDescription: String = "Decoy ID",
    modifier: Modifier = Modifier.size(24.dp),
) {
    Canvas(
        modifier.semantics { this.contentDescription = contentDescription },
    ) {
        val w = size.width
        val h = size.height
        // Stroke is 9.5% of the width but never thinner than 1.8 px; a 24 px wide canvas gives
        // 2.28 px, while a 16 px one would give 1.52 and is raised to 1.8.
        val stroke = (w * 0.095f).coerceAtLeast(1.8f)
        val strokeStyle = Stroke(width = stroke, cap = StrokeCap.Round, join = StrokeJoin.Round)

        val eyeR = w * 0.22f
        val eyeCy = h * 0.36f
        val lx = w * 0.30f
        val rx = w * 0.70f
        val bridgeY = eyeCy - eyeR * 0.15f

        // Each lens is 2*eyeR wide and 1.76*eyeR tall, and subtracting 0.88*eyeR (half that
        // height) from eyeCy centres the oval vertically on eyeCy, so lenses come out slightly
        // wider than tall.
        drawOval(
            color = tint,
            topLeft = Offset(lx - eyeR, eyeCy - eyeR * 0.88f),
            size = Size(eyeR * 2f, eyeR * 1.76f),
            style = strokeStyle,
        )
        drawOval(
            color = tint,
            topLeft = Offset(rx - eyeR, eyeCy - eyeR * 0.88f),
            size = Size(eyeR * 2f, eyeR * 1.76f),
            style = strokeStyle,
        )
        drawLine(
            color = tint,
            start = Offset(lx + eyeR * 0.92f, bridgeY),
            end = Offset(rx - eyeR * 0.92f, bridgeY),
            strokeWidth = stroke * 0.9f,
            cap = StrokeCap.Round,
        )
        // The left arm starts just inside the lens's outer edge and runs out to 4% from the left
        // border, rising by 0.25*eyeR; the next line mirrors it to 96% of the width.
        drawLine(
            color = tint,
            start = Offset(lx - eyeR * 0.95f, eyeCy - eyeR * 0.10f),
            end = Offset(w * 0.04f, eyeCy - eyeR * 0.35f),
            strokeWidth = stroke * 0.85f,
            cap = StrokeCap.Round,
        )
        drawLine(
            color = tint,
            start = Offset(rx + eyeR * 0.95f, eyeCy - eyeR * 0.10f),
            end = Offset(w * 0.96f, eyeCy - eyeR * 0.35f),
            strokeWidth = stroke * 0.85f,
            cap = StrokeCap.Round,
        )

        // Mustache: one closed, filled shape with tips on both sides.
        val mustache = Path().apply {
            val cx = w * 0.5f
            val topY = h * 0.62f
            val bottomY = h * 0.86f
            val outerLeftX = w * 0.10f
            val outerRightX = w * 0.90f
            val tipY = h * 0.78f

            // The outline starts and ends at top centre: it curves left to a tip near (0.18w,
            // 0.74h), returns underneath to bottom centre at 0.84h, then mirrors about cx out to a
            // tip near (0.82w, 0.74h) and back to the top.
            moveTo(cx, topY)
            // Left side → left tip
            cubicTo(
                cx - w * 0.12f,
                topY - h * 0.02f,
                cx - w * 0.28f,
                topY + h * 0.02f,
                outerLeftX + w * 0.08f,
                tipY - h * 0.04f,
            )
            cubicTo(
                outerLeftX - w * 0.02f,
                tipY + h * 0.06f,
                cx - w * 0.22f,
                bottomY + h * 0.02f,
                cx,
                bottomY - h * 0.02f,
            )
            // Right side → right tip
            cubicTo(
                cx + w * 0.22f,
                bottomY + h * 0.02f,
                outerRightX + w * 0.02f,
                tipY + h * 0.06f,
                outerRightX - w * 0.08f,
                tipY - h * 0.04f,
            )
            cubicTo(
                cx + w * 0.28f,
                topY + h * 0.02f,
                cx + w * 0.12f,
                topY - h * 0.02f,
                cx,
                topY,
            )
            close()
        }
        // No style is passed, so drawPath uses its default fill and the mustache is solid, unlike
        // the stroked glasses.
        drawPath(mustache, color = tint)
    }
}
