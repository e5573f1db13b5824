package com.eldafen.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp

import com.eldafen.app.ui.theme.VoidDim

/**
 * Text helpers that set the monospace `FontFamily` directly in the `TextStyle`
 * of every emission instead of relying on the theme's Typography.
 *
 * Use these whenever you need mono without per-Text style juggling.
 */
private fun voidMonoStyle(fontSize: TextUnit, lineHeight: TextUnit) = TextStyle(
    fontSize = fontSize,
    fontFamily = FontFamily.Monospace,
    lineHeight = lineHeight,
    platformStyle = PlatformTextStyle(includeFontPadding = true),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None
    )
)

@Composable
fun VoidTitle(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 14.sp,
    sizeSp: TextUnit = fontSize,
) {
    // Line height is derived from fontSize, so a custom size keeps the same ratio; the default
    // 14.sp gives a 20.3.sp line height.
    Text(text = text, modifier = modifier, color = color, style = voidMonoStyle(sizeSp, sizeSp * 1.45f))
}

@Composable
fun VoidSubtitle(
    text: String,
    color: Color,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 12.sp,
    sizeSp: TextUnit = fontSize,
) {
    // The default 12.sp gives a 16.8.sp line height.
    Text(text = text, modifier = modifier, color = color, style = voidMonoStyle(sizeSp, sizeSp * 1.4f))
}

/**
 * Only this helper gives color a default, VoidDim. [accent] is another name for [color], and
 * [size]/[sizeSp] for [fontSize], as some screens call it.
 */
@Composable
fun VoidBody(
    text: String,
    color: Color = VoidDim,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 10.sp,
    accent: Color = color,
    size: TextUnit = fontSize,
    sizeSp: TextUnit = size,
) {
    // Body text gets the loosest ratio, 1.5, so the default 10.sp gives a 15.sp line height.
    Text(text = text, modifier = modifier, color = accent, style = voidMonoStyle(sizeSp, sizeSp * 1.5f))
}
