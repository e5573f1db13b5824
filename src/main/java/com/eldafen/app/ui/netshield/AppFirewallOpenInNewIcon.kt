/*
 * Draws the Material open-in-new icon at a fixed 20 dp size, tinted with the accent color the
 * caller passes in.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun AppFirewallOpenInNewIcon(
    accent: Color,
) {
    // A null contentDescription marks the icon as decorative, so accessibility services skip it.
    Icon(
        Icons.Default.OpenInNew,
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = accent,
    )
}
