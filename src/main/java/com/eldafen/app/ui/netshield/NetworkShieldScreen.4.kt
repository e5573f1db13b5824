package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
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
import com.eldafen.app.ui.theme.voidDeepPurple
import com.eldafen.app.ui.theme.voidRed
import com.eldafen.app.ui.theme.voidYellow

// Banners of the network shield screen: the disabled-state text banner, the usage
// access banner and the notification permission banner.

private val shieldSurface = Color(0xFF141414)

@Composable
private fun DisabledBanner(accent: Color, hasBlockedRules: Boolean = false) {
    // With saved block rules the text warns that they are not enforced while the switch is off;
    // the default false gives the plain disabled message.
    val text = if (hasBlockedRules) {
        "Void Shield is OFF — block rules are saved but not enforced until you turn the switch ON"
    } else {
        "Void Shield is disabled, use the switch above to enable Void Shield"
    }
    // Background and border come before padding so they cover the padded box; the padding only
    // insets the text from the edges.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()

            .background(shieldSurface)
            .voidGlowBorder(accent, 0.2f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = voidYellow,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun UsageAccessBanner(accent: Color, onOpenSettings: () -> Unit) {
    // Clickable sits before padding, so the whole row including its 16dp/10dp inset is the tap
    // target, not just the icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(voidDeepPurple.copy(alpha = 0.35f))
            .voidGlowBorder(accent, 0.2f)
            .clickable(onClick = onOpenSettings)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Null description marks the icon as decorative; the text beside it carries the action for
        // screen readers.
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = voidYellow
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Tap to grant Usage Access — required for live Chrome & other app traffic on Android",
            color = voidYellow,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}

@Composable
private fun NotificationPermissionBanner(accent: Color, onRequest: () -> Unit) {
    // Same modifier order as the usage access banner, so the padded area stays tappable; the
    // border is drawn fainter here (0.15 versus 0.2).
    Row(
        modifier = Modifier
            .fillMaxWidth()

            .background(shieldSurface)
            .voidGlowBorder(accent, 0.15f)
            .clickable(onClick = onRequest)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = voidRed
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Tap to grant notification permissions (for access attempt notifications, error messages, etc.)",
            color = voidYellow,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}
