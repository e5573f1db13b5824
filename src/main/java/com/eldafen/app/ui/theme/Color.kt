/*
 * Defines the app's fixed palette as top-level Compose colors, which the dark theme scheme and the
 * category lookups reference by name.
 */
package com.eldafen.app.ui.theme

import androidx.compose.ui.graphics.Color

val VoidBlack = Color(0xFF0A0A0A)
val VoidGreen = Color(0xFF32D74B)
/** Primary accent. */
val VoidNeonGreen = Color(0xFF39FF14)
/** Secondary accent. */
val VoidCyan = Color(0xFF5AC8FA)
val VoidDim = Color(0xFF6B6B6B)
val VoidRed = Color(0xFFFF453A)
val VoidPurple = Color(0xFFBF5AF2)
val VoidDeepPurple = Color(0xFF7B2FBE)
val VoidGlowPurple = Color(0xFFB026FF)
val VoidElectricBlue = Color(0xFF00D4FF)
val VoidElectricBlueDeep = Color(0xFF0090CC)
val VoidYellow = Color(0xFFFFD60A)
val VoidYouInk = Color(0xFFFFC107)

/**
 * An alias rather than its own value, so it always tracks VoidElectricBlue.
 */
val VoidForgeInk = VoidElectricBlue

val VoidToolInk = Color(0xFFFF6A00)
val VoidToolInkDeep = Color(0xFFCC4400)

val VoidStatusInk = Color(0xFFB39DFF)

val VoidStatusStripInk = Color(0xFFFF3CAC)
/**
 * The leading byte 0x33 is alpha, about 20% opacity, with the same RGB as VoidStatusStripInk; the
 * next glow pairs the same way with VoidToolInk.
 */
val VoidStatusStripGlow = Color(0x33FF3CAC)
val VoidToolStripGlow = Color(0x33FF6A00)
val VoidShellInk = Color(0xFFC9CDD4)
val VoidHeaderInk = Color(0xFFE040FB)

/** Warm warning tone between yellow and orange. */
val VoidAmber = Color(0xFFFFB340)
val VoidOrange = Color(0xFFFF9F0A)
/** Cool grey for small caps labels. */
val VoidSteel = Color(0xFF8E9AAF)
/** Warm grey for secondary lines. */
val VoidStone = Color(0xFFA8A29E)

