/*
 * Draws an "Emergency" card with a stop banner and three chips for cutting the connection. The
 * card holds no state: a tap on the banner goes to the caller's onKillSwitch callback, and each
 * chip calls a LockdownHelper function with the Android context. The card, the banner and every
 * chip chain their modifiers in the same order: glow border, clip, background, then clickable
 * where present, then padding. ConnectionChip is the private tile that the three chips share.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.domain.LockdownHelper
import com.eldafen.app.ui.theme.voidBlack
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidGlowPurple
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidRed

@Composable
fun EmergencySectionCard(
    onKillSwitch: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The context is read here because LocalContext.current can only be read while composing, and
    // the chip lambdas run later, in click handlers.
    val context = LocalContext.current
    val accent = voidGlowPurple
    val shape = RoundedCornerShape(14.dp)
    // Modifiers wrap from left to right, so the background is drawn inside the clipped 14dp shape.
    // Padding comes last, so the content is inset while the background still fills the whole card.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(accent, contrast = 0.55f, corners = 14.dp, strokeWidth = 1.25.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape)
            .padding(16.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // This draws a short accent bar 2dp high and 18% of the column's width. For example, a
            // 328dp column gives a bar about 59dp wide.
            Box(
                Modifier
                    .fillMaxWidth(0.18f)
                    .height(2.dp)
                    .background(accent, RoundedCornerShape(1.dp)),
            )
            VoidSubtitle("Emergency", color = accent, sizeSp = 14.sp)
            // Tappable kill-switch banner
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .voidGlowBorder(voidRed, contrast = 0.65f, corners = 12.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        Brush.horizontalGradient(
                            listOf(
                                voidRed.copy(alpha = 0.22f),
                                voidBlack,
                                voidRed.copy(alpha = 0.10f),
                            ),
                        ),
                        RoundedCornerShape(12.dp),
                    )
                    .clickable(onClick = onKillSwitch)
                    .padding(horizontal = 14.dp, vertical = 12.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    VoidTitle("Stop Void Walker", color = voidRed, sizeSp = 14.sp)
                    VoidBody(
                        "Decoys and ArchAngels off. Your phone stays online.",
                        sizeSp = 11.sp,
                    )
                }
            }
            // The divider is drawn at 25% alpha and separates the stop action from the connection
            // controls.
            HorizontalDivider(color = voidDim.copy(alpha = 0.25f))
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                VoidSubtitle("Cut connection", color = accent, sizeSp = 12.sp)
                VoidBody(
                    "Same controls as a trip alert. Opens Android panels — you flip each switch.",
                    sizeSp = 10.sp,
                )
                // Each chip has weight 1f, so the three split the row's width equally after the
                // two 8dp gaps. A 328dp row gives (328 - 16) / 3 = 104dp per chip.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each chip has its own tint and calls a different LockdownHelper function.
                    // The context those calls use is the one captured during composition.
                    ConnectionChip(
                        label = "Wi-Fi",
                        color = voidGlowPurple,
                        onClick = { LockdownHelper.openWifiPanel(context) },
                        modifier = Modifier.weight(1f),
                    )
                    ConnectionChip(
                        label = "Data",
                        color = voidNeonGreen,
                        onClick = { LockdownHelper.openMobileDataPanel(context) },
                        modifier = Modifier.weight(1f),
                    )
                    ConnectionChip(
                        label = "Flight",
                        color = voidRed,
                        onClick = { LockdownHelper.openAirplaneModeSettings(context) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
    }
}

/**
 * This draws a pill-shaped tile tinted at 12% alpha of its color. clickable comes after clip, so
 * the ripple stays inside the 20dp rounded shape. It also comes before padding, so the whole
 * padded area responds to taps.
 */
@Composable
private fun ConnectionChip(
    label: String,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(20.dp)
    Box(
        modifier = modifier
            .voidGlowBorder(color, contrast = 0.6f, corners = 20.dp, strokeWidth = 1.2.dp)
            .clip(shape)
            .background(color.copy(alpha = 0.12f), shape)
            .clickable(onClick = onClick)
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The label is bold, monospace and in the same color as the tile's border and tint. It is
        // centred through the Box's contentAlignment.
        Text(
            label,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
    }
}
