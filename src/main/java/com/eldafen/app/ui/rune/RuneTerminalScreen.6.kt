package com.eldafen.app.ui.rune

/** True while the paint shows a busy turn: waiting, thinking, tool rows, interjections or a stop. */
private fun isMidProcessPaint(text: String): Boolean {
    if (text.isBlank()) return false
    if (text.contains("Waiting for resp") || text.contains("Waiting for response")) return true
    if (text.contains("Responding…") || text.contains("Responding...")) return true
    if (text.contains("Thought for") || text.contains("Thinking…") || text.contains("Thinking...")) {
        return true
    }
    if (text.contains("Run working") || text.contains("working…") || text.contains("working...")) {
        return true
    }
    // Tool rows are recognized by their leading glyph and verb.
    if (text.contains("† Read") || text.contains("† Run") || text.contains("† Search") ||
        text.contains("† List") || text.contains("† Edit") || text.contains("† Wrote") ||
        text.contains("♦ Read") || text.contains("♦ Run") || text.contains("♦ Search")
    ) return true
    return text.contains("Interjected:") || text.contains("[stop]")
}

private fun scrubArchiveBody(archive: String): String {
    if (archive.isEmpty()) return archive
    return archive.lineSequence()
        .map { it.trimEnd() }
        .filter { line ->
            val t = line.trim()
            if (t.isBlank()) return@filter false
            !isTuiChromeLine(line)
        }
        .joinToString("\n")
        .trimEnd()
}

/** Conversation-only body of the grid, without TUI chrome lines. */
private fun extractConversationBody(text: String): String {
    return gridLines(text)
        .filterNot { isTuiChromeLine(it) }
        .joinToString("\n")
        .trimEnd()
}
private fun scrubHistoryLine(line: String): String {
    var s = line
    // Trailing clock times such as "08:54", "12:37 PM" or "9:05 am".
    s = s.replace(
        Regex("""\s+\d{1,2}:\d{2}(\s*[AaPp][Mm])?\b"""),
        " ",
    )
    // Budget chips such as "428K/1000K", "75K / 200K" and a bare "K/200K" fragment
    s = s.replace(Regex("""\b\d+\.?\d*\s*[Kk]\s*/\s*\d+\.?\d*\s*[Kk]\b"""), "")
    // Runs after the full-chip pattern, so "428K/1000K" is removed whole. Run alone, this pattern
    // would leave a stray "428".
    s = s.replace(Regex("""\b[Kk]\s*/\s*\d+\.?\d*\s*[Kk]\b"""), "")
    s = s.replace(Regex("""[ \t]{2,}"""), " ").trimEnd()
    val t = s.trim()
    if (t.isEmpty()) return ""
    // Drops lines left holding only clock or chip residue, such as "12:37" or "/ 200".
    if (Regex("""^[\d:./KkAaPpMm\s]+$""").matches(t)) return ""
    if (t == "AM" || t == "PM" || t.equals("more", ignoreCase = true)) return ""
    return s
}

private fun stripTrailingTimestamp(line: String): String = scrubHistoryLine(line)

/** Scrubs every line of [text] and folds runs of three or more newlines into one blank line. */
private fun scrubHistoryText(text: String): String {
    if (text.isBlank()) return text
    val joined = text.lineSequence()
        .map { scrubHistoryLine(it.trimEnd()) }
        .joinToString("\n")
    // Scrubbed lines become empty strings, which leaves long newline runs to fold here.
    return joined.replace(Regex("""\n{3,}"""), "\n\n").trimEnd()
}

/** Normalize a line for stem detection (strip timestamps, leading bullets and `**` / `*` / backtick markup). */
private fun progressiveStemKey(line: String): String {
    var s = normDedupeKey(stripTrailingTimestamp(line))
    // The prefixes are stripped in this order so that "**• **Step" reduces to "Step".
    s = s.removePrefix("**").removePrefix("*").trimStart()
    s = s.removePrefix("•").removePrefix("-").removePrefix("·").trimStart()
    s = s.removePrefix("**").trimStart()
    return s.replace("**", "").replace("`", "")
}

/** True when [shorter] is a **progressive stem** of [longer]. */
private fun isProgressiveStem(shorter: String, longer: String): Boolean {
    if (shorter.isEmpty() || longer.isEmpty()) return false
    val a = progressiveStemKey(shorter)
    val b = progressiveStemKey(longer)
    if (a.isEmpty() || b.isEmpty()) return false
    if (a == b) return true
    if (b.startsWith(a) && b.length > a.length) return true
    // For keys of at least 3 chars, a case-insensitive shared prefix of 65% of the shorter key
    // (minimum 3) counts as a stem. For example, a 20-char key needs 13 shared chars and a 4-char
    // key needs 3.
    if (a.length >= 3 && b.length > a.length) {
        var shared = 0
        val lim = minOf(a.length, b.length)
        while (shared < lim && a[shared].equals(b[shared], ignoreCase = true)) shared++
        if (shared >= (a.length * 0.65).toInt().coerceAtLeast(3)) return true
    }
    return false
}

/**
 * Remove progressive rewrites: stem lines and near-paraphrases chasing the same typed answer.
 * Keeps the longest variant when consecutive lines share a stem.
 */
private fun collapseProgressiveRewrites(text: String): String {
    if (text.isBlank()) return text
    val lines = text.lineSequence()
        .map { stripTrailingTimestamp(it.trimEnd()) }
        .filter { it.isNotEmpty() }
        .toList()
    // A single surviving line is returned already timestamp-scrubbed.
    if (lines.size <= 1) return lines.joinToString("\n")
    val out = ArrayList<String>(lines.size)
    for (line in lines) {
        val key = progressiveStemKey(line)
        if (key.isEmpty()) continue
        // Drop earlier lines that this line extends.
        while (out.isNotEmpty() && isProgressiveStem(out.last(), line)) {
            out.removeAt(out.lastIndex)
        }
        // Checked after the removals above. A line that only restates the start of the kept line
        // is skipped.
        if (out.isNotEmpty() && isProgressiveStem(line, out.last())) continue
        // Exact duplicate keys among the last 16 kept lines.
        val recent = out.takeLast(16).map { progressiveStemKey(it) }
        if (recent.contains(key)) continue
        // Drop tiny bare *Heading* lines.
        if (line.trim().matches(Regex("^\\*{1,2}[A-Za-z]{1,24}\\*{0,2}$"))) {
            continue
        }
        out.add(line)
    }
    return out.joinToString("\n")
}

/**
 * Dense monospace paint: collapses excess blank rows and drops hooks events, shell echo junk,
 * TUI chrome and dump lines before the rewrite, tool-flood and answer-clamp passes.
 */
private fun densifyTerminalText(text: String): String {
    if (text.isBlank()) return text
    val out = ArrayList<String>()
    var blankRun = 0
    // CRLF and bare CR are normalized first, so every line break splits into its own row.
    text.replace("\r\n", "\n").replace('\r', '\n').lines().forEach { raw ->
        val line = stripTrailingTimestamp(raw.trimEnd())
        val t = line.trim()
        if (t.isEmpty() || t == "~") {
            blankRun++
            if (blankRun <= 2 && out.isNotEmpty() && !out.last().isBlank()) out.add("")
            return@forEach
        }
        blankRun = 0
        // Hooks events and shell echo junk never reach the paint.
        if (isHooksEventLine(t)) return@forEach
        if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(t)) return@forEach
        // Real user prompts are exempt here so they reach the prompt normalization below.
        if (!isRealUserPromptLine(line) && isTuiChromeLine(line)) return@forEach
        if (t.startsWith("Input cleared") || t.contains("ctrl+z to undo")) return@forEach
        // Prompts and tool mark rows are never dropped as dump lines.
        if (!isRealUserPromptLine(line) && !lineIsToolMarkRow(line)) {
            if (isContinuityDumpLine(t) || isAlwaysDropDumpOrphan(t)) return@forEach
        }
        if (t.matches(Regex("""^\*{1,2}[A-Za-z][A-Za-z\s]{0,20}\*{0,2}$"""))) return@forEach
        // Real user prompts are normalized to "> ..."; a bare wake becomes "> forge".
        if (isRealUserPromptLine(line)) {
            val body = normalizeUserPromptText(line)
            if (body.isEmpty() || isRuneShellEchoJunk(body)) return@forEach
            val cleaned = when {
                isBareForgeWake(body) || body.equals("forge", ignoreCase = true) -> "> forge"
                else -> "> $body"
            }
            out.add(cleaned)
            return@forEach
        }
        // Tool mark rows pass through untouched; other lines are chart-sanitized.
        val chartSafe = if (lineIsToolMarkRow(line)) line else sanitizeChartPaintLine(line)
        if (chartSafe.isNotBlank()) out.add(chartSafe)
    }
    // Leading and trailing blanks are trimmed before joining, so the later passes never see edge
    // blanks.
    while (out.isNotEmpty() && out.first().isBlank()) out.removeAt(0)
    while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)
    var joined = out.joinToString("\n")
    // This pass drops empty lines, so the blank separators kept above do not survive it.
    joined = collapseProgressiveRewrites(joined)
    joined = collapseToolFloodForPaint(joined)
    joined = separateReadableBlocks(joined)
    return clampChartAnswerLines(joined.trimEnd())
}

private fun isHooksEventLine(line: String): Boolean {
    // Leading glyphs are stripped before the keyword checks. The bullet check below uses the
    // unstripped line instead.
    val t = line.trim().trimStart('♦', '†', '✦', '·', '•', '│', '|', '√', '✓', '✔', ' ')
    if (t.isEmpty()) return false
    if (t.contains("[hooks:") || t.contains("[hooks ")) return true
    if (t.contains("hooks:")) return true
    if (t.startsWith("user_prompt_submit") || t.contains("user_prompt_submit")) return true
    // Session start events
    if (t.startsWith("session_start") || t.contains("session_start")) return true
    // Stop hook lines; other short "stop..." lines only with a hook keyword or a bracket
    if (t.equals("stop", ignoreCase = true) ||
        t.startsWith("stop [", ignoreCase = true) ||
        t.startsWith("stop[", ignoreCase = true) ||
        t.startsWith("stop  [", ignoreCase = true) ||
        (t.startsWith("stop", ignoreCase = true) && t.length < 64 && (t.contains("hook", ignoreCase = true) || t.contains('[')))
    ) return true
    if (t.contains("Turn completed", ignoreCase = true)) return true
    // Tool-use hook events
    if (t.startsWith("pre_tool_use") || t.startsWith("post_tool_use")) return true
    if (t.startsWith("pre_tool") || t.startsWith("post_tool")) return true
    if (t.contains("always-approve") || t.startsWith("Shift+Tab") || t.startsWith("Ctrl+x:")) return true
    // Forge live-follow lines
    if (t.contains("forge-live-follow", ignoreCase = true)) return true
    // Bullet glyph plus a hook keyword, including truncated pre_too / post_to
    val raw = line.trim()
    if (
        (raw.startsWith("♦") || raw.startsWith("†") || raw.startsWith("✦") ||
            raw.startsWith("√") || raw.startsWith("✓") || raw.startsWith("✔")) &&
        (
            raw.contains("stop") ||
                raw.contains("hooks") ||
                raw.contains("user_prompt") ||
                raw.contains("forge-live") ||
                raw.contains("pre_tool") ||
                raw.contains("post_tool") ||
                raw.contains("pre_too") ||
                raw.contains("post_to")
        )
    ) return true
    return false
}

/**
 * Promotes bare user turns: wake words, up to six prompt-like lines above a
 * user_prompt_submit hook, and the first non-blank line after a short "Interjected:" receipt.
 */
private fun promoteBareUserPrompts(text: String): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines().toMutableList()
    for (i in lines.indices) {
        val t = lines[i].trim()
        if (isBareForgeWake(t)) {
            promoteAt(lines, i)
        }
    }
    // Second pass: a user_prompt_submit hook marks the prompt lines above it
    for (i in lines.indices) {
        val t = lines[i]
        if (t.contains("user_prompt_submit")) {
            var j = i - 1
            // Blank lines directly above the hook are skipped before the walk starts.
            while (j >= 0 && lines[j].isBlank()) j--
            if (j < 0) continue
            // Walk backward a few lines to find the prompt text
            var k = j
            var promoted = 0
            // At most six lines are promoted per hook. The walk stops at a hook line, an existing
            // prompt, tool rows or progress narration.
            while (k >= 0 && promoted < 6) {
                val cand = lines[k].trim()
                if (cand.isBlank()) {
                    k--
                    continue
                }
                if (isHooksEventLine(cand)) break
                if (isRealUserPromptLine(lines[k])) break
                // Don't promote tool brackets or model "was thinking" chrome
                if (cand.startsWith("†") || lineIsToolMarkRow(cand) || cand.startsWith("──")) break
                if (cand.startsWith("Read ") || cand.startsWith("Run ") ||
                    cand.startsWith("Search ") || cand.startsWith("Looking at") ||
                    cand.startsWith("Focusing on") || cand.startsWith("Investigating") ||
                    cand.startsWith("Diagnosing") || cand.startsWith("Implementing")
                ) break
                // Prompt-like line above a hooks event
                promoteAt(lines, k)
                promoted++
                k--
            }
        } else if (t.startsWith("Interjected:") && t.length < 64) {
            // The interjected message follows its receipt line
            var j = i + 1
            // Blank lines after the receipt are skipped. If only blanks follow, nothing is
            // promoted.
            while (j < lines.size && lines[j].isBlank()) j++
            if (j < lines.size) promoteAt(lines, j)
        }
    }
    return lines.joinToString("\n")
}
