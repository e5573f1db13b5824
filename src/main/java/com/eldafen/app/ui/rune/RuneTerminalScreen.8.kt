package com.eldafen.app.ui.rune

/**
 * Turns raw terminal text into the painted transcript by dropping noise lines, capping tool rows,
 * deduping prompts and spacing blocks.
 */
private fun cleanLivePaint(raw: String): String {
    if (raw.isBlank()) return raw
    val preCleaned = promoteBareUserPrompts(raw)
    // Converts CRLF first so it becomes one newline, then turns any lone CR into a line break.
    val lines = preCleaned.replace("\r\n", "\n").replace('\r', '\n').lines()
    val out = ArrayList<String>()
    var blankRun = 0
    val seenPromptBodies = HashSet<String>()
    var consecutiveTools = 0
    var lastWasTool = false
    fun ensureBreath() {
        if (out.isNotEmpty() && out.last().isNotBlank()) out.add("")
    }
    for (raw0 in lines) {
        val line = stripBlockCursorNoise(stripTrailingTimestamp(raw0.trimEnd()))
        val trimmed = line.trim()
        // A lone "~" counts as a blank line.
        if (trimmed.isEmpty() || trimmed == "~") {
            blankRun++
            if (blankRun <= 2 && out.isNotEmpty() && out.last().isNotBlank()) out.add("")
            // A blank line ends a tool run, so the next tool rows can be painted again.
            consecutiveTools = 0
            continue
        }
        blankRun = 0
        if (trimmed.startsWith("Input cleared")) continue
        if (isHooksEventLine(trimmed) || isHooksEventLine(line)) continue
        if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(trimmed)) continue
        if (isBareTranscriptGarble(trimmed) || isBareTranscriptGarble(line)) continue
        if (isAlwaysDropDumpOrphan(trimmed) || isAlwaysDropDumpOrphan(line)) continue
        val scrubbed = scrubHistoryLine(line)
        if (scrubbed.isBlank()) continue
        val ts = scrubbed.trim()
        if (isRuneShellEchoJunk(ts) || isBareTranscriptGarble(ts)) continue
        if (isAlwaysDropDumpOrphan(ts)) continue
        if (isContinuityDumpLine(ts) && !isRealUserPromptLine(ts) && !lineIsToolMarkRow(ts)) continue
        // Chrome lines never reach the paint, status ones included.
        if (isTuiChromeLine(ts) && !isRealUserPromptLine(ts) && !lineIsToolMarkRow(ts)) {
            if (!(ts.contains("Waiting for response") || ts.contains("Waiting for respon") ||
                    ts.contains("Responding") || ts.contains("Waiting for Forge") ||
                    ts.startsWith("Working…") || ts.startsWith("Working...")))
                continue
            continue
        }
        val scrubbed2 = sanitizeChartPaintLine(ts)
        if (scrubbed2.isBlank()) continue
        if (lineIsToolMarkRow(scrubbed2) && !isRealUserPromptLine(scrubbed2)) {
            // Only the first three tool rows of a run are painted. The count resets on a blank, a
            // prompt or a long prose line.
            consecutiveTools++
            if (consecutiveTools <= 3) {
                if (!lastWasTool && out.isNotEmpty() && out.last().isNotBlank()) ensureBreath()
                out.add(toSpinningToolPaintLine(scrubbed2))
                lastWasTool = true
            }
            continue
        }
        // A line of 28 or more characters counts as prose and ends the tool run, unless it starts
        // with ">" or "·".
        if (scrubbed2.length >= 28 && !scrubbed2.startsWith(">") && !scrubbed2.startsWith("·")) {
            consecutiveTools = 0
        }
        if (isRealUserPromptLine(scrubbed2)) {
            val body = normalizeUserPromptText(scrubbed2)
            if (body.isEmpty()) continue
            if (isRuneShellEchoJunk(body) || isPromptGarbleBody(body)) continue
            val key = body.lowercase()
            // Prompt bodies are deduped case-insensitively across the whole text, so a repeated
            // prompt is painted only once.
            if (key.isNotEmpty() && !seenPromptBodies.add(key)) continue
            ensureBreath()
            val wake = isBareForgeWake(body) || body.equals("forge", ignoreCase = true)
            val painted = if (wake) "> forge" else "> $body"
            if (lastWasTool) ensureBreath()
            lastWasTool = false
            consecutiveTools = 0
            if (out.isNotEmpty() && out.last().trim().isNotEmpty()) {
                // Skips the prompt when it matches the last painted line under normDedupeKey.
                if (normDedupeKey(out.last().trim()) == normDedupeKey(painted)) continue
            }
            out.add(painted)
            continue
        }
        if (lastWasTool) ensureBreath()
        lastWasTool = false
        if (out.isNotEmpty() && out.last().trim().isNotEmpty()) {
            if (normDedupeKey(out.last().trim()) == normDedupeKey(scrubbed2)) continue
        }
        out.add(scrubbed2)
    }
    while (out.isNotEmpty() && out.first().isBlank()) out.removeAt(0)
    while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)
    var result = out.joinToString("\n")
    // Runs after the join because these passes work on the whole text. Spacing runs last so the
    // marker lines are spaced too.
    result = scrubContinuityDumpLines(result)
    result = collapseToolFloodForPaint(result)
    result = separateReadableBlocks(result)
    return clampChartAnswerLines(result.trimEnd())
}
/**
 * Keeps only the last one or two tool rows. The earlier ones become a single marker where the
 * first dropped row was. For example, with 5 tool rows and nothing settled, it keeps 2 and writes
 * "· 3 earlier tools hidden".
 */
private fun collapseToolFloodForPaint(text: String): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    val isTool = BooleanArray(lines.size) { i -> lineIsToolMarkRow(lines[i]) }
    val toolCount = isTool.count { it }
    if (toolCount <= 1) return text
    // Prose here means a non-tool line of at least 18 characters that is not a card, status or
    // prompt.
    val lastProseIdx = run {
        var idx = -1
        for (i in lines.indices.reversed()) {
            val t = lines[i].trim()
            if (isTool[i]) continue
            if (t.isEmpty() || t.startsWith("──")) continue
            if (t.startsWith("Waiting") || t.startsWith("Thinking") || t.startsWith("Working")) continue
            if (t.startsWith(">")) continue
            if (t.length < 18) continue
            idx = i
            break
        }
        idx
    }
    val lastToolIdx = isTool.indices.lastOrNull { isTool[it] } ?: -1
    // The output counts as settled when prose follows the last tool row or a waiting status
    // appears anywhere. Settled output keeps one tool row instead of two.
    val settled = lastProseIdx > lastToolIdx ||
        text.contains("Waiting for response") || text.contains("Waiting for Forge") ||
        text.contains("Waiting for respon")
    val keepTrailing = if (settled) 1 else 2
    if (toolCount <= keepTrailing) return text
    val toolIdxList = buildList {
        for (i in isTool.indices) if (isTool[i]) add(i)
    }
    val cutoff = toolIdxList[toolIdxList.size - keepTrailing]
    val dropped = toolCount - keepTrailing
    val out = ArrayList<String>(lines.size)
    var collapsed = false
    for (i in lines.indices) {
        // Non-tool lines between dropped tool rows are kept, and the marker is written once.
        if (isTool[i] && i < cutoff) {
            if (!collapsed) {
                if (out.isNotEmpty() && out.last().isNotBlank()) out.add("")
                out.add("· $dropped earlier tools hidden")
                collapsed = true
            }
        } else {
            out.add(lines[i])
        }
    }
    return out.joinToString("\n")
}

// Classifies a line for block spacing: blank, card, tool, status, bullet, number, section, you or prose.
private fun lineStructureKind(line: String): String {
    val t = line.trim()
    if (t.isEmpty()) return "blank"
    // Checked before tool and bullet, so any line starting with "── " is a card.
    if (t.startsWith("── You") || t.startsWith("── Forge") || t.startsWith("── ")) {
        return "card"
    }
    if (lineIsToolMarkRow(t)) return "tool"
    if (t.contains("Waiting for resp") || t.startsWith("Waiting for response") ||
        t.startsWith("Thinking") || t.startsWith("Run working") ||
        t.contains("Thought for")
    ) return "status"
    // "· " matches here before the section test, so the hidden-tools marker counts as a bullet.
    if (t.startsWith("•") || t.startsWith("· ") || t.startsWith("- ") || t.startsWith("* ")) {
        return "bullet"
    }
    if (t.matches(Regex("^\\d+[\\.\\)]\\s+\\S.*"))) return "number"
    // Short heading heuristic: "Next Steps" is a section, while "Done." or "see a/b" are not.
    if (t.length in 3..42 && !t.contains(':') && !t.startsWith(">") &&
        t.none { it == '/' || it == '\\' } && !t.endsWith(".") && !t.endsWith(",") &&
        t.count { it.isWhitespace() } <= 5
    ) {
        if (t[0].isUpperCase() || t.all { it.isUpperCase() || it.isWhitespace() || it == '/' }) {
            return "section"
        }
    }
    if (t.endsWith(":") && t.length <= 48 && t.count { it.isWhitespace() } <= 6) {
        return "section"
    }
    if (t.startsWith(">") || isRealUserPromptLine(t)) return "you"
    return "prose"
}

private fun separateReadableBlocks(text: String): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= 1) return text
    val out = ArrayList<String>(lines.size + 16)
    var prevKind = "blank"

    fun needsCalmAfter(kind: String): Boolean =
        kind == "tool" ||
            kind == "status" ||
            kind == "card" ||
            kind == "section" ||
            kind == "you"

    // The branch order matters. A blank-worthy current kind wins first, so a section followed by
    // its own body stays tight but is still set apart from a prompt.
    fun needsBreathBetween(prev: String, curr: String): Boolean {
        if (prev == "blank") return false
        if (prev == curr && (curr == "bullet" ||
                curr == "number" ||
                curr == "tool" ||
                curr == "prose")
        ) return false
        return when {
            needsCalmAfter(curr) && prev != curr -> true
            prev == "tool" && curr != "tool" -> true
            prev == "status" && curr != "status" &&
                curr != "tool" -> true
            prev == "section" && curr != "section" -> false
            prev == "prose" && (curr == "bullet" ||
                curr == "number") -> true
            prev == "bullet" && curr == "prose" -> true
            prev == "number" && curr == "prose" -> true
            prev == "you" && curr != "you" -> true
            else -> false
        }
    }

    for (raw in lines) {
        val kind = lineStructureKind(raw)
        if (kind == "blank") {
            // Collapses blank runs to one blank. A leading blank is trimmed at the end.
            if (out.isEmpty() || out.last().isNotBlank()) out.add("")
            prevKind = "blank"
            continue
        }
        if (needsBreathBetween(prevKind, kind) && out.isNotEmpty() && out.last().isNotBlank()) {
            out.add("")
        }
        if (kind == "section" &&
            (prevKind == "prose" || prevKind == "bullet" ||
                prevKind == "number" || prevKind == "tool") &&
            out.isNotEmpty() && out.last().isNotBlank() &&
            out.getOrNull(out.lastIndex) == ""
        ) {
            // sections keep the spacing decided above
        }
        out.add(raw.trimEnd())
        prevKind = kind
    }
    val tight = ArrayList<String>()
    var blanks = 0
    for (l in out) {
        if (l.isBlank()) {
            blanks++
            if (blanks <= 2) tight.add("")
        } else {
            blanks = 0
            tight.add(l)
        }
    }
    while (tight.isNotEmpty() && tight.first().isBlank()) tight.removeAt(0)
    while (tight.isNotEmpty() && tight.last().isBlank()) tight.removeAt(tight.lastIndex)
    return tight.joinToString("\n")
}
