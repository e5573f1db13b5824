/*
 * Holds ARGB color constants for the terminal and builds one emulator ColorScheme from four of
 * them. Each literal carries an FF alpha byte and toInt() keeps its bit pattern, so values above
 * Int.MAX_VALUE become negative Ints.
 */
package com.eldafen.app.ui.rune

import jackpal.androidterm.emulatorview.ColorScheme

/** Terminal palette and emulator color scheme. */
object RuneTerminalColors {
    const val FOREGROUND = 0xFFF0F0F0.toInt()
    const val BODY_BACKGROUND = 0xFF000000.toInt()
    const val HEADER_SURFACE = 0xFF141414.toInt()
    const val SELECTION_BACKGROUND = 0xFF1A0F2E.toInt()
    const val SELECTION_FOREGROUND = 0xFF39FF14.toInt()
    const val CURSOR_FOREGROUND = 0xFF000000.toInt()
    /** Neon green accent */
    const val VOID_NEON = 0xFF39FF14.toInt()
    const val CURSOR_BACKGROUND = VOID_NEON

    const val ANSI_BRIGHT_CYAN = 0xFF5EC4B8.toInt()
    const val ANSI_BRIGHT_BLUE = 0xFF9B7DFF.toInt()
    const val ANSI_DIM_CYAN = 0xFF3D9E8F.toInt()
    const val ANSI_DIM_BLUE = 0xFF6B5BB8.toInt()

    /**
     * The four colors are passed positionally: text, background, cursor text, cursor background.
     */
    val scheme = ColorScheme(
        FOREGROUND,
        BODY_BACKGROUND,
        CURSOR_FOREGROUND,
        CURSOR_BACKGROUND,
    )
}
