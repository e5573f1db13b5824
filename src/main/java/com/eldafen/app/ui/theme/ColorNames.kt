package com.eldafen.app.ui.theme

// Kept apart from Color.kt: on the JVM a lower-case name gets the same getter as its
// PascalCase twin, so the two can't share one file.

// The same colours under the lower-case names some screens import.
val voidBlack = VoidBlack
val voidDim = VoidDim
val voidGlowPurple = VoidGlowPurple
val voidNeonGreen = VoidNeonGreen
val voidPurple = VoidPurple
val voidRed = VoidRed
val voidYellow = VoidYellow
val voidDeepPurple = VoidDeepPurple
val voidCyan = VoidCyan
val voidElectricBlue = VoidElectricBlue
val voidAmber = VoidAmber
val voidOrange = VoidOrange
val NeonGreen = VoidNeonGreen

// Terminal inks as ARGB longs, the form the Rune line colouring returns.
const val voidYouInk = 0xFFFFC107
const val voidForgeInk = 0xFF00D4FF
const val voidToolInk = 0xFFFF6A00
const val voidStatusInk = 0xFFB39DFF
const val voidStatusStripInk = 0xFFFF3CAC
const val voidShellInk = 0xFFC9CDD4
const val voidHeaderInk = 0xFFE040FB
