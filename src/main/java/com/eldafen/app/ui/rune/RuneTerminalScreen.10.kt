package com.eldafen.app.ui.rune

/** Paste-card prose bled into the log tip — hide the whole line. */
private fun isAlwaysDropDumpOrphan(t: String): Boolean {
    if (t.isEmpty() || t.startsWith("──") || t.startsWith("") || t.startsWith("")) return false
    if (lineIsToolMarkRow(t) || isRealUserPromptLine(t)) return false
    if (t.contains("restaged until", ignoreCase = true)) return true
    if (t.matches(Regex("^(not\\s+)?restaged\\b.*", RegexOption.IGNORE_CASE)) && t.length <= 72) return true
    if (t.matches(Regex("^until\\s+Rowan\\s+PASS\\b.*", RegexOption.IGNORE_CASE))) return true
    if (t.matches(Regex(""))) return true
    return false
}

private fun isDumpBlockBreaker(line: String): Boolean {
    val t = line.trim()
    if (t.length >= 72) return true
    if (t.startsWith("──") || t.startsWith("— Forge") || t.startsWith("")) return true
    if (t.startsWith("Strengthening ") || t.startsWith("Hardening ") || t.startsWith("Shipping ") ||
        t.startsWith("Building ") || t.startsWith("Installed ") || t.startsWith("Live:") ||
        t.startsWith("Grade ") || t.startsWith("PASS") || t.startsWith("FAIL")
    ) return true
    if (t.length >= 28 && t[0].isUpperCase() && t.contains(' ') &&
        !t.contains("(") && !t.contains("\"") && !t.contains("=")
    ) return true
    return false
}

/** Inside a paste-card block: drop wrapped orphan lines (pure prose, no structure). */
private fun isDumpOrphanWrapLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty() || lineIsToolMarkRow(line) || isRealUserPromptLine(line)) return false
    if (t.startsWith("──") || t.startsWith("") || t.startsWith("")) return false
    // Chevron lines stay unless they are garble or always-dropped prose.
    if (t.startsWith(">") && !isBareTranscriptGarble(t) && !isAlwaysDropDumpOrphan(t)) return false
    if (isAlwaysDropDumpOrphan(t) || isBareTranscriptGarble(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (t.length <= 56 && (t[0].isLowerCase() || t[0] in "") && t.count { it == ' ' } <= 8) {
        return true
    }
    if (t.length <= 28 && t.count { it.isLetter() } in 1..20 && t.split(Regex("")).filter { it.isNotEmpty() }.size <= 4) {
        if (!t.contains("Waiting", ignoreCase = true) && !t.contains("Working", ignoreCase = true)) return true
    }
    return false
}

/** Prefer the full transcript; append live tile tail that is not already echoed in archive. */
private fun joinArchiveAndLive(archive: String, live: String): String {
    val liveClean = live.trimEnd()
    if (archive.isBlank()) return liveClean
    if (liveClean.isBlank()) return archive.trimEnd()
    val archTail = archive.lineSequence()
        .map { normDedupeKey(it) }
        .filter { it.length > 2 }
        .toList()
        .takeLast(36)
        .toHashSet()
    val filteredLive = liveClean.lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotEmpty() }
        .filter { line ->
            val k = normDedupeKey(line)
            k.isEmpty() || k !in archTail || lineIsToolMarkRow(line)
        }
        .joinToString("\n")
    if (filteredLive.isBlank()) return archive.trimEnd()
    return archive.trimEnd() + "\n\n" + filteredLive
}

/**
 * Live lane for Terminal: cleaned live paint.
 * Falls back to promote + densify when cleanLivePaint yields blank.
 */
private fun beatTermuxLiveView(raw: String): String {
    if (raw.isBlank()) return ""
    val cleaned = cleanLivePaint(raw)
    if (cleaned.isNotBlank()) return cleaned
    return densifyTerminalText(promoteBareUserPrompts(raw))
}

private fun liveHasActiveToolWork(live: String): Boolean {
    if (live.isBlank() || liveTurnSettledIdle(live)) return false
    if (live.contains("Run working", ignoreCase = true) ||
        live.contains("working…") || live.contains("working...") ||
        live.contains("still running", ignoreCase = true) ||
        live.contains("command still running", ignoreCase = true)
    ) return true
    if (live.contains("pre_tool_use", ignoreCase = true)) return true
    val taskStarted = Regex("Task started:", RegexOption.IGNORE_CASE).findAll(live).count()
    val taskDone = Regex("Task completed", RegexOption.IGNORE_CASE).findAll(live).count()
    if (taskStarted > taskDone) return true
    // Tool chip in the last handful of raw lines.
    val tip = live.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList().takeLast(10)
    val tipText = tip.joinToString("\n")
    if (tipText.contains("still running", ignoreCase = true)) return true
    if ((tipText.contains("") || tipText.contains("") || tipText.contains("| Run ")) &&
        !tipText.contains("Task completed") && !tipText.contains("exit 0") &&
        tip.none { it.contains("PASS") && it.length < 40 }
    ) return true
    return false
}

private fun liveTurnSettledIdle(live: String): Boolean {
    if (live.contains("Turn completed", ignoreCase = true)) return true
    // Otherwise settled only when a hooks stop line was printed.
    return live.lineSequence().any { line ->
        val t = line.trim().trimStart(*charArrayOf())
        t.equals("stop", ignoreCase = true) ||
            t.startsWith("stop [", ignoreCase = true) ||
            t.startsWith("stop[", ignoreCase = true) ||
            (t.startsWith("stop", ignoreCase = true) && t.length < 64 &&
                (t.contains("hook", ignoreCase = true) || t.contains('[')))
    }
}

/** After last “Waiting for response” / “Responding…”, no real output yet. */
private fun isActiveWaitingAtTip(live: String): Boolean {
    if (live.isBlank() || liveTurnSettledIdle(live)) return false
    val lines = live.replace("\r\n", "\n").replace('\r', '\n').lines()
    var lastWait = -1
    for (i in lines.indices) {
        val t = lines[i]
        if (t.contains("Waiting for resp") || t.contains("Waiting for response") ||
            t.contains("Waiting for Forge") || t.contains("Responding…") ||
            t.contains("Responding...") || (t.contains("Responding") && t.length < 48)
        ) lastWait = i
    }
    if (lastWait < 0) return false
    // Any substantive line after the wait marker = Forge already out — not stuck on wait row.
    for (i in lastWait + 1 until lines.size) {
        val t = lines[i].trim()
        if (t.isEmpty()) continue
        if (t.startsWith("──") || t.startsWith(">") || t.startsWith("~") || t.startsWith("") || t.startsWith("") ||
            t.contains("Waiting for") || t.startsWith("Responding") || lineIsToolMarkRow(t) ||
            isTuiChromeLine(t) || isHooksEventLine(t) || t.startsWith("Grok 4") ||
            t.contains("always-approve") || t.length < 10
        ) continue
        return false
    }
    val lastNonBlank = lines.indexOfLast { it.isNotBlank() }
    return lastWait >= lastNonBlank - 10
}

/** Bottom tile only: what the process is doing right now (RAW lane). */
private fun processStatusLabel(live: String): String? {
    if (live.isBlank() || liveTurnSettledIdle(live)) return null
    if (liveHasActiveToolWork(live)) return "Working… tools running"
    if (isActiveWaitingAtTip(live)) return "Waiting for Forge…"
    // Thinking only when a Thinking line is also in the tail.
    if (live.contains("Thinking…") || live.contains("Thinking...") ||
        live.lineSequence().any {
            val t = it.trim().trimStart(*charArrayOf())
            t.startsWith("Thinking") && !t.startsWith("Thought for")
        }
    ) {
        val tip = live.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList().takeLast(8)
        if (tip.any { it.startsWith("Thinking") && !it.startsWith("Thought for") }) return "Thinking…"
    }
    return null
}

private fun forgeTuiChromeChip(raw: String): String? {
    if (raw.isBlank()) return null
    val hooksPart: String? = Regex("\\[hooks:\\s*([^\\]]+)\\]", RegexOption.IGNORE_CASE)
        .findAll(raw)
        .lastOrNull()
        ?.let { "hooks ${it.groupValues[1].trim()}" }
        ?: if (raw.contains("user_prompt_submit", ignoreCase = true)) "hooks"
        else if (raw.lineSequence().any { isHooksEventLine(it) && it.contains("hook", true) }) "hooks"
        else null
    val hasStop = raw.lineSequence().any { line ->
        val t = line.trim().trimStart(*charArrayOf())
        t.equals("stop", true) || t.startsWith("stop [", true) || t.startsWith("stop[", true) ||
            (t.startsWith("stop", true) && t.length < 64 && (t.contains("hook", true) || t.contains('['))) ||
            t.contains("Turn completed", true)
    }
    return when {
        hasStop && hooksPart != null -> "stop · $hooksPart"
        hasStop -> "stop"
        else -> hooksPart
    }
}
