/*
 * Shows the lockdown flag as ON or OFF in small monospace text, red while lockdown is on and
 * purple while it is off.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidRed

@Composable
internal fun NetShieldLockdownLabel(
    lockdownMode: Boolean,
) {
    Text(
        if (lockdownMode) "Lockdown: ON" else "Lockdown: OFF",
        color = if (lockdownMode) VoidRed else VoidGlowPurple,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
