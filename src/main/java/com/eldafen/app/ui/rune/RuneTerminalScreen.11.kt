package com.eldafen.app.ui.rune

import androidx.compose.runtime.MutableState
import com.eldafen.app.engine.rune.RuneShellSession

// Rebuilds the archived transcript from the session's sealed chat history and the dense view scrollback.
private fun refreshHistoryFromSession(
    session: RuneShellSession,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
) {
    // The archive is stored unscrubbed here; historyForView scrubs it when reading.
    val sealed = session.renderChatHistory()
    tuiArchive.value = when {
        sealed.isNotBlank() && viewScrollback.value.isNotBlank() ->
            mergeHistorySealedAndDense(sealed, viewScrollback.value)
        sealed.isNotBlank() -> sealed
        else -> viewScrollback.value
    }
}

// Falls back to the archived transcript when the view scrollback is blank.
private fun historyForView(
    session: RuneShellSession,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
): String {
    val sealed = scrubHistoryText(session.renderChatHistory())
    // A blank view scrollback falls back to the archive, so history still shows when the
    // scrollback is empty.
    val denseForMerge = scrubHistoryText(
        scrubContinuityDumpLines(viewScrollback.value.ifBlank { tuiArchive.value })
    )

    return when {
        sealed.isNotBlank() && denseForMerge.isNotBlank() ->
            scrubHistoryText(mergeHistorySealedAndDense(sealed, denseForMerge))
        sealed.isNotBlank() -> sealed
        // Only this dense-only branch is trimmed, keeping the last 48,000 characters (the newest
        // output) before capArchiveChars.
        denseForMerge.isNotBlank() -> capArchiveChars(denseForMerge.takeLast(48_000))
        else -> ""
    }
}
