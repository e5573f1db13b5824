/*
 * Wraps content in MaterialTheme with one fixed dark scheme built from the palette.
 */
package com.eldafen.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Built once at file level, with no light or dynamic variant, so every caller gets these roles.
 */
private val Scheme = darkColorScheme(
    primary = VoidNeonGreen,
    secondary = VoidGlowPurple,
    background = VoidBlack,
    onBackground = VoidNeonGreen,
    surface = Color(0xFF141414),
    onSurface = VoidGlowPurple,
    error = VoidRed
)

@Composable
fun EldaFenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = Scheme, content = content)
}
