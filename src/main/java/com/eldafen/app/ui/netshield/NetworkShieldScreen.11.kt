package com.eldafen.app.ui.netshield

import android.widget.ImageView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidYellow

// Draws the icon for one firewall app entry: a lock for hidden apps, a settings
// glyph for system apps without an icon, the app's own icon when it has one,
// and a person glyph otherwise.
@Composable
private fun AppFirewallIcon(entry: FirewallAppEntry, accent: Color) {
    val shape = RoundedCornerShape(10.dp)
    // Hidden takes priority over every other case, so a hidden app shows the lock even when it is
    // a system app or has its own icon.
    if (entry.isHidden) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shape)
                .background(VoidYellow.copy(alpha = 0.14f), shape)
                .voidGlowBorder(VoidYellow, alpha = 0.55f, cornerRadius = 10.dp, borderWidth = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "No launcher / hidden",
                modifier = Modifier.size(22.dp),
                tint = VoidYellow,
            )
        }
        return
    }
    // This is checked before the icon case so that a system app without an icon gets the settings
    // glyph rather than the generic person fallback.
    if (entry.isSystem && entry.icon == null) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shape)
                .background(VoidPurple.copy(alpha = 0.16f), shape)
                .voidGlowBorder(VoidPurple, alpha = 0.5f, cornerRadius = 10.dp, borderWidth = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "System app",
                modifier = Modifier.size(22.dp),
                tint = VoidPurple,
            )
        }
        return
    }
    if (entry.icon != null) {
        val clickable = Modifier.size(40.dp).clip(shape)
        // A system app that has its own icon still gets a purple border, which keeps it visually
        // grouped with the icon-less system entries.
        Box(
            modifier = clickable.then(
                if (entry.isSystem) Modifier.voidGlowBorder(VoidPurple, alpha = 0.4f, cornerRadius = 10.dp, borderWidth = 1.dp)
                else Modifier,
            ),
        ) {
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        // The drawable is set inside the factory, so it is applied when the
                        // ImageView is created.
                        setImageDrawable(entry.icon)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                modifier = Modifier
                    .size(40.dp)
                    .clip(shape),
            )
        }
        return
    }
    // This is reached only for non-hidden apps with no icon that are not system apps. It is the
    // only case tinted with the caller's accent.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(accent.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center,
    ) {
        // A null description marks this glyph as decorative for accessibility, unlike the lock and
        // settings glyphs.
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = accent,
        )
    }
}
