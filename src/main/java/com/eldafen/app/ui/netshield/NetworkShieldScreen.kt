package com.eldafen.app.ui.netshield

import androidx.compose.ui.graphics.Color

/**
 * Interval between traffic polls, in milliseconds, so 2000 is two seconds. A smaller value
 * refreshes more often at the cost of more frequent work. It is declared as a Long literal.
 */
private const val TRAFFIC_POLL_MS = 2000L

// Dark background surface.
private val ShieldSurface = Color(0xFF141414)

// Slightly lighter raised surface.
private val ShieldSurfaceRaised = Color(0xFF1A1A1A)

/**
 * Friendly names for known system packages, keyed by package name.
 */
private val knownSystemFriendlyNames = mapOf(
    "com.sec.epdg" to "Samsung Wi‑Fi calling",
    "com.samsung.android.bbc.bbcagent" to "Samsung BBC Agent",
    "com.android.systemui" to "Phone system UI",
    "com.android.phone" to "Phone dialer service",
    "com.android.providers.downloads" to "Download manager",
    "com.google.android.gms" to "Google Play services",
    "com.google.android.gsf" to "Google services framework",
    "com.samsung.android.networkdiagnostic" to "Samsung network diagnostic",
    "com.sec.android.diagmonagent" to "Samsung diagnostics",
    "com.samsung.android.lool" to "Device care",
    "com.android.vending" to "Google Play Store",
    "com.google.android.apps.maps" to "Google Maps",
    "com.android.chrome" to "Chrome",
    "com.sec.android.app.sbrowser" to "Samsung Internet"
)
