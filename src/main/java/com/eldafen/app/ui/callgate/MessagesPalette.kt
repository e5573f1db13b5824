package com.eldafen.app.ui.callgate

import androidx.compose.ui.graphics.Color
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidPurple

/**
 * Messages surface palette with a dark and a light variant.
 *
 * [dark] uses Void Walker's accents (purple sent bubble, electric blue and
 * neon green accents); [light] uses a neutral light chrome.
 */
data class MessagesPalette(
    /** True for the dark palette; false for the light one. */
    val isDark: Boolean,
    val surface: Color,
    val rowSurface: Color,
    val fieldBg: Color,
    /** Incoming bubble fill. */
    val receivedBubble: Color,
    /** Outgoing bubble fill. */
    val sentBubble: Color,
    val textPrimary: Color,
    val textSecondary: Color,
    val chipBg: Color,
    val menuBg: Color,
    val fab: Color,
    val letterHeaderBg: Color,
    val divider: Color,
) {
    /** Bubble foreground against [sentBubble] / [receivedBubble]. */
    fun bubbleText(mine: Boolean): Color = when {
        // Only the light palette's opaque sentBubble needs white text; dark's translucent purple
        // keeps the already light textPrimary.
        !isDark && mine -> Color.White
        else -> textPrimary
    }

    fun bubbleMeta(mine: Boolean): Color = when {
        // Pale lavender timestamps stay readable on the light palette's deep purple sentBubble;
        // other bubbles use textSecondary.
        !isDark && mine -> Color(0xFFE8E0FF)
        else -> textSecondary
    }

    /**
     * Dark uses the theme's electric blue; light switches to a fixed deeper blue that reads on
     * pale surfaces.
     */
    val accentBlue: Color get() = if (isDark) VoidElectricBlue else Color(0xFF0066B3)

    /**
     * Same split as accentBlue: neon green in dark, a deeper fixed green in light.
     */
    val accentGreen: Color get() = if (isDark) VoidNeonGreen else Color(0xFF0B7A3B)

    companion object {
        /** Void Walker dark palette. */
        fun dark() = MessagesPalette(
            isDark = true,
            surface = Color(0xFF111214),
            rowSurface = Color(0xFF1A1B1E),
            fieldBg = Color(0xFF2A2B30),
            receivedBubble = Color(0xFF2A2B30),
            sentBubble = VoidPurple.copy(alpha = 0.55f),
            textPrimary = Color(0xFFF2F2F2),
            textSecondary = Color(0xFFB0B0B0),
            chipBg = Color(0xFF2A2B30),
            menuBg = Color(0xFF1A1B1E),
            fab = Color(0xFF0A84FF),
            letterHeaderBg = Color(0xFF121212),
            divider = Color(0xFF3A3B40),
        )

        /** Light palette — neutral chrome, purple outgoing bubble. */
        fun light() = MessagesPalette(
            isDark = false,
            surface = Color(0xFFF4F5F7),
            rowSurface = Color(0xFFFFFFFF),
            fieldBg = Color(0xFFFFFFFF),
            receivedBubble = Color(0xFFE6E8EC),
            sentBubble = Color(0xFF5B3FA0),
            textPrimary = Color(0xFF121212),
            textSecondary = Color(0xFF3A3A3A),
            chipBg = Color(0xFFE0E2E6),
            menuBg = Color(0xFFFFFFFF),
            fab = Color(0xFF0A66D1),
            letterHeaderBg = Color(0xFFECEEF2),
            divider = Color(0xFFC8CBD0),
        )

        // Each call builds a new instance, but data-class equality makes two calls compare equal.
        fun of(dark: Boolean): MessagesPalette = if (dark) dark() else light()
    }
}
