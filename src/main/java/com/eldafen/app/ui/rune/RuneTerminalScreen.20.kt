package com.eldafen.app.ui.rune

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.TextFieldValue
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope

// Rune terminal helpers: the key filter for the draft field and the classifiers that
// sort transcript lines by role.
private val RE_TOOL_LINE_VERB_STRICT = Regex(
    "^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task|Shell|Bash|Grep|Glob|Memory|Skill|List|Listed)\\b"
)
/** Diamond glyphs that mark Forge TUI tool rows. */
private val TOOL_DIAMOND_CHARS = charArrayOf('\u2666', '\u25C6', '\u2756', '\u25C7', '\u2B25', '\u2B26', '\u2662', '\u25C8', '\u25CA')
private fun readFooterTick(footerTick: MutableState<Int>): Int = footerTick.value
private fun writeFooterTick(footerTick: MutableState<Int>, value: Int) { footerTick.value = value }
private fun readFooterDone(footerDone: MutableState<String>): String = footerDone.value
private fun writeFooterDone(footerDone: MutableState<String>, value: String) { footerDone.value = value }
private fun draftKeyFilter(
    liveFrameRef: State<String>,
    pipeMode: Boolean,
    scope: CoroutineScope,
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
    heldDisplay: MutableState<String>,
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
    context: Context,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    charHeightPx: Float,
    scrollState: ScrollState,
    leaveStickAtMs: MutableState<Long>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeActivePaint: String,
    event: KeyEvent,
): Boolean {
    val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
    if (isEnter) {
        when (event.type) {
            KeyEventType.KeyDown, KeyEventType.KeyUp -> {
                // Enter is consumed on both KeyDown and KeyUp so the field never sees it, but
                // submitLine runs only on KeyUp, giving one submit per press.
                if (event.type == KeyEventType.KeyUp) {
                    submitLine(
                        liveFrameRef, pipeMode, scope, session, draft, altScreen, submitInFlight, lastSubmittedNorm, suppressImeUntilMs, stickToBottom,
                        localForgeAck, localForgeAckUntilMs, lastForgeWakeMs, lastDedupeSubmit, lastDedupeSubmitMs, archiveArmed, tuiArchive, lastSealedPrompt,
                        viewScrollback, submittedLog, heldDisplay, commandHistory, commandHistoryIdx, commandHistoryDraftBackup, lastInterjectMs, turnBodyFlushed,
                        lastDraftEditMs, lastPullAtMs,
                        ptyTranscript, lastGoodPipePaint, pipeScrollBank, ptyDisplay,
                        prevPipeFrameLines, prevPipePainted, lastBankMs,
                        prevFrameLines, stableFrameText, stableHits, lastDumpMs,
                        context, focusRequester, keyboard,
                    )
                }
                return true
            }
            else -> Unit
        }
    }
    // Scroll and history keys act on KeyDown only; if handleScrollOrHistoryKey returns false, the
    // key falls through to the field.
    if (event.type == KeyEventType.KeyDown) {
        val scrollKey = when (event.key) {
            Key.PageUp -> "PGUP"
            Key.PageDown -> "PGDN"
            Key.MoveHome -> "HOME"
            Key.MoveEnd -> "END"
            Key.DirectionUp -> "UP"
            Key.DirectionDown -> "DOWN"
            else -> null
        }
        if (scrollKey != null) {
            if (handleScrollOrHistoryKey(
                    commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, charHeightPx, session,
                    scrollState, scope, liveFrameRef, viewScrollback, tuiArchive,
                    heldDisplay, stickToBottom, leaveStickAtMs, ignoreProgrammaticScrollUntilMs,
                    pipeMode, pipeActivePaint, pipeScrollBank,
                    lastSealedPrompt, submittedLog, ptyDisplay, altScreen, scrollKey,
                )
            ) return true
        }
    }
    // Returning false leaves the key to the text field's normal handling.
    return false
}
private fun lineHasToolDiamond(line: String): Boolean {
    if (line.any { it in TOOL_DIAMOND_CHARS }) return true
    // Lozenge / geometric shapes (U+25C6–U+25C8).
    return line.any { it.code in 0x25C6..0x25C8 }
}
/** Forge TUI tool status row only — not assistant answer text. */
private fun lineIsToolMarkRow(line: String): Boolean {
    // Blank lines are never tool rows.
    if (line.isBlank()) return false
    val t0 = line.trimStart()
    // Section header — not a tool row.
    if (t0.startsWith("\u2500\u2500 You") || t0.startsWith("\u2500\u2500 Forge") || t0.startsWith("\u2500\u2500 ")) return false
    // User prompt — not a tool row.
    if (isRealUserPromptLine(line)) return false
    // Spinner and progress text is checked before decor is stripped, so a status line that also
    // carries a diamond is never taken as a tool row.
    if (t0.contains("Waiting for resp") || t0.contains("Waiting for response") ||
        t0.contains("Responding") || t0.startsWith("Run working")
    ) {
        return false
    }
    val stripped0 = stripTuiLineDecor(t0)
    if (stripped0.startsWith("Waiting") || stripped0.startsWith("Responding") ||
        stripped0.startsWith("Thinking") || stripped0.startsWith("Thought for")
    ) {
        return false
    }
    // A diamond row counts as a tool row if it is empty after stripping, starts with a tool verb,
    // holds a path (":\" or "/"), or is under 90 chars; longer diamond rows fall through to the
    // stricter check below.
    if (lineHasToolDiamond(line)) {
        val stripped = stripTuiLineDecor(line)
        if (stripped.contains("Waiting") || stripped.contains("Responding")) return false
        if (stripped.isEmpty() || RE_TOOL_LINE_VERB_STRICT.containsMatchIn(stripped) ||
            stripped.contains(":\\") || stripped.contains('/') || stripped.length < 90
        ) {
            return true
        }
    }
    val stripped = stripTuiLineDecor(line)
    // Without the diamond route, lines over 140 chars are never tool rows.
    if (stripped.isEmpty() || stripped.length > 140) return false
    // Without a matching diamond row, only a leading tool verb marks a tool row.
    return RE_TOOL_LINE_VERB_STRICT.containsMatchIn(stripped)
}
/** Drop tool diamonds from a line and collapse the gaps they leave. */
private fun stripToolDiamonds(line: String): String {
    var s = line
    for (d in TOOL_DIAMOND_CHARS) s = s.replace(d.toString(), "")
    // Example: "◆  Read  file " becomes " Read file"; a leading run of spaces collapses to one but
    // is not trimmed.
    return s.replace(Regex(" {2,}"), " ").trimEnd()
}
private fun classifyRuneLine(
    line: String,
    section: RuneHistorySection = RuneHistorySection.None,
): RuneLineRole {
    val t = line.trim()
    // Blank lines are classed as Answer rather than dropped.
    if (t.isEmpty()) return RuneLineRole.Answer
    // "── You" must be tested before the generic "── " prefix, which would otherwise make it a
    // Header.
    if (t.startsWith("\u2500\u2500 You")) return RuneLineRole.Prompt
    if (t.startsWith("\u2500\u2500 Forge") || t.startsWith("\u2500\u2500 ")) return RuneLineRole.Header
    if (isForgeTuiSectionHead(t)) return RuneLineRole.Header
    // Shell/pipe noise — not an answer.
    if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(t)) return RuneLineRole.Shell
    if (lineIsToolMarkRow(line)) return RuneLineRole.Tool
    // Hooks TUI lines are status chrome, not markdown answers.
    if (isHooksEventLine(t)) return RuneLineRole.Status
    if (t.contains("Waiting for response") || t.contains("Waiting for respon") ||
        t.contains("Responding") || t.startsWith("Run working") ||
        t.contains("Working\u2026") || t.contains("Working...") ||
        t.startsWith("Waiting for Forge")
    ) {
        return RuneLineRole.Status
    }
    if (t.contains("[hooks") || t.contains("hooks:") || t.contains("session_start") ||
        t.contains("user_prompt_submit") || t.contains("pre_tool_use") ||
        t.contains("post_tool_use") || t.contains("Turn completed") ||
        t.contains("stop [") || t.startsWith("stop [")
    ) {
        return RuneLineRole.Status
    }
    // Thinking / queue status lines are Status.
    if (t.startsWith("Thinking") || t.contains("Thinking\u2026") || t.contains("Thinking...") ||
        t.contains("Thought for") || t.startsWith("Queued") || t.startsWith("Interjected:")
    ) {
        return RuneLineRole.Status
    }
    // Command lines, then bare lines under a You section.
    if (isForgeTuiCommandLine(t)) return RuneLineRole.Command
    // Under a You section, any line not caught above becomes Prompt, so error or warning wording
    // there is never classed Error or Warning.
    if (section == RuneHistorySection.You && !isRuneShellEchoJunk(t) && !isTuiChromeLine(t)) {
        return RuneLineRole.Prompt
    }
    if (t.startsWith("Microsoft Windows") || t.startsWith("(c) Microsoft") ||
        t.contains("@ATLASRUNE") || t.startsWith("PS ") || t.startsWith("rune\$") ||
        Regex("^[A-Za-z0-9._-]+@[A-Za-z0-9._-]+\\s+[A-Z]:\\\\.*>\\s*$").matches(t) ||
        Regex("^[A-Z]:\\\\.*>\\s*$").matches(t)
    ) {
        return RuneLineRole.Shell
    }
    val lower = t.lowercase()
    if (lower.startsWith("error") || lower.contains(" exception") || lower.startsWith("fail") ||
        t.startsWith("FAIL")
    ) {
        return RuneLineRole.Error
    }
    if (lower.startsWith("warn") || t.startsWith("WARNING") || lower.startsWith("warning:")) {
        return RuneLineRole.Warning
    }
    return RuneLineRole.Answer
}
private fun isForgeTuiSectionHead(t: String): Boolean {
    // Section heads are 3 to 64 chars long.
    if (t.length < 3 || t.length > 64) return false
    // Bold line such as "**Plan**": first inner char is not '*' and the inner text is 2 to 51
    // chars.
    if (Regex("""^\*\*[^*].{1,50}\*\*$""").matches(t)) return true
    if (t.startsWith("### ") || t.startsWith("## ")) return true
    if (t.endsWith(":") && !t.contains("://") && !t.contains("\\")) {
        // This counts whitespace chars, not words: at most 7 allows about eight words.
        val words = t.count { it.isWhitespace() }
        if (words <= 7 && t.any { it.isLetter() } && !t.startsWith("http")) return true
    }
    // Numbered item such as "1. Fix build", with 3 to 49 chars after the marker, and no backtick.
    if (Regex("""^\d+[.)]\s+[A-Za-z].{2,48}$""").matches(t) && !t.contains("`")) return true
    val bulletHeads = listOf(
        "What went wrong", "Honest limit", "Run this", "Grade", "What I see",
        "Bottom line", "Next", "Accept", "Do not", "Where", "Commands",
    )
    // Prefix match ignores case and only applies to lines up to 56 chars.
    return bulletHeads.any { t.startsWith(it, ignoreCase = true) && t.length <= 56 }
}
private fun isForgeTuiCommandLine(t: String): Boolean {
    // Any code fence line counts as a command line.
    if (t.startsWith("```")) return true
    val bare = t.trim('`', ' ', '\t')
    if (bare.isEmpty() || bare.length > 120) return false
    // The listed command word must be the first word, matched case-insensitively, as in "git
    // status".
    if (Regex("""^(vw|ssh|scp|sftp|mosh|forge|pkg|git|adb|cd|ls|cat|bash|sh)\b.*""", RegexOption.IGNORE_CASE).matches(bare)) {
        return true
    }
    // Short indented path/command under a section.
    if (t.startsWith("    ") && Regex("""^[\w./\\:-]+(\s+.*)?${'$'}""").matches(bare) && bare.length <= 80) {
        return true
    }
    return false
}
