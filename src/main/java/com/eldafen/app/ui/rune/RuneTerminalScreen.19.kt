package com.eldafen.app.ui.rune

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun RuneComposeTerminal_OadGlvw_getPipeEmuView(pipeEmuView: MutableState<RuneEmulatorView?>): RuneEmulatorView? = pipeEmuView.value
private fun RuneComposeTerminal_OadGlvw_setPipeEmuView(pipeEmuView: MutableState<RuneEmulatorView?>, view: RuneEmulatorView?) {
    pipeEmuView.value = view
}

// Repaints the pipe view, refocuses the input and pulls the transcript whenever the screen resumes.
private fun DisposableEffectScope.RuneComposeTerminal_OadGlvw_observeLifecycle(
    lifecycleOwner: LifecycleOwner,
    pipeMode: Boolean,
    pipeEmuView: MutableState<RuneEmulatorView?>,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    session: RuneShellSession,
    lastDraftEditMsDelegate: MutableState<Long>,
    lastPullAtMsDelegate: MutableState<Long>,
    altScreenDelegate: MutableState<Boolean>,
    ptyTranscriptDelegate: MutableState<String>,
    lastGoodPipePaintDelegate: MutableState<String>,
    pipeScrollBankDelegate: MutableState<String>,
    ptyDisplayDelegate: MutableState<String>,
    prevPipeFrameLinesDelegate: MutableState<List<String>>,
    prevPipePaintedDelegate: MutableState<String>,
    heldDisplayDelegate: MutableState<String>,
    lastInterjectMsDelegate: MutableState<Long>,
    lastBankMsDelegate: MutableState<Long>,
    prevFrameLinesDelegate: MutableState<List<String>>,
    archiveArmedDelegate: MutableState<Boolean>,
    turnBodyFlushedDelegate: MutableState<Boolean>,
    stickToBottomDelegate: MutableState<Boolean>,
    stableFrameTextDelegate: MutableState<String>,
    stableHitsDelegate: MutableState<Int>,
    lastSealedPromptDelegate: MutableState<String>,
    viewScrollbackDelegate: MutableState<String>,
    tuiArchiveDelegate: MutableState<String>,
    lastDumpMsDelegate: MutableState<Long>,
    context: Context,
): DisposableEffectResult {
    // Only ON_RESUME is handled; every other lifecycle event is ignored.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            if (pipeMode) {
                // The repaint runs only in pipe mode, and is skipped while no pipe view has been
                // set.
                RuneComposeTerminal_OadGlvw_getPipeEmuView(pipeEmuView)?.forceLayoutPaint("lifecycle-resume", true)
            }
            // Focus is requested before the transcript pull starts, so input is ready while the
            // pull runs.
            RuneComposeTerminal_OadGlvw_focusInput(focusRequester, keyboard, scope)
            RuneComposeTerminal_OadGlvw_pullTranscript(
                session,
                pipeMode,
                scope,
                lastDraftEditMsDelegate,
                lastPullAtMsDelegate,
                altScreenDelegate,
                ptyTranscriptDelegate,
                lastGoodPipePaintDelegate,
                pipeScrollBankDelegate,
                ptyDisplayDelegate,
                prevPipeFrameLinesDelegate,
                prevPipePaintedDelegate,
                heldDisplayDelegate,
                lastInterjectMsDelegate,
                lastBankMsDelegate,
                prevFrameLinesDelegate,
                archiveArmedDelegate,
                turnBodyFlushedDelegate,
                stickToBottomDelegate,
                stableFrameTextDelegate,
                stableHitsDelegate,
                lastSealedPromptDelegate,
                viewScrollbackDelegate,
                tuiArchiveDelegate,
                lastDumpMsDelegate,
                context,
                true,
            )
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a replaced owner, or a screen that has left
    // composition, from still receiving resume callbacks into its old state holders.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

/**
 * Reads the clipboard, announces the detected mode, clears the draft, then sends the text to the
 * session either as one script or as separate commands.
 */
private fun RuneComposeTerminal_OadGlvw_pasteAndRun(
    context: Context,
    scope: CoroutineScope,
    draftDelegate: MutableState<TextFieldValue>,
    session: RuneShellSession,
    submittedLogDelegate: MutableState<String>,
    pipeMode: Boolean,
    lastDraftEditMsDelegate: MutableState<Long>,
    lastPullAtMsDelegate: MutableState<Long>,
    altScreenDelegate: MutableState<Boolean>,
    ptyTranscriptDelegate: MutableState<String>,
    lastGoodPipePaintDelegate: MutableState<String>,
    pipeScrollBankDelegate: MutableState<String>,
    ptyDisplayDelegate: MutableState<String>,
    prevPipeFrameLinesDelegate: MutableState<List<String>>,
    prevPipePaintedDelegate: MutableState<String>,
    heldDisplayDelegate: MutableState<String>,
    lastInterjectMsDelegate: MutableState<Long>,
    lastBankMsDelegate: MutableState<Long>,
    prevFrameLinesDelegate: MutableState<List<String>>,
    archiveArmedDelegate: MutableState<Boolean>,
    turnBodyFlushedDelegate: MutableState<Boolean>,
    stickToBottomDelegate: MutableState<Boolean>,
    stableFrameTextDelegate: MutableState<String>,
    stableHitsDelegate: MutableState<Int>,
    lastSealedPromptDelegate: MutableState<String>,
    viewScrollbackDelegate: MutableState<String>,
    tuiArchiveDelegate: MutableState<String>,
    lastDumpMsDelegate: MutableState<Long>,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    val raw = RuneComposeTerminal_OadGlvw_readClipboardText(context)
    // A null clipboard becomes an empty string, so it takes the same "Clipboard empty" path as
    // text that sanitizing reduces to nothing.
    val clipboard = RunePasteRunner.sanitizeClipboard(raw ?: "")
    // On an empty clipboard, the draft is left as it was and nothing is written to the session.
    if (clipboard.isEmpty()) {
        Toast.makeText(context, "Clipboard empty", Toast.LENGTH_SHORT).show()
        return
    }
    val mode = RunePasteRunner.detectMode(clipboard)
    // The mode toast appears before anything is written, so it also shows when the later writes
    // fail.
    Toast.makeText(context, "Paste & Run: ${RunePasteRunner.summary(mode)}", Toast.LENGTH_SHORT).show()
    // The draft is cleared synchronously, before the coroutine starts, so it is already empty
    // while commands are still being written.
    RuneComposeTerminal_OadGlvw_setDraft(draftDelegate, TextFieldValue(""))
    scope.launch {
        when (mode) {
            is RunePasteRunner.PasteMode.Script -> {
                // The whole script goes out in a single write, with no separate terminator byte,
                // unlike Lines mode. pollAfterCommand then gets true in the slot that Lines mode
                // fills from isLongRunning.
                val script = RunePasteRunner.normalizeForPty(clipboard)
                // The log gets a fixed "<paste & run>" marker line followed by the script text,
                // rather than one prompt line per command.
                RuneComposeTerminal_OadGlvw_setSubmittedLog(submittedLogDelegate, "${RuneComposeTerminal_OadGlvw_getSubmittedLog(submittedLogDelegate)}rune$ <paste & run>\n$script\n")
                session.write(script)
                RuneComposeTerminal_OadGlvw_pollAfterCommand(
                    session,
                    pipeMode,
                    scope,
                    lastDraftEditMsDelegate,
                    lastPullAtMsDelegate,
                    altScreenDelegate,
                    ptyTranscriptDelegate,
                    lastGoodPipePaintDelegate,
                    pipeScrollBankDelegate,
                    ptyDisplayDelegate,
                    prevPipeFrameLinesDelegate,
                    prevPipePaintedDelegate,
                    heldDisplayDelegate,
                    lastInterjectMsDelegate,
                    lastBankMsDelegate,
                    prevFrameLinesDelegate,
                    archiveArmedDelegate,
                    turnBodyFlushedDelegate,
                    stickToBottomDelegate,
                    stableFrameTextDelegate,
                    stableHitsDelegate,
                    lastSealedPromptDelegate,
                    viewScrollbackDelegate,
                    tuiArchiveDelegate,
                    lastDumpMsDelegate,
                    context,
                    focusRequester,
                    keyboard,
                    true,
                )
                // Returning here skips the focusInput call at the end of the coroutine, so in
                // Script mode input focus is left to pollAfterCommand, which is handed
                // focusRequester and keyboard.
                return@launch
            }
            is RunePasteRunner.PasteMode.Lines -> {
                // Commands run strictly in list order, each logged, written and polled before the
                // next. An empty list writes nothing, but input is still refocused afterwards.
                for (command in mode.commands) {
                    RuneComposeTerminal_OadGlvw_setSubmittedLog(submittedLogDelegate, "${RuneComposeTerminal_OadGlvw_getSubmittedLog(submittedLogDelegate)}rune$ $command\n")
                    session.write(command)
                    // Each command is followed by its own one-byte write, so a command and its
                    // terminator reach the session as two writes.
                    session.write(13)
                    // The long-running flag is decided per command, so one slow line does not
                    // change how its neighbours are polled.
                    val longRunning = RunePasteRunner.isLongRunning(command)
                    RuneComposeTerminal_OadGlvw_pollAfterCommand(
                        session,
                        pipeMode,
                        scope,
                        lastDraftEditMsDelegate,
                        lastPullAtMsDelegate,
                        altScreenDelegate,
                        ptyTranscriptDelegate,
                        lastGoodPipePaintDelegate,
                        pipeScrollBankDelegate,
                        ptyDisplayDelegate,
                        prevPipeFrameLinesDelegate,
                        prevPipePaintedDelegate,
                        heldDisplayDelegate,
                        lastInterjectMsDelegate,
                        lastBankMsDelegate,
                        prevFrameLinesDelegate,
                        archiveArmedDelegate,
                        turnBodyFlushedDelegate,
                        stickToBottomDelegate,
                        stableFrameTextDelegate,
                        stableHitsDelegate,
                        lastSealedPromptDelegate,
                        viewScrollbackDelegate,
                        tuiArchiveDelegate,
                        lastDumpMsDelegate,
                        context,
                        focusRequester,
                        keyboard,
                        longRunning,
                    )
                }
            }
        }
        // This is reached only in Lines mode, after every command has been written and polled.
        RuneComposeTerminal_OadGlvw_focusInput(focusRequester, keyboard, scope)
    }
}

/**
 * These hold-tracking accessors are internal, unlike the private ones below, so code elsewhere in
 * the module can read and set the same state.
 */
internal fun RuneComposeTerminal_OadGlvw_getLastScrollValueForHold(lastScrollValueForHold: MutableState<Int>): Int = lastScrollValueForHold.value

internal fun RuneComposeTerminal_OadGlvw_setLastScrollValueForHold(lastScrollValueForHold: MutableState<Int>, value: Int) {
    lastScrollValueForHold.value = value
}

internal fun RuneComposeTerminal_OadGlvw_getLastMaxForHold(lastMaxForHold: MutableState<Int>): Int = lastMaxForHold.value

internal fun RuneComposeTerminal_OadGlvw_setLastMaxForHold(lastMaxForHold: MutableState<Int>, value: Int) {
    lastMaxForHold.value = value
}

private fun RuneComposeTerminal_OadGlvw_getLastStickMax(lastStickMax: MutableState<Int>): Int = lastStickMax.value

private fun RuneComposeTerminal_OadGlvw_setLastStickMax(lastStickMax: MutableState<Int>, value: Int) {
    lastStickMax.value = value
}

private fun RuneComposeTerminal_OadGlvw_getWorkStartMs(workStartMs: MutableState<Long>): Long = workStartMs.value

private fun RuneComposeTerminal_OadGlvw_setWorkStartMs(workStartMs: MutableState<Long>, value: Long) {
    workStartMs.value = value
}
