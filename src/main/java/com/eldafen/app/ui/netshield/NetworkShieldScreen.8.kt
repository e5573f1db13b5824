package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidYellow

// Row that shows one neighbouring network: a lock or person icon, its summary,
// and a divider beneath it.

private val ShieldSurface = androidx.compose.ui.graphics.Color(0xFF141414)

@Composable
private fun NetworkNeighborRow(
    accent: androidx.compose.ui.graphics.Color,
    summary: String,
    hidden: Boolean,
) {
    // Background comes before padding, so the surface colour also fills the padded margin.
    androidx.compose.foundation.layout.Row(
        modifier              = Modifier
            .fillMaxWidth()
            .background(ShieldSurface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment     = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        // Icon and tint both follow hidden, so a hidden network always gets the yellow lock and
        // any other the cyan person. With no content description, screen readers skip the icon and
        // rely on the text.
        Icon(
            imageVector        = if (hidden) Icons.Filled.Lock else Icons.Filled.Person,
            contentDescription = null,
            modifier           = Modifier.size(18.dp),
            tint               = if (hidden) VoidYellow else VoidCyan,
        )
        Spacer(Modifier.width(10.dp))
        Column {
            // Hidden rows gain an extra label line and so stand taller than others.
            if (hidden) {
                Text(
                    "hidden SSID",
                    color      = VoidYellow,
                    fontSize   = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Text(
                summary,
                color      = VoidNeonGreen,
                fontSize   = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )
        }
    }
    // Emitted beside the Row rather than inside it, so it lands beneath the row only when the
    // caller stacks children vertically, as a Column does.
    HorizontalDivider(color = VoidDim.copy(alpha = 0.22f), thickness = 0.5.dp)
}
