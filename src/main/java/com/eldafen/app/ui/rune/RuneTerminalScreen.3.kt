/*
 * Renders the setup status of Rune Core as a centered column that shows exactly one of three
 * states, chosen from the caller's installing flag and error text. Progress text, percentage and
 * the retry callback all come from the caller. A fixed descriptive footer follows whichever state
 * is shown.
 */
package com.eldafen.app.ui.rune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed

@Composable
private fun SetupPanel(
    installing: Boolean,
    progress: String,
    progressPct: Int,
    error: String?,
    accent: Color,
    onRetry: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Installing is checked first, so a non-null error is hidden while installing is true. The
        // error view appears only once installing turns false.
        if (installing) {
            CircularProgressIndicator(color = accent)
            Text(
                text = progress.ifBlank { "Setting up Rune Core…" },
                color = VoidNeonGreen,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 16.dp),
            )
            LinearProgressIndicator(
                progress = { progressPct / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 12.dp),
            )
        } else if (error != null) {
            Text(
                text = "Rune Core setup failed",
                color = accent,
                fontFamily = FontFamily.Monospace,
                fontSize = 16.sp,
            )
            Text(
                text = error,
                color = VoidRed,
                fontSize = 10.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
            )
            // Only hands the tap to the caller's onRetry; this panel keeps no state of its own to
            // reset.
            Button(onClick = onRetry) { Text("Retry install") }
        } else {
            // Reached when setup is neither running nor failed, and shows an indeterminate spinner
            // with no percentage.
            CircularProgressIndicator(color = accent)
            Text(
                text = "Starting Rune Core…",
                color = VoidNeonGreen,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(top = 16.dp),
            )
        }
        // Sits outside the if/else chain, so it appears under all three states.
        Text(
            text = "A real Linux shell on your phone — bash, packages, SSH, Python, " +
                "and Void Walker tools. First open sets itself up; you don’t need a separate terminal app.",
            color = VoidDim,
            fontSize = 10.sp,
            modifier = Modifier.padding(top = 20.dp),
        )
    }
}
