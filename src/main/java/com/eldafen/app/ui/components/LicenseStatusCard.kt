/*
 * Shows the licence state in a card. The text comes from LicenseStore.summary and turns green when
 * FeatureGate reports a full unlock. The channel label serves as the caption, and the unlock pitch
 * is added only while the app is still locked.
 */
package com.eldafen.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import com.eldafen.app.billing.FeatureGate
import com.eldafen.app.billing.LicenseStore
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

/**
 * Licence status on the Engine tab: what [LicenseStore.summary] and [FeatureGate] say.
 */
@Composable
fun LicenseStatusCard(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // This one flag drives both the colour of the summary and whether the pitch appears below it.
    val unlocked = FeatureGate.isFullUnlock()
    CategorySectionCard(
        title = "License",
        accent = VoidCategory.settingsSection("license"),
        modifier = modifier,
        caption = "${FeatureGate.channelLabel()} channel",
    ) {
        Text(
            text = LicenseStore.summary(context),
            color = if (unlocked) VoidNeonGreen else VoidDim,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
        // Once unlocked, the card shrinks to just the summary line.
        if (!unlocked) {
            Text(
                text = FeatureGate.fullUnlockPitch(),
                color = VoidDim,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
    }
}
