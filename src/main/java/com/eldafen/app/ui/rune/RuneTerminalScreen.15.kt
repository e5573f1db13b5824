package com.eldafen.app.ui.rune

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal fun focusInput(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    showKeyboard: Boolean = true,
) {
    focusRequester.requestFocus()
    if (showKeyboard) {
        keyboard?.show()
        // The focus request and keyboard show are repeated 50 ms later, in case the first attempt
        // did not take effect. The retry uses the caller's scope and is cancelled with it.
        scope.launch {
            delay(50)
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
}

// Re-pulls the transcript a few times after a command; long-running commands are polled
// every 500 ms for 60 rounds and then get the input focus back without the keyboard.
private suspend fun pollAfterCommand(
    session: RuneShellSession,
    pipeMode: Boolean,
    scope: CoroutineScope,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    altScreen: MutableState<Boolean>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    heldDisplay: MutableState<String>,
    lastInterjectMs: MutableState<Long>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    archiveArmed: MutableState<Boolean>,
    turnBodyFlushed: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    lastDumpMs: MutableState<Long>,
    context: Context,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    longRunning: Boolean,
) {
    if (longRunning) {
        repeat(60) {
            delay(500)
            pullTranscript(
                session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
                stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
                tuiArchive, lastDumpMs, context,
            )
        }
        // One extra pull straight after the 60th, making 61 pulls over about 30 s.
        pullTranscript(
            session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
            stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
            tuiArchive, lastDumpMs, context,
        )
        // With showKeyboard false, focus is requested once and no delayed retry is launched.
        focusInput(focusRequester, keyboard, scope, showKeyboard = false)
        return
    }
    // Short commands get six pulls with growing gaps of 60, 120, … 360 ms, about 1.26 s in all.
    // Focus is left alone on this path.
    repeat(6) { i ->
        delay(60L * (i + 1))
        pullTranscript(
            session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
            stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
            tuiArchive, lastDumpMs, context,
        )
    }
}

/**
 * CRLF is replaced before lone CR so each Windows line break becomes one newline, not two. Blank
 * or whitespace-only drafts normalise to "".
 */
private fun normDraft(s: String): String =
    s.replace("\r\n", "\n").replace('\r', '\n').trim()
