package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed

// The chip is filled with `fg` and its label is drawn in `bg`.
@Composable
private fun TrafficChip(label: String, fg: Color, bg: Color) {
    Text(
        modifier = Modifier
            .background(fg.copy(alpha = 0.92f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        text = label,
        color = bg,
        fontSize = 8.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.4.sp,
    )
}

@Composable
internal fun BroadcastEmptyHint(message: String) {
    Text(
        message,
        color = VoidDim,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

// Dimmed indicators use the same colours at reduced alpha.
private fun indicatorColor(allowed: Boolean, dimmed: Boolean): Color = when {
    // The dimmed cases come first, so a dimmed indicator never gets the full-strength colour.
    dimmed && allowed -> VoidNeonGreen.copy(alpha = 0.35f)
    dimmed && !allowed -> VoidRed.copy(alpha = 0.35f)
    allowed -> VoidNeonGreen
    else -> VoidRed
}

@Composable
private fun NetShieldFooter(
    accent: Color,
    enabled: Boolean,
    onWifi: Boolean,
    lockdown: Boolean,
    filter: AppFilter,
    liveCount: Int,
    quietCount: Int,
    networkCount: Int,
    usageAccessGranted: Boolean,
    accessLogCount: Int = 0,
    accessLogMax: Int = 50,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .background(VoidDeepPurple.copy(alpha = 0.55f))
            .voidGlowBorder(accent, 0.25f)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VoidCrossHeaderIcon(enabled, accent, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            text = buildString {
                // The prefixes stack in this order, e.g. "Void Shield off · LOCKDOWN · Wi‑Fi rules
                // · 3 live · 2 quiet · log 7/50".
                if (!enabled) append("Void Shield off · ")
                if (lockdown) append("LOCKDOWN · ")
                // Only the Wi‑Fi or mobile rule label is shown, never both.
                append(if (onWifi) "Wi‑Fi rules" else "Mobile rules")
                append(" · ")
                append(
                    when (filter) {
                        AppFilter.NETWORK -> {
                            // A zero count reads as still scanning rather than "0 on LAN / Wi‑Fi".
                            if (networkCount > 0) {
                                "$networkCount on LAN / Wi‑Fi"
                            } else {
                                "scanning LAN / Wi‑Fi"
                            }
                        }
                        else -> when {
                            // Usage Access is checked before the counts, so without it the footer
                            // asks for the permission rather than showing zero counts as "live
                            // monitor starting…".
                            !usageAccessGranted -> "tap banner — Usage Access required for live apps"
                            // The combined branch must come before the single-count branches, or
                            // "live" alone would hide a nonzero quiet count.
                            liveCount > 0 && quietCount > 0 ->
                                "$liveCount live · $quietCount quiet"
                            liveCount > 0 -> "$liveCount transmitting"
                            quietCount > 0 -> "$quietCount quiet"
                            else -> "live monitor starting…"
                        }
                    },
                )
                // The log suffix is appended for every filter, including NETWORK; with the
                // defaults it reads "log 0/50".
                append(" · log $accessLogCount/$accessLogMax")
            },
            color = VoidGlowPurple,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}
