package com.eldafen.app.ui.rune

import android.content.Context
import androidx.compose.runtime.MutableState
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import java.io.File

/**
 * Pulls the session's text into UI state at most once per throttle gap. Pipe mode keeps a painted
 * canvas and a scroll bank; otherwise TUI frames are compared to arm, seal and bank turns.
 */
private fun pullTranscript(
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
    heldDisplay: MutableState<String?>,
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
    force: Boolean,
) {
    val nowGate = System.currentTimeMillis()
    // Typing means a draft edit within the last 1800 ms. For example, an edit at 1000 and a pull
    // at 2500 counts as typing, so 140 ms must pass since the last pull.
    val typing = nowGate - lastDraftEditMs.value < 1800L
    val minGap = when {
        // Poll more slowly while the operator is typing.
        typing -> 140L
        else -> 85L    // ~12 fps soft ceiling
    }
    if (!force && nowGate - lastPullAtMs.value < minGap) return
    // Stamped before the session read, so a pull that throws still uses up its slot.
    lastPullAtMs.value = nowGate
    // If anything below throws, treat it as an idle frame.
    val displayUtf8: String
    val mainUtf8: String
    val pick: String
    try {
        altScreen.value = session.isUsingAlternateBuffer
        displayUtf8 = session.displayText ?: ""
        mainUtf8 = if (pipeMode) "" else (session.transcriptGridText ?: "")
    } catch (e: Throwable) {
        return
    }
    if (!pipeMode && mainUtf8 != ptyTranscript.value) ptyTranscript.value = mainUtf8

    // Pipe mode paints the display text only; sparse frames never replace the last good paint.
    if (pipeMode) {
        // The session copies only fill blank local state; a non-blank local value always wins.
        if (lastGoodPipePaint.value.isBlank() && session.lastGoodPipePaint.isNotBlank())
            lastGoodPipePaint.value = session.lastGoodPipePaint
        if (pipeScrollBank.value.isBlank() && session.pipeScrollBankCache.isNotBlank())
            pipeScrollBank.value = session.pipeScrollBankCache
        pick = trimTrailingGridPadding(displayUtf8)
        val painted = RunePipePaint.paintPipeLive(pick)
        // Returns before ptyDisplay and prev state change, so the next non-sparse frame is still
        // compared with the last accepted one.
        if (RunePipePaint.isSparseLiveFrame(painted)) {
            return
        }
        if (pick == ptyDisplay.value) {
            // Same snapshot: refresh the canvas only; the display and the bank stay as they are.
            lastGoodPipePaint.value = painted
            session.savePipePaint(painted, pipeScrollBank.value)
            return
        }
        ptyDisplay.value = pick
        // New frame: the canvas is this frame's paint.
        lastGoodPipePaint.value = painted
        val frameLines = painted.lines()
        // Rows that scrolled off the previous frame go to the bank.
        if (prevPipeFrameLines.value.isNotEmpty()) {
            val scrolledOff = RunePipePaint.linesScrolledOff(prevPipeFrameLines.value, frameLines)
            if (scrolledOff.isNotEmpty()) {
                pipeScrollBank.value =
                    RunePipePaint.appendBank(pipeScrollBank.value, scrolledOff.joinToString("\n"))
            }
        }
        // Turn boundary: bank the outgoing frame (or this one, if there was none).
        if (RunePipePaint.isTurnBoundary(prevPipePainted.value, painted)) {
            pipeScrollBank.value = RunePipePaint.sealSnapshotIfNew(
                pipeScrollBank.value,
                prevPipePainted.value.ifBlank { painted },
            )
        }
        // Updated only after the scroll-off and boundary checks, which both need the outgoing
        // frame.
        prevPipeFrameLines.value = frameLines
        prevPipePainted.value = painted
        session.savePipePaint(painted, pipeScrollBank.value)
        return
    }

    pick = pickRicherTranscript(displayUtf8, mainUtf8).let(::trimTrailingGridPadding)
    // Grok-shaped frames count as TUI frames even before the alternate buffer reports on.
    val grokLike = isGrokLikeFrame(pick)
    val frameChanged = pick != ptyDisplay.value
    if (frameChanged) ptyDisplay.value = pick

    // Held = operator is viewing history.
    val readingHistory = heldDisplay.value != null
    // Banking needs 1000 ms since the last interjection and 1800 ms since the last bank.
    val bankDue =
        !readingHistory &&
            (nowGate - lastInterjectMs.value >= 1000L) &&
            (nowGate - lastBankMs.value >= 1800L)
    val frameReaderOk = !isSparseTerminalFrame(pick)
    val readableFrame = (altScreen.value || grokLike) && frameReaderOk
    // An unchanged frame with no bank due and no force does no further work.
    if (!frameChanged && !bankDue && !force) return
    if (readableFrame && frameChanged) {
        val curr = gridLines(pick)
        val prev = prevFrameLines.value
        val currBody = bodyLinesOrdered(pick)
        val prevBody = if (prev.isNotEmpty()) bodyLinesOrdered(prev.joinToString("\n")) else emptyList()
        val currIsTerminal = currBody.any(::isRealUserPromptLine)
        val newPromptHook = pick.contains("user_prompt_submit")
        val turnDoneHook = pick.contains("Turn completed") || pick.contains("stop [hooks") || pick.contains("stop[hooks")

        // ARM: operator prompt, prompt-submit hook, or turn-complete with a body.
        if ((currIsTerminal || newPromptHook || (turnDoneHook && currBody.size >= 2)) && !archiveArmed.value) {
            archiveArmed.value = true
        }

        if (archiveArmed.value) {
            val currUserPromptText = currBody.filter(::isRealUserPromptLine)
            val prevUserPromptText = prevBody.filter(::isRealUserPromptLine)
            val currLastUserKey = currUserPromptText.lastOrNull()?.let(::normalizeUserPromptText).orEmpty()
            val prevLastUserKey = prevUserPromptText.lastOrNull()?.let(::normalizeUserPromptText).orEmpty()
            // Both keys must be non-blank, so the first prompt seen never counts as new. The keys
            // are compared ignoring case.
            val newUserPrompt = currLastUserKey.isNotBlank() &&
                prevLastUserKey.isNotBlank() &&
                !currLastUserKey.equals(prevLastUserKey, ignoreCase = true)
            val interjectFire = newPromptHook || newUserPrompt
            if (interjectFire && !turnBodyFlushed.value) {
                // Interjection: follow the live tail, drop the held snapshot, seal the most
                // complete body seen so far and start the stable tracking over.
                lastInterjectMs.value = nowGate
                stickToBottom.value = true
                heldDisplay.value = null
                // Built before stableFrameText is cleared below, so it keeps the fullest body of
                // the ending turn.
                val interjectBundle =
                    if (stableFrameText.value.isNotBlank()) bodyLinesOrdered(stableFrameText.value)
                    else if (prevBody.size >= 2) prevBody else emptyList()
                turnBodyFlushed.value = false
                stableHits.value = 0
                stableFrameText.value = ""
                if (interjectBundle.isNotEmpty()) {
                    scope.launch {
                        // Gives up the thread once before sealing, so the seal does not run inline
                        // with this pull.
                        yield()
                        trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, interjectBundle)
                    }
                }
            } else if (interjectFire) {
                lastInterjectMs.value = nowGate
                stickToBottom.value = true
                heldDisplay.value = null
                turnBodyFlushed.value = false
                stableHits.value = 0
                stableFrameText.value = ""
            }

            // "Turn completed" seals the turn once the interject pause is over.
            if (turnDoneHook && nowGate - lastInterjectMs.value >= 1000L) {
                val turnStableText = stableFrameText.value
                val src =
                    if (turnStableText.isNotBlank() &&
                        turnStableText.length >= currBody.joinToString("\n").length / 2
                    ) bodyLinesOrdered(turnStableText)
                    else currBody
                val sealBody =
                    if (turnStableText.isNotBlank() && src !== prevBody) {
                        val stableLandBody = bodyLinesOrdered(turnStableText)
                        if (stableLandBody.isNotEmpty()) stableLandBody + src else src
                    } else src
                // The first successful seal latches the turn; later ones are forced.
                if (!turnBodyFlushed.value) {
                    if (trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, sealBody)) {
                        turnBodyFlushed.value = true
                    }
                } else {
                    trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, sealBody, force = true)
                }
            }
        }
        if (prev.isNotEmpty()) {
            val bodySim = lineSetSimilarity(prevBody, currBody)
            // The hit count rises only while consecutive bodies share at least 0.88 of their
            // lines.
            if (bodySim >= 0.88) {
                stableHits.value++
                // A stable but shorter repaint never replaces a fuller body.
                val needHits = if (nowGate - lastInterjectMs.value < 1000L) 3 else 5
                // Needs 3 hits within 1000 ms of an interjection, otherwise 5, and a body of at
                // least 3 lines. A body of equal length still replaces the stable text.
                if (stableHits.value >= needHits && currBody.size >= 3) {
                    val candBody = currBody.joinToString("\n")
                    if (candBody.length >= stableFrameText.value.length) {
                        stableFrameText.value = candBody
                    }
                }
            } else {
                // Low similarity resets the hit count; a middling one lowers it by one.
                if (bodySim < 0.45) stableHits.value = 0
                else stableHits.value = (stableHits.value - 1).coerceAtLeast(0)
            }
        }
        prevFrameLines.value = curr
    } else if (frameChanged && !altScreen.value && !grokLike) {
        prevFrameLines.value = emptyList()
        stableHits.value = 0
    }
    // Banking and the debug dump pause while history is held or during the interject pause.
    val bankPaused = readingHistory || nowGate - lastInterjectMs.value < 1000L
    if (!bankPaused && bankDue && (grokLike || altScreen.value)) {
        // Stamped even when the chunk is empty, so the next attempt waits another 1800 ms.
        lastBankMs.value = nowGate
        val chunk = bankableHistoryChunk(pick)
        if (chunk.isNotEmpty()) {
            val nextArchive = appendTuiArchive(viewScrollback.value, chunk)
            if (nextArchive != viewScrollback.value) {
                viewScrollback.value = nextArchive
                // The session archive follows the view only before the first chat turn; tuiArchive
                // follows it only while the rendered chat history is blank.
                if (session.chatTurnCount() == 0) session.conversationArchive = nextArchive
                if (session.renderChatHistory().isBlank()) tuiArchive.value = nextArchive
                refreshHistoryFromSession(session, viewScrollback, tuiArchive)
            }
        }
    }
    if (!bankPaused && !readingHistory && nowGate - lastDumpMs.value >= 3500L) {
        lastDumpMs.value = nowGate
        // Read here before the launch, so the file gets this pass's values. Write failures are
        // swallowed, and only the last 2500 chars are kept.
        val pickSnap = ptyDisplay.value
        val vaLen = viewScrollback.value.length
        val turnN = session.chatTurnCount()
        val meta =
            "alt=${altScreen.value} grok=$grokLike armed=${archiveArmed.value} turns=$turnN view=$vaLen dLen=${displayUtf8.length} mLen=${mainUtf8.length} pick=${pickSnap.length} b440=pipe-clean flushed=${turnBodyFlushed.value}"
        scope.launch(Dispatchers.IO) {
            runCatching {
                File(context.cacheDir, "rune-last-display.txt")
                    .writeText("$meta\n---PICK---\n${pickSnap.takeLast(2500)}\n")
            }
        }
    }
}
