package com.eldafen.app.ui.rune

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Handles one scroll key for the transcript and returns true when the key was consumed; any label
 * other than END, DOWN, PGDN, UP, PGUP or HOME returns false.
 */
private fun scrollTranscriptByKey(
    label: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    charHeightPx: Float,
    stickToBottom: MutableState<Boolean>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    leaveStickAtMs: MutableState<Long>,
    heldDisplay: MutableState<String>,
    tuiArchive: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    pipeActivePaint: String,
    altScreen: MutableState<Boolean>,
    lastSealedPrompt: MutableState<String>,
    pipeMode: Boolean,
    session: RuneShellSession,
): Boolean {
    // Fourteen character rows per page, clamped to 120..2000 px; e.g. charHeightPx 20 gives 280.
    val pageStep = (charHeightPx * 14f).toInt().coerceIn(120, 2000)
    val lineStep = charHeightPx.toInt().coerceIn(16, 80)
    val hasHistory = historyForView(session, viewScrollback, tuiArchive).isNotBlank() ||
        readViewScrollback(viewScrollback).isNotBlank() ||
        readTuiArchive(tuiArchive).isNotBlank() ||
        session.chatTurnCount() > 0
    // Read once here for the decisions below; the launched coroutines reread maxValue because
    // layout can change before they run.
    val maxNow = scrollState.maxValue

    return when (label) {
        "END" -> {
            writeStickToBottom(stickToBottom, true)
            writeHeldDisplay(heldDisplay, null)
            scope.launch {
                // Lets a pending layout pass grow the content before maxValue is read.
                yield()
                scrollState.scrollTo(scrollState.maxValue)
            }
            true
        }
        "DOWN", "PGDN" -> {
            val step = if (label == "PGDN") pageStep else lineStep
            // When already following the bottom with no scroll room, false is returned so the key
            // is left unused.
            if (!readStickToBottom(stickToBottom) || maxNow > 0) {
                scope.launch {
                    val target = (scrollState.value + step).coerceAtMost(scrollState.maxValue)
                    scrollState.scrollTo(target)
                    // Landing within 3.5 rows of the end counts as reaching the bottom; at
                    // charHeightPx 20 that is 70 px.
                    if (scrollState.maxValue - target < (charHeightPx * 3.5f)) {
                        writeStickToBottom(stickToBottom, true)
                        writeHeldDisplay(heldDisplay, null)
                    } else {
                        writeStickToBottom(stickToBottom, false)
                    }
                }
                true
            } else {
                false
            }
        }
        "UP", "PGUP", "HOME" -> {
            // Computed before leaveStickForHistory runs, since that call may change both states.
            val alreadyPinnedUp = readHeldDisplay(heldDisplay) != null && !readStickToBottom(stickToBottom)
            val wasFollowing = !alreadyPinnedUp && (readStickToBottom(stickToBottom) || maxNow <= 0)
            leaveStickForHistory(
                scrollState,
                scope,
                heldDisplay,
                leaveStickAtMs,
                stickToBottom,
                ignoreProgrammaticScrollUntilMs,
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
                label != "HOME" && wasFollowing,
            )
            if (label == "HOME") {
                scope.launch {
                    // Give layout a few frames to produce scroll room before jumping to the top.
                    for (attempt in 0 until 12) {
                        if (scrollState.maxValue > 0) break
                        yield(); delay(16)
                    }
                    // The ignore window is set just before each programmatic scrollTo, so it
                    // covers the scroll about to happen.
                    ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                    scrollState.scrollTo(0)
                }
                true
            } else {
                val step = if (label == "PGUP") pageStep else lineStep
                if (alreadyPinnedUp) {
                    scope.launch {
                        ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                        val target = (scrollState.value - step).coerceAtLeast(0)
                        scrollState.scrollTo(target)
                    }
                    true
                } else {
                    if (maxNow <= 0 && !hasHistory && historyForView(session, viewScrollback, tuiArchive).isBlank()) {
                        scope.launch {
                            // Scroll up once content appears; otherwise go back to following the bottom.
                            repeat(6) {
                                yield(); delay(16)
                                if (scrollState.maxValue > 0) {
                                    ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                                    val target = (scrollState.value - step).coerceAtLeast(0)
                                    scrollState.scrollTo(target)
                                    return@launch
                                }
                            }
                            writeStickToBottom(stickToBottom, true)
                            writeHeldDisplay(heldDisplay, null)
                        }
                        // Handled if there is history or the live frame has more than 8 lines.
                        hasHistory || liveFrameRef.value.lineSequence().count() > 8
                    } else {
                        scope.launch {
                            for (attempt in 0 until 8) {
                                if (scrollState.maxValue > 0) break
                                yield(); delay(16)
                            }
                            // When leaving live follow with PGUP, start from the bottom before paging up.
                            if (wasFollowing && label == "PGUP" && scrollState.maxValue > 0) {
                                ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                                scrollState.scrollTo(scrollState.maxValue)
                                yield()
                            }
                            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                            val target = (scrollState.value - step).coerceAtLeast(0)
                            scrollState.scrollTo(target)
                        }
                        true
                    }
                }
            }
        }
        else -> false
    }
}

private fun readLastPullAtMs(s: MutableState<Long>): Long = s.value
private fun writeLastPullAtMs(s: MutableState<Long>, v: Long) { s.value = v }
