/*
 * Shows the transcript text at full width through RuneTerminalTranscript, with canFocus set to
 * false so focus never lands on it.
 */
package com.eldafen.app.ui.rune

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.text.TextStyle

/**
 * Selectable full-width transcript that never takes focus itself.
 */
@Composable
fun RuneTerminalDisplay(terminalDisplay: String, mono: TextStyle) {
    // Blank or empty text becomes a single space, e.g. "" or "\n\n" becomes " ".
    val transcript = terminalDisplay.ifBlank { " " }
    RuneTerminalTranscript(
        transcript,
        mono,
        Modifier
            .fillMaxWidth()
            .focusProperties { canFocus = false },
        false,
        true,
    )
}
