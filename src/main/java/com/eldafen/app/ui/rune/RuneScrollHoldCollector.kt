/*
 * Turns each (scroll value, max) pair into a choice between sticking to the live bottom and
 * holding a frozen history snapshot in heldDisplay. The previous value and max are saved on every
 * emit and compared with the new pair to tell user drags from content growth. Dragging up more
 * than 1.5 line heights while stuck builds the snapshot via expandHistoryForScroll and opens a
 * 2.5-second window in which scroll changes are ignored. Dragging back near the bottom clears the
 * snapshot and sticks again.
 */
package com.eldafen.app.ui.rune

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldafen.app.engine.rune.RuneShellSession
import kotlin.Pair
import kotlinx.coroutines.flow.FlowCollector

/** Scroll lock / free history read — direction decides lock vs free. */
internal class RuneScrollHoldCollector(
    private val charHeightPx: Float,
    private val leaveStickAtMs: MutableState<Long>,
    private val ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    private val lastScrollValueForHold: MutableState<Int>,
    private val lastMaxForHold: MutableState<Int>,
    private val stickToBottom: MutableState<Boolean>,
    private val heldDisplay: MutableState<String?>,
    private val pipeMode: Boolean,
    private val pipeActivePaint: String,
    private val liveFrameRef: State<String>,
    private val pipeScrollBank: MutableState<String>,
    private val tuiArchive: MutableState<String>,
    private val session: RuneShellSession,
    private val lastSealedPrompt: MutableState<String>,
    private val viewScrollback: MutableState<String>,
    private val submittedLog: MutableState<String>,
    private val ptyDisplay: MutableState<String>,
    private val altScreen: MutableState<Boolean>,
) : FlowCollector<Pair<Int, Int>> {
    override suspend fun emit(pair: Pair<Int, Int>) {
        val (value, max) = pair
        val now = System.currentTimeMillis()

        // Within 2.5 s of leaving the bottom, no branch re-sticks.
        val inLeaveGrace = now - leaveStickAtMs.value < 2500L
        val ignoreProg = now < ignoreProgrammaticScrollUntilMs.value
        // With charHeightPx 20, a downward move of more than 30 px counts; it is read from the old
        // baseline before that baseline is overwritten below.
        val userScrolledDown = !ignoreProg && (value - lastScrollValueForHold.value > charHeightPx * 1.5f)
        val prevValue = lastScrollValueForHold.value
        val prevMax = lastMaxForHold.value
        lastScrollValueForHold.value = value
        lastMaxForHold.value = max

        // Nothing to scroll: leave the lock state untouched.
        if (max <= 0) {
            if (!stickToBottom.value && heldDisplay.value != null) {
                return
            }
            return
        }

        if (heldDisplay.value != null && !stickToBottom.value) {
            // Max rising while value stays put is new output, not a drag, e.g. max 800 to 840 with
            // value 500 to 500.
            val maxGrewOnly = max > prevMax && value <= prevValue + 1
            if (maxGrewOnly || ignoreProg || inLeaveGrace) return
            val nearBottomHeld = (max - value) < charHeightPx * 2.5f
            if (nearBottomHeld && userScrolledDown) {
                stickToBottom.value = true
                heldDisplay.value = null
            }
            return
        }

        if (stickToBottom.value) {
            val userScrolledUp = !ignoreProg && (prevValue - value > charHeightPx * 1.5f)
            if (!userScrolledUp) return
            leaveStickAtMs.value = now
            // Keeps the jump caused by swapping in the snapshot from reading as a user scroll.
            ignoreProgrammaticScrollUntilMs.value = now + 2500
            heldDisplay.value = expandHistoryForScroll(
                pipeMode, pipeActivePaint, liveFrameRef, pipeScrollBank,
                tuiArchive, session, lastSealedPrompt, viewScrollback,
                submittedLog, ptyDisplay, altScreen,
            )
            stickToBottom.value = false
            return
        }

        // Without a snapshot the bottom band is wider, e.g. under 90 px from max at charHeightPx
        // 20.
        val nearBottom = (max - value) < charHeightPx * 4.5f
        if (nearBottom) {
            if (inLeaveGrace) return
            if (ignoreProg) return
            val maxGrewOnly = value <= prevValue + 1 && max > prevMax
            if (maxGrewOnly && !userScrolledDown) return
            stickToBottom.value = true
            heldDisplay.value = null
        }
    }
}
