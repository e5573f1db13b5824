/*
 * Shows the access log count against its maximum in small monospace text, green when the count is
 * above zero and dim otherwise, so "0 / 50" is dim and "3 / 50" green.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

@Composable
internal fun NetShieldAccessLogLabel(
    accessLogCount: Int,
    accessLogMax: Int,
) {
    Text(
        "Access log ($accessLogCount / $accessLogMax)",
        color = if (accessLogCount > 0) VoidNeonGreen else VoidDim,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
