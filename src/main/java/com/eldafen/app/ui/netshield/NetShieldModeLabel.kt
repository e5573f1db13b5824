/*
 * Shows whether whitelist or blacklist mode is active in small monospace text; unlike the other
 * labels, its purple color stays the same in both modes.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidGlowPurple

@Composable
internal fun NetShieldModeLabel(
    whitelistMode: Boolean,
) {
    Text(
        if (whitelistMode) "Mode: Whitelist" else "Mode: Blacklist",
        color = VoidGlowPurple,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
