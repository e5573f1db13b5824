package com.eldafen.app.ui.rune

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.engine.rune.RuneShellSession
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/*
 * Takes a line the user has entered, decides whether it is sent as a forge wake, a direct
 * agent line, or a shell command, and then records the submission and starts the follow-up
 * polling on the shell session.
 */
private fun submitLine(
    liveFrameRef: State<String>,
    pipeMode: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    session: RuneShellSession,
    draft: MutableState<TextFieldValue>,
    altScreen: MutableState<Boolean>,
    submitInFlight: MutableState<Boolean>,
    lastSubmittedNorm: MutableState<String>,
    suppressImeUntilMs: MutableState<Long>,
    stickToBottom: MutableState<Boolean>,
    localForgeAck: MutableState<String>,
    localForgeAckUntilMs: MutableState<Long>,
    lastForgeWakeMs: MutableState<Long>,
    lastDedupeSubmit: MutableState<String>,
    lastDedupeSubmitMs: MutableState<Long>,
    archiveArmed: MutableState<Boolean>,
    tuiArchive: MutableState<String>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    heldDisplay: MutableState<String?>,
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    commandHistoryDraftBackup: MutableState<String>,
    lastInterjectMs: MutableState<Long>,
    turnBodyFlushed: MutableState<Boolean>,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastDumpMs: MutableState<Long>,
    ctx: Context,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    val rawForEnter = draft.value.text
    // The draft is rewritten only when collapsing changed it, with the cursor placed at the end.
    val rawNorm = maybeCollapseDraftText(rawForEnter)
    if (rawNorm != rawForEnter) {
        draft.value = TextFieldValue(rawNorm, TextRange(rawNorm.length))
    }
    val raw = rawNorm
    val liveSnapshot = liveFrameRef.value
    val looksLikeFullscreenTui = altScreen.value || isGrokLikeFrame(liveSnapshot)
    val isForgeWake = isForgeWakeSubmit(raw)
    val now = System.currentTimeMillis()
    // A fullscreen submit is still writing or polling, so this line is dropped rather than queued.
    // The draft is still cleared. Only the fullscreen branch sets this flag, and its finally block
    // resets it even if the write or poll throws or is cancelled.
    if (submitInFlight.value) {
        clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
        return
    }
    // A forge wake is always logged and sent to the agent as the literal "forge".
    var submittedForLog = "forge"
    if (looksLikeFullscreenTui) {
        var toPty = if (isForgeWake) {
            submittedForLog
        } else {
            val fixed = normalizeSubmitUserText(raw.trimEnd()).trim()
            // If normalization blanks the line, the trimmed raw text is logged and sent instead.
            submittedForLog = fixed.ifBlank { raw.trim() }
            submittedForLog
        }
        // Non-wake lines get chart intents expanded before they go to the agent.
        if (!isForgeWake) {
            toPty = expandChartIntentForAgent(toPty)
        }
        if (isForgeWake) {
            paintForgeLocalAck(pipeMode, stickToBottom, localForgeAck, localForgeAckUntilMs)
            // Forge wakes are throttled to one per 4000 ms. The local ack is painted before this
            // check, so a repeated tap still shows feedback but sends nothing. Zero means no wake
            // has been sent yet.
            if (lastForgeWakeMs.value > 0L && now - lastForgeWakeMs.value < 4000L) {
                clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
                return
            }
            lastForgeWakeMs.value = now
        } else {
            // The same non-empty line within 2500 ms of the previous one is treated as a double
            // Enter and discarded. Empty text is never recorded, so it is never deduplicated.
            if (submittedForLog.isNotEmpty() &&
                submittedForLog == lastDedupeSubmit.value &&
                (now - lastDedupeSubmitMs.value) < 2500L
            ) {
                clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
                return
            }
            if (submittedForLog.isNotEmpty()) {
                lastDedupeSubmit.value = submittedForLog
                lastDedupeSubmitMs.value = now
            }
        }
        // Local echo cards and archive checkpoints happen only outside pipe mode.
        if (!pipeMode) {
            // Once armed, archiving stays armed, so every later fullscreen submit checkpoints the
            // live frame first.
            if (archiveArmed.value || isGrokLikeFrame(liveSnapshot)) {
                archiveArmed.value = true
                checkpointLiveIntoArchive(
                    liveFrameRef = liveFrameRef,
                    tuiArchive = tuiArchive,
                    session = session,
                    lastSealedPrompt = lastSealedPrompt,
                    viewScrollback = viewScrollback,
                )
            }
            if (!isForgeWake && raw.isNotEmpty()) {
                val echo = submittedForLog.ifBlank { raw }
                paintYouLocalCard(pipeMode, submittedLog, viewScrollback, stickToBottom, heldDisplay, echo)
            }
        }
        if (!isForgeWake && raw.isNotEmpty()) {
            pushCommandHistory(
                commandHistory,
                commandHistoryIdx,
                commandHistoryDraftBackup,
                submittedForLog.ifBlank { raw },
            )
        }
        stickToBottom.value = true
        heldDisplay.value = null
        lastInterjectMs.value = now
        submitInFlight.value = true
        clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, submittedForLog.ifBlank { raw })
        turnBodyFlushed.value = false
        scope.launch {
            try {
                // The text and the Enter byte (13) go out as separate writes, 140 ms apart.
                // Polling then starts 280 ms after Enter.
                writeCleanPtyLine(session, toPty)
                delay(140)
                session.write(13)
                delay(280)
                pollAfterCommand(
                    session, pipeMode, scope,
                    lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                    lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                    heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                    stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                    ctx, focusRequester, keyboardController, false,
                )
                val nowHold = liveFrameRef.value
                // The forge ack is cleared only once the live frame has real content: more than 80
                // characters and no "Waiting for resp" marker. Otherwise it lapses on its own
                // timeout.
                if (nowHold.length > 80 && !nowHold.contains("Waiting for resp")) {
                    localForgeAck.value = ""
                    localForgeAckUntilMs.value = 0L
                }
            } finally {
                submitInFlight.value = false
            }
        }
        return
    }
    var cmd = RunePasteRunner.normalizeForSubmit(raw)
    cmd = normalizeSubmitUserText(cmd)
    // The draft is cleared before the empty and duplicate checks, so even a dropped line empties
    // the input.
    clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
    if (!pipeMode && archiveArmed.value) {
        checkpointLiveIntoArchive(
            liveFrameRef = liveFrameRef,
            tuiArchive = tuiArchive,
            session = session,
            lastSealedPrompt = lastSealedPrompt,
            viewScrollback = viewScrollback,
        )
    }
    // A blank line still sends Enter, so the shell gets a bare return.
    if (cmd.isEmpty()) {
        session.write(13)
        return
    }
    if (isForgeWakeSubmit(cmd)) {
        if (!pipeMode) {
            paintForgeLocalAck(pipeMode, stickToBottom, localForgeAck, localForgeAckUntilMs)
            submittedLog.value += "rune$ forge\n"
        }
        session.write("forge")
        session.write(13)
        scope.launch {
            pollAfterCommand(
                session, pipeMode, scope,
                lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                ctx, focusRequester, keyboardController, true,
            )
        }
        return
    }
    // The shell path uses a shorter 2000 ms window. It shares lastDedupeSubmit with the fullscreen
    // path, which compares the normalized text instead.
    if (cmd == lastDedupeSubmit.value && (now - lastDedupeSubmitMs.value) < 2000L) {
        return
    }
    lastDedupeSubmit.value = cmd
    lastDedupeSubmitMs.value = now
    pushCommandHistory(
        commandHistory, commandHistoryIdx, commandHistoryDraftBackup, cmd,
    )
    // Single-line commands with no heredoc marker get an explicit Enter. Multi-line pastes go out
    // as one normalized payload with no extra Enter added here.
    if (!cmd.contains('\n') && !cmd.contains("<<")) {
        session.write(cmd)
        session.write(13)
        scope.launch {
            val hintApiClipMut = cmd.contains("termux-clipboard") || cmd.contains("termux-notification")
            val hintVwCli = cmd.trimStart().startsWith("vw") || cmd.trimStart() == "vw"
            val hintLocalCli =
                cmd.startsWith("pkg ") ||
                    cmd.startsWith("apt") ||
                    cmd.contains(" pkg ") ||
                    hintApiClipMut ||
                    hintVwCli
            pollAfterCommand(
                session, pipeMode, scope,
                lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                ctx, focusRequester, keyboardController, hintLocalCli,
            )
            // The clipboard text is read from the cache file after the transcript refresh. It is
            // echoed only if the transcript does not already contain it. An unreadable or empty
            // file echoes nothing.
            if (cmd.trim() == "termux-clipboard-get") {
                pullTranscript(
                    session, pipeMode, scope,
                    lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                    lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                    heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                    stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                    ctx,
                )
                val clip = File(
                    RunePaths.homeDir(ctx),
                    ".rune-api/clipboard.cache",
                ).let { f -> runCatching { f.readText() }.getOrNull().orEmpty().trim() }
                if (clip.isNotEmpty() && !ptyTranscript.value.contains(clip)) {
                    submittedLog.value += clip + "\n"
                }
            }
        }
        return
    }
    val payload = RunePasteRunner.normalizeForPty(cmd)
    submittedLog.value += "rune$ <paste & run>\n$payload\n"
    session.write(payload)
    scope.launch {
        pollAfterCommand(
            session, pipeMode, scope,
            lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
            stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
            ctx, focusRequester, keyboardController, true,
        )
    }
}
