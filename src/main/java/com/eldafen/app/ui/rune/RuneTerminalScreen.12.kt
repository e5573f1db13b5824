package com.eldafen.app.ui.rune

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

// Seals a finished prompt/answer turn into the session history. With allowUpgradeOnly, only a
// turn whose prompt was already sealed may be written again.
private fun trySealTurn(
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    bodyLines: List<String>,
    allowUpgradeOnly: Boolean = false,
): Boolean {
    val (prompt, answer) = extractPromptAndAnswer(bodyLines) ?: return false
    val norm = prompt.trim()
    // Only a trimmed prompt of 3 or more characters with an answer of 20 or more characters can be
    // sealed. Anything shorter returns false without touching the session.
    if (norm.length >= 3 && answer.length >= 20) {
        if (isLowQualityAnswer(answer)) {
            return false
        }
        // In upgrade-only mode the prompt must match, ignoring case, either the locally remembered
        // prompt or the session's last sealed user text.
        if (allowUpgradeOnly &&
            !norm.equals(lastSealedPrompt.value, ignoreCase = true) &&
            !norm.equals(session.lastSealedUser(), ignoreCase = true)
        ) {
            return false
        }
        // A repeat of the last sealed prompt needs an answer of at least 24 characters, so a
        // repeat with a 20 to 23 character answer is rejected.
        if (norm.equals(lastSealedPrompt.value, ignoreCase = true) && answer.length < 24) {
            return false
        }
        val ok = session.sealChatTurn(norm, answer)
        if (ok) {
            // The remembered prompt changes only when the session accepted the turn.
            lastSealedPrompt.value = norm
            refreshHistoryFromSession(session, viewScrollback, tuiArchive)
        }
        return ok
    }
    return false
}

private fun isGrokLikeFrame(text: String): Boolean = isGrokOrForgeFrame(text)

private fun checkpointLiveIntoArchive(
    liveFrameRef: State<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
): String {
    val body = liveFrameRef.value.trimEnd()
    // Blank or sparse frames are never sealed. The archive is returned unchanged either way.
    if (body.isNotBlank() && !isSparseTerminalFrame(body)) {
        trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, bodyLinesOrdered(body))
        return tuiArchive.value
    }
    return tuiArchive.value
}

// Builds the full text shown while the user scrolls back: history joined with the live frame.
internal fun expandHistoryForScroll(
    pipeMode: Boolean,
    pipeActivePaint: String,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
): String {
    if (pipeMode) {
        pipeScrollBank.value = RunePipePaint.sealSnapshotIfNew(pipeScrollBank.value, pipeActivePaint)
        return RunePipePaint.joinBankAndLive(pipeScrollBank.value, pipeActivePaint)
            .ifBlank { pipeActivePaint.ifBlank { " " } }
    }
    // The live frame is sealed first so the history read below can include the newest turn.
    checkpointLiveIntoArchive(liveFrameRef, tuiArchive, session, lastSealedPrompt, viewScrollback)
    refreshHistoryFromSession(session, viewScrollback, tuiArchive)
    val live = liveFrameRef.value.ifBlank {
        beatTermuxLiveView(mergeTerminalDisplay(submittedLog.value, ptyDisplay.value, altScreen.value))
    }
    val hist = historyForView(session, viewScrollback, tuiArchive)
    // Bank and local log are capped at the last 48000 and 8000 characters.
    val bank = viewScrollback.value.takeLast(48000)
    val local = submittedLog.value.takeLast(8000)
    // The bank and local log join the live frame only when live text exists. The local log is
    // never shown on its own.
    var joined = when {
        hist.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(hist, live)
        bank.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(bank, live)
        local.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(local, live)
        hist.isNotBlank() -> hist
        bank.isNotBlank() -> bank
        live.isNotBlank() -> live
        else -> " "
    }
    // Without turn headers, try to format the text into You/Forge blocks.
    if (!joined.contains("\u2500\u2500 You") && !joined.contains("\u2500\u2500 Forge")) {
        // The reformatted text is kept only if it actually produced You/Forge headers.
        val blocked = formatAsTurnBlocks(promoteBareUserPrompts(joined))
        if (blocked.isNotBlank() &&
            (blocked.contains("\u2500\u2500 You") || blocked.contains("\u2500\u2500 Forge"))
        ) {
            joined = blocked
        }
    }
    // Under 16 non-blank lines, the bank is prepended so there is something to scroll through.
    if (joined.lineSequence().count { it.isNotBlank() } < 16 && bank.isNotBlank()) {
        joined = joinArchiveAndLive(bank, joined)
    }
    // Never returns an empty string.
    return joined.ifBlank { " " }
}

// Leaves stick-to-bottom and swaps in the expanded history, then scrolls once the layout has room.
private fun leaveStickForHistory(
    scrollState: ScrollState,
    scope: CoroutineScope,
    heldDisplay: MutableState<String?>,
    leaveStickAtMs: MutableState<Long>,
    stickToBottom: MutableState<Boolean>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeMode: Boolean,
    pipeActivePaint: String,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
    positionAtBottom: Boolean = true,
) {
    val now = System.currentTimeMillis()
    val held = heldDisplay.value
    val heldLong = held != null && held.length >= 200
    val hasScrollRoom = scrollState.maxValue > 0
    // Within 600 ms of the last leave, the layout may not have measured the held text yet, so a
    // zero maxValue is tolerated.
    val layoutGrace = now - leaveStickAtMs.value < 600L
    // Already showing the held history: only refresh the timestamps.
    if (!stickToBottom.value && heldLong && (hasScrollRoom || layoutGrace)) {
        leaveStickAtMs.value = now
        ignoreProgrammaticScrollUntilMs.value = 2500L + now
        return
    }
    stickToBottom.value = false
    leaveStickAtMs.value = now
    ignoreProgrammaticScrollUntilMs.value = 2500L + now
    heldDisplay.value = expandHistoryForScroll(
        pipeMode,
        pipeActivePaint,
        liveFrameRef,
        pipeScrollBank,
        tuiArchive,
        session,
        lastSealedPrompt,
        viewScrollback,
        submittedLog,
        ptyDisplay,
        altScreen,
    )
    if (!positionAtBottom) {
        // Waits about 20 frames of 16 ms each. It scrolls to the top even if no room appeared.
        scope.launch {
            var attempt = 0
            // Wait up to 20 frames for the new content to be measured.
            while (scrollState.maxValue <= 0 && attempt < 20) {
                yield()
                delay(16L)
                attempt++
            }
            // Renewed here because the wait may have used part of the 2500 ms window.
            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
            scrollState.scrollTo(0)
        }
        return
    }
    scope.launch {
        var attempt = 0
        while (scrollState.maxValue <= 0 && attempt < 20) {
            yield()
            delay(16L)
            attempt++
        }
        // Jumps to the bottom only once the content is scrollable.
        if (scrollState.maxValue > 0) {
            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
            scrollState.scrollTo(scrollState.maxValue)
        }
    }
}
