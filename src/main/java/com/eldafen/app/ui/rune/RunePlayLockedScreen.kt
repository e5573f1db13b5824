/*
 * Renders a fixed, stateless full-screen notice in place of the terminal, stating that the full
 * shell is not in this build and listing what remains. It takes no parameters and reads no state,
 * so every string, size and color is a constant, with colors taken from the app theme.
 */
package com.eldafen.app.ui.rune

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

/** Google Play: full Linux shell is family-only. */
@Composable
fun RunePlayLockedScreen() {
    // fillMaxSize plus centered arrangement on both axes places the icon and both texts as one
    // stacked block in the middle of the screen, and the 24.dp padding keeps wrapped lines away
    // from the edges.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // With contentDescription null, accessibility services skip the icon and announce only the
        // two texts.
        Icon(Icons.Default.Terminal, contentDescription = null, tint = VoidNeonGreen, modifier = Modifier.padding(bottom = 16.dp))
        Text(
            "Rune Term — Play edition",
            fontFamily = FontFamily.Monospace,
            color = VoidNeonGreen,
            fontSize = 14.sp,
        )
        // The explicit newlines fix the line breaks, and the 12.dp top padding separates this
        // block from the title.
        Text(
            "Full Linux shell (pkg, multi-session, SSH) ships on\n" +
                "Void Walker Family — sideload / OneDrive beta only.\n\n" +
                "Play Store build keeps the war room (Armor, ArchAngels,\n" +
                "Void Shield, demon log) without Termux-class risk.\n\n" +
                "Channel: FAMILY",
            fontFamily = FontFamily.Monospace,
            color = VoidDim,
            fontSize = 11.sp,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
