/*
 * Renders a filter option's label in small monospace text, green when it equals the current filter
 * and purple otherwise, so the selected option stands out from the rest.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen

@Composable
internal fun NetShieldFilterLabel(
    filter: AppFilter,
    currentFilter: AppFilter,
) {
    Text(
        filter.label,
        color = if (filter == currentFilter) VoidNeonGreen else VoidGlowPurple,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
