/*
 * Shows today's use of a daily data allowance as a megabyte reading, a progress bar and a status
 * line. DataCapCard derives the used bytes, a 0–1 fraction and an accent colour once, and the text
 * and bar share them so they always agree.
 */
package com.eldafen.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow
import java.time.LocalDate

@Composable
fun DataCapCard(
    bytesToday: Long,
    capMb: Int,
    capDay: String,
    modifier: Modifier = Modifier
) {
    // LocalDate.toString gives an ISO yyyy-MM-dd date in the system time zone, so capDay must use
    // the same format to match.
    val today = LocalDate.now().toString()
    // The stored byte count only applies if it was recorded for the current day
    val used = if (capDay == today) bytesToday else 0L
    // Multiplying as Long avoids Int overflow, e.g. 500 MB becomes 524,288,000 bytes.
    val capBytes = capMb.toLong() * 1024L * 1024L
    // A cap of zero or less gives 0 instead of dividing by zero, and use above the cap is clamped
    // to 1.
    val frac = if (capBytes > 0) (used.toFloat() / capBytes).coerceIn(0f, 1f) else 0f
    val mb = used / (1024.0 * 1024.0)

    // For example, 420 MB used of a 500 MB cap gives 0.84, which selects yellow.
    val accent = when {
        frac >= 1f -> VoidRed
        frac >= 0.8f -> VoidYellow
        else -> VoidNeonGreen
    }

    Card(
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(VoidGlowPurple),
        colors = CardDefaults.cardColors(
            containerColor = VoidBlack,
        )
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start
        ) {
            VoidSubtitle(text = "Daily data cap", color = VoidGlowPurple, fontSize = 12.sp)
            VoidBody(
                text = "%.1f / %d MB today".format(mb, capMb),
                color = accent,
                fontSize = 11.sp
            )
            LinearProgressIndicator(
                progress = { frac },
                modifier = Modifier.fillMaxWidth(),
                color = accent,
                trackColor = VoidDim.copy(alpha = 0.3f)
            )
            // This uses the same clamped fraction as the red accent, so both switch together.
            VoidBody(
                text = if (frac >= 1f) "Cap reached — decoy engine pauses until tomorrow."
                       else "Estimated decoy traffic. Chaff stops when cap is hit."
            )
        }
    }
}
