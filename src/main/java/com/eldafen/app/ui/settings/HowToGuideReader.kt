/*
 * Shows one guide as a full-screen page: a header row, the guide's title and subtitle, then a
 * scrollable list of its sections. The caller owns navigation, since both the header button and
 * the closing card only invoke onBack, and the composable keeps no state of its own beyond the
 * scroll position. The accent colour goes to the back button, every section card and the closing
 * card, so one argument recolours the whole reader.
 */
package com.eldafen.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.ModeActionCard
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen

/**
 * Full-screen reader for [HowToGuides]. The guide's sections scroll in a plain Column
 * below a fixed header.
 */
@Composable
fun HowToGuideReader(
    guide: HowToGuides.Guide,
    onBack: () -> Unit,
    accent: Color = VoidElectricBlue,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the back button to the left edge and the "How-to" label to the right
        // edge of the full-width row.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(onClick = onBack) {
                Text(
                    text = "← Engine",
                    color = accent,
                    fontSize = 13.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Text(
                text = "How-to",
                color = VoidDim,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
            )
        }
        Text(
            text = guide.title,
            modifier = Modifier.padding(top = 4.dp, bottom = 2.dp),
            color = VoidNeonGreen,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = guide.subtitle,
            modifier = Modifier.padding(bottom = 12.dp),
            color = VoidDim,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )

        // weight(1f) gives this column exactly the height left under the header, title and
        // subtitle. That bounded height lets verticalScroll move only the sections while the
        // header stays put, and rememberScrollState keeps the offset across recompositions.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Each section becomes one card with its paragraphs stacked inside in list order; a
            // guide with no sections shows only the closing card below.
            for (section in guide.sections) {
                CategorySectionCard(section.title, accent) {
                    for (p in section.paragraphs) {
                        Text(
                            text = p,
                            modifier = Modifier.padding(bottom = 4.dp),
                            color = VoidNeonGreen.copy(alpha = 0.92f),
                            fontSize = 12.sp,
                            fontFamily = FontFamily.Monospace,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }

            // Placed inside the scrolling column, so it appears after the last section and is
            // reached by scrolling to the end; it offers the same exit as the header button.
            ModeActionCard(
                title = "Back to Engine",
                tagline = "Return to settings",
                details = "Close this guide.",
                color = accent,
                onClick = onBack,
                modifier = Modifier.padding(vertical = 8.dp),
            )
        }
    }
}
