/*
 * Renders a sort option's label in small monospace text, green when it matches the current sort
 * and purple otherwise, so the active choice stands out.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen

@Composable
internal fun NetShieldSortLabel(
    sort: SortMode,
    currentSort: SortMode,
) {
    Text(
        sort.label,
        color = if (sort == currentSort) VoidNeonGreen else VoidGlowPurple,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
