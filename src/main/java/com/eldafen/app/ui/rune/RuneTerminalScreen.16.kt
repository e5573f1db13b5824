package com.eldafen.app.ui.rune

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope

/** Empties the input field after a send and briefly suppresses IME echo of the sent line. */
private fun clearDraft(
    lastSubmittedNorm: MutableState<String>,
    suppressImeUntilMs: MutableState<Long>,
    draft: MutableState<TextFieldValue>,
    justSent: String,
) {
    lastSubmittedNorm.value = normDraft(justSent)
    // The sent line stays normalized for 1.2 s, so IME text that echoes it back inside that window
    // can be matched against it.
    suppressImeUntilMs.value = System.currentTimeMillis() + 1_200L
    draft.value = TextFieldValue("", TextRange(0))
}

private fun paintForgeLocalAck(
    pipeMode: Boolean,
    stickToBottom: MutableState<Boolean>,
    localForgeAck: MutableState<String>,
    localForgeAckUntilMs: MutableState<Long>,
) {
    // In pipe mode no card is painted; only the view is pinned to the bottom.
    if (pipeMode) {
        stickToBottom.value = true
        return
    }
    val now = System.currentTimeMillis()
    localForgeAck.value =
        "── You ──\n" +
            "> forge\n\n" +
            "── Forge ──\n" +
            "Ready.\n" +
            "Open: vw ai grade · store b417 hold · charts after AI.\n" +
            "Say the task."
    // The local acknowledgement is shown for 12 s from now.
    localForgeAckUntilMs.value = now + 12_000L
    stickToBottom.value = true
}

private fun paintYouLocalCard(
    pipeMode: Boolean,
    submittedLog: MutableState<String>,
    viewScrollback: MutableState<String>,
    stickToBottom: MutableState<Boolean>,
    heldDisplay: MutableState<String?>,
    clean: String,
) {
    if (pipeMode) return
    val t0 = normalizeSubmitUserText(clean).trim()
    // If normalization blanks the text, the plainly trimmed input is used instead.
    val t = t0.ifBlank { clean.trim() }
    if (t.isEmpty()) return
    val low = t.lowercase()
    // Wake words produce no "You" card.
    if (low == "forge" || low == "forgeforge" || low == "forge forge") return
    if (isBareForgeWake(t)) return
    val quoted =
        t.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n") { ln ->
                val s = ln.trim()
                when {
                    // Lines already starting with a prompt marker are kept as typed; all others
                    // get a "> " prefix.
                    s.startsWith(">") || s.startsWith("~") || s.startsWith("❯") || s.startsWith("›") -> s
                    else -> "> $s"
                }
            }
    if (quoted.isBlank()) return
    val card = "── You ──\n$quoted\n"
    submittedLog.value =
        if (submittedLog.value.isBlank()) card
        else submittedLog.value.trimEnd() + "\n\n" + card
    viewScrollback.value = appendTuiArchive(viewScrollback.value, card.trimEnd())
    // The held display is cleared only when the view is not following the bottom.
    if (!stickToBottom.value) heldDisplay.value = null
}

private fun isForgeWakeSubmit(txt: String): Boolean {
    val v = txt.trim().lowercase()
    if (v.isEmpty()) return false
    if (isBareForgeWake(v)) return true
    when (v) {
        "forgeforge", "forge forge", "~ forge", "> forge" -> return true
    }
    // Matches "forge", ">forge!" and "> forge forge?", but not "forged".
    return Regex("""^>?\s*forge(\s*forge)?[!.?]*$""").matches(v)
}

/** Erases the PTY input line and retypes [clean] in its place. */
private fun RuneShellSession.rewritePtyInputLine(
    draft: MutableState<TextFieldValue>,
    raw: String,
    clean: String,
    force: Boolean = false,
) {
    // With no old text there is nothing to erase, so clean is just typed.
    if (raw.isEmpty() && clean.isEmpty()) return
    if (raw.isEmpty()) {
        if (clean.isNotEmpty()) write(clean)
        return
    }
    // Unless forced, an unchanged line is left alone.
    if (!force && raw == clean) return
    // The erase pairs cover the longest of the three texts plus 16. For example, raw 5, clean 3
    // and draft 10 give 26 pairs.
    val eraseN = maxOf(raw.length, clean.length, draft.value.text.length) + 16
    repeat(eraseN) {
        write(8)
        write(127)
    }
    // This sequence runs after the erase pairs and before the retype; writeCleanPtyLine runs it
    // both before and after.
    write(21)
    write(1)
    write(11)
    write(21)
    if (clean.isNotEmpty()) write(clean)
}

private fun RuneShellSession.writeCleanPtyLine(clean: String) {
    write(21)
    write(1)
    write(11)
    write(21)
    // For example, clean of 10 chars gives 42 pairs; the count is capped at 120.
    val eraseN = (clean.length + 32).coerceAtMost(120)
    repeat(eraseN) {
        write(8)
        write(127)
    }
    write(21)
    if (clean.isNotEmpty()) write(clean)
}

/** Records a submitted command for bash-style recall; forge wake words are skipped. */
private fun pushCommandHistory(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    commandHistoryDraftBackup: MutableState<String>,
    cmd: String,
) {
    val c = cmd.trimEnd()
    if (c.isEmpty() || isBareForgeWake(c) || isForgeWakeSubmit(c)) return
    val next = commandHistory.value.toMutableList()
    // A repeat of the newest entry is not stored again, but browsing still resets to the end.
    if (next.lastOrNull() == c) {
        commandHistoryIdx.value = next.size
        return
    }
    next.add(c)
    // At most 40 entries are kept; the oldest are dropped first.
    while (next.size > 40) next.removeAt(0)
    commandHistory.value = next
    // An index equal to size means the live draft is being edited rather than history.
    commandHistoryIdx.value = next.size
    commandHistoryDraftBackup.value = ""
}

private fun recallCommandHistory(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    draft: MutableState<TextFieldValue>,
    commandHistoryDraftBackup: MutableState<String>,
    goOlder: Boolean,
): Boolean {
    val hist = commandHistory.value
    if (hist.isEmpty()) return false
    if (commandHistoryIdx.value !in hist.indices) {
        // DOWN outside history returns false, so the key falls through to transcript scrolling.
        if (!goOlder) return false
        // The live draft is saved on the first UP so that moving DOWN past the newest entry
        // restores it.
        commandHistoryDraftBackup.value = draft.value.text
        commandHistoryIdx.value = hist.size
    }
    if (goOlder) {
        // At the oldest entry, UP keeps showing that entry.
        if (commandHistoryIdx.value <= 0) {
            val t = hist.first()
            draft.value = TextFieldValue(t, TextRange(t.length))
            return true
        }
        commandHistoryIdx.value = commandHistoryIdx.value - 1
    } else {
        if (commandHistoryIdx.value >= hist.lastIndex) {
            commandHistoryIdx.value = hist.size
            val t = commandHistoryDraftBackup.value
            draft.value = TextFieldValue(t, TextRange(t.length))
            return true
        }
        commandHistoryIdx.value = commandHistoryIdx.value + 1
    }
    val t = hist[commandHistoryIdx.value.coerceIn(0, hist.lastIndex)]
    draft.value = TextFieldValue(t, TextRange(t.length))
    return true
}

private fun handleScrollOrHistoryKey(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    draft: MutableState<TextFieldValue>,
    commandHistoryDraftBackup: MutableState<String>,
    charHeightPx: Float,
    session: RuneShellSession,
    scrollState: ScrollState,
    scope: CoroutineScope,
    liveFrameRef: State<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    heldDisplay: MutableState<String?>,
    stickToBottom: MutableState<Boolean>,
    leaveStickAtMs: MutableState<Long>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeMode: Boolean,
    pipeActivePaint: String,
    pipeScrollBank: MutableState<String>,
    lastSealedPrompt: MutableState<String?>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
    label: String,
): Boolean {
    // If recall does not use UP or DOWN, the key scrolls the transcript.
    when (label) {
        "UP" -> if (recallCommandHistory(
                commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, goOlder = true,
            )
        ) {
            return true
        }
        "DOWN" -> if (recallCommandHistory(
                commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, goOlder = false,
            )
        ) {
            return true
        }
    }
    return scrollTranscriptByKey(
        charHeightPx,
        session,
        scrollState,
        scope,
        liveFrameRef,
        viewScrollback,
        tuiArchive,
        heldDisplay,
        stickToBottom,
        leaveStickAtMs,
        ignoreProgrammaticScrollUntilMs,
        pipeMode,
        pipeActivePaint,
        pipeScrollBank,
        lastSealedPrompt,
        submittedLog,
        ptyDisplay,
        altScreen,
        label,
    )
}

/** Returns the normalized form of [text] when normalization changes it, else [text] unchanged. */
private fun maybeCollapseDraftText(text: String): String {
    val t = text.trimEnd()
    val c = normalizeSubmitUserText(t)
    // An empty normalization keeps the original text, trailing whitespace included.
    return if (c != t && c.isNotEmpty()) c else text
}

/** Retypes a forge wake line on the PTY as a single `forge`; other input is retyped normalized. */
private fun RuneShellSession.normalizeForgeWakeOnPty(draft: MutableState<TextFieldValue>, raw: String) {
    val low = raw.trim().lowercase()
    val t = low.removePrefix(">").removePrefix("~").removePrefix("❯").trim()
    val clean =
        when {
            // Any line beginning with "forgeforge" collapses to "forge", including text that
            // follows it.
            t.startsWith("forgeforge") -> "forge"
            t.matches(Regex("^forge\\s+forge[!.?]*$")) -> "forge"
            t.matches(Regex("^forge[!.?]*$")) -> "forge"
            isBareForgeWake(t) -> "forge"
            else -> normalizeSubmitUserText(raw.trimEnd()).ifBlank { "forge" }
        }
    // The rewrite is forced, so the line is retyped even when clean equals raw.
    rewritePtyInputLine(draft, raw, clean, force = true)
}

/** Retypes the PTY line as its normalized form and returns that text. */
private fun RuneShellSession.applyHalfGlueOnPty(draft: MutableState<TextFieldValue>, raw: String): String {
    val clean = normalizeSubmitUserText(raw.trimEnd()).trim()
    rewritePtyInputLine(draft, raw, clean, force = true)
    return clean
}
