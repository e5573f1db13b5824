package com.eldafen.app.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen

/**
 * Brand header at the top of each tab.
 *
 * [showTagline] adds the one-line tagline, [compact] shrinks it for busy tabs, [active] lights
 * the word mark with a neon glow, and [tracking] spaces its letters wide.
 */
@Composable
fun VoidBanner(
    modifier: Modifier = Modifier,
    showTagline: Boolean = false,
    compact: Boolean = false,
    active: Boolean = false,
    tracking: Boolean = false,
) {
    Column(modifier = modifier.fillMaxWidth().padding(bottom = if (compact) 6.dp else 12.dp)) {
        Text(
            text = "VOID WALKER",
            style = TextStyle(
                color = VoidNeonGreen,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = if (compact) 16.sp else 22.sp,
                letterSpacing = if (tracking) 6.sp else 2.sp,
                shadow = if (active) Shadow(VoidNeonGreen.copy(alpha = 0.8f), blurRadius = 12f) else null,
            ),
        )
        if (showTagline) {
            VoidBody("Decoys out front. ArchAngels on watch.", color = VoidGlowPurple)
        }
    }
}

/**
 * Tab title with its intro paragraph under it. The paragraph answers to [body], [summary] or
 * [subtitle], and the title colour to [accent] or [color].
 */
@Composable
fun TabIntro(
    title: String,
    body: String? = null,
    modifier: Modifier = Modifier,
    accent: Color = VoidNeonGreen,
    summary: String? = null,
    subtitle: String? = null,
    color: Color = accent,
) {
    Column(modifier = modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        VoidTitle(title.uppercase(), color, fontSize = 16.sp)
        val text = body ?: summary ?: subtitle
        if (text != null) VoidBody(text, color = VoidDim, fontSize = 11.sp)
    }
}

/** One accent line that tells the user where a tap leads. */
@Composable
fun AccentActionLine(text: String, modifier: Modifier = Modifier, accent: Color = VoidNeonGreen) {
    VoidSubtitle(text, accent, modifier = modifier.padding(top = 4.dp))
}
