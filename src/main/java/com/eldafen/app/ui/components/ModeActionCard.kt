/*
 * Two composables show a mode's title, tagline and details on a 14dp rounded surface. The surface
 * is filled with voidPremiumSurfaceBrush and outlined by voidGlowBorder, both in the mode's color.
 * ModeActionCard wraps this surface in a clickable Material3 Card, adds a short accent bar and can
 * be disabled. ModeInfoCard draws the same content in a plain Box that takes no clicks and has a
 * fainter glow.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.theme.VoidDeepPurple

@Composable
fun ModeActionCard(
    title: String,
    tagline: String,
    details: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // One shape is shared by the Card, the clip and the background, so their corners match the
    // 14dp radius given to the glow border.
    val shape = RoundedCornerShape(14.dp)
    
    // The container is transparent so the inner brush shows through. When disabled, the card gets
    // a faint VoidDeepPurple tint instead.
    Card(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(color, intensity = 0.55f, cornerRadius = 14.dp, borderWidth = 1.25.dp),
        enabled = enabled,
        shape = shape,
        colors = CardDefaults.cardColors(
            containerColor = Color.Transparent,
            disabledContainerColor = VoidDeepPurple.copy(alpha = 0.08f)
        )
    ) {
        // Clipping before the background keeps the brush inside the rounded corners. Padding comes
        // after the background, so the fill also covers the padded area.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(voidPremiumSurfaceBrush(color), shape)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Subtle accent bar
                Box(
                    modifier = Modifier
                        .fillMaxWidth(0.18f)
                        .height(2.dp)
                        .background(color, RoundedCornerShape(2.dp))
                )
                // With 6dp spacedBy on both sides of this 2dp spacer, the gap between the accent
                // bar and the title is 6 + 2 + 6 = 14dp.
                Spacer(Modifier.height(2.dp))
                VoidTitle(text = title, color = color)
                VoidSubtitle(text = tagline, color = color.copy(alpha = 0.92f))
                VoidBody(text = details)
            }
        }
    }
}

@Composable
fun ModeInfoCard(
    title: String,
    tagline: String,
    details: String,
    color: Color,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(14.dp)
    // The glow intensity here is 0.40, against 0.55 on the action card, and the border width is
    // left at its default.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(color, intensity = 0.40f, cornerRadius = 14.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(color), shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            VoidTitle(text = title, color = color)
            VoidSubtitle(text = tagline, color = color.copy(alpha = 0.9f))
            VoidBody(text = details)
        }
    }
}
