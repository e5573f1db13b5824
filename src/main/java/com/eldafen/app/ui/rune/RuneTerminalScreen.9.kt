package com.eldafen.app.ui.rune

private val RE_TOOL_LINE_VERB_STRICT =
    Regex("^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task|Shell|Bash|Grep|Glob|Memory|Skill|List|Listed)\\b")

/** One readable TUI decoration line (not raw box-drawing noise). */
private fun sanitizeChartPaintLine(line: String): String {
    var t = line.trimEnd()
    if (t.isBlank()) return t
    val fence = t.trim()
    if (fence == "```" || (fence.startsWith("```") && fence.length <= 12)) return ""
    when (fence) {
        "***", "---", "___" -> return ""
    }
    if (t.contains("Termux ladder (mandatory", ignoreCase = true)) return ""
    if (t.contains("NO stacked pipe tables", ignoreCase = true) &&
        t.contains("Format-Table", ignoreCase = true)
    ) {
        return ""
    }
    val barCount = t.count { c ->
        c == '\u2588' || c == '\u2591' || c == '\u2592' || c == '\u2593' || c == '\u25a0' ||
            c == '\u25a1' || c == '#'
    }
    if (barCount in 1..16 && t.length <= 64) return t
    if (barCount >= 6) {
        // Cap each run of bar glyphs at 16, marking cut runs with an ellipsis.
        var run = 0
        val sb = StringBuilder()
        for (c in t) {
            val bar = c == '\u2588' || c == '\u2591' || c == '\u2592' || c == '\u2593' || c == '\u25a0' ||
                c == '\u25a1' || c == '#'
            if (bar) {
                run++
                if (run <= 16) sb.append(c)
            } else {
                run = 0
                sb.append(c)
            }
        }
        if (run > 16) sb.append('\u2026')
        t = sb.toString().take(72)
    }
    val pipeCount = t.count { it == '|' }
    if (pipeCount >= 2 && !t.startsWith("\u2500\u2500") && !lineIsToolMarkRow(t)) {
        if (t.replace(" ", "").all { it == '|' || it == '-' || it == ':' }) return ""
        return t
    }
    if (t.startsWith("###")) return t.trimStart().trim().take(48)
    if (t.startsWith("##") || t.startsWith("# ")) return t.trimStart().trim().take(48)
    return t
}

private fun clampChartAnswerLines(text: String, maxLines: Int = 25): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= maxLines) return text
    var chartHits = 0
    for (ln in lines) {
        val t = ln.trim()
        if (t.isEmpty()) continue
        val bars = t.count { c -> c == '\u2588' || c == '\u2591' || c == '#' || c == '\u25a0' }
        if (bars >= 3) chartHits++
        if (t.startsWith("") || t.startsWith("") || t.startsWith("- ")) chartHits++
        if (t.count { it == '|' } >= 2) chartHits++
    }
    if (chartHits < 3) return text
    val trimmed = lines.take(maxLines).toMutableList()
    while (trimmed.isNotEmpty() && trimmed.last().isBlank()) trimmed.removeAt(trimmed.lastIndex)
    return trimmed.joinToString("\n")
}

/** Tiny in-place spinner row: a tool verb with a short tail, or "Run working…". */
private fun toSpinningToolPaintLine(raw: String): String {
    val trimmed = stripTuiLineDecor(raw.trim())
    if (trimmed.startsWith("Run working", ignoreCase = true)) return "Run working\u2026"
    val m = RE_TOOL_LINE_VERB_STRICT.find(trimmed)
    if (m != null) {
        val verb = m.value
        var rest = trimmed.removePrefix(verb).trim()
        rest = shortenToolPathTail(rest).take(28)
        return if (rest.isBlank()) verb else "$verb $rest"
    }
    return if (trimmed.isNotBlank()) trimmed.take(36) else ""
}

private fun shortenToolPathTail(rest: String): String {
    if (rest.isBlank()) return rest
    val s = rest.trimStart('[', '(', '"', '\'', ' ')
    val range = Regex("").find(s)?.groupValues?.get(1)
    val leaf = when {
        s.contains('\\') -> s.substringAfterLast('\\')
        s.contains('/') -> s.substringAfterLast('/')
        else -> s
    }.substringBefore('(').substringBefore('[').trim()
    val cleanLeaf = leaf.take(22)
    return when {
        range != null && cleanLeaf.isNotBlank() -> "$cleanLeaf ($range)"
        cleanLeaf.isBlank() -> s.take(28)
        else -> cleanLeaf
    }
}

private fun isPromptGarbleBody(body: String): Boolean {
    val b = body.trim().trimStart().trimEnd()
    if (b.isEmpty()) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (b.length <= 12 && b.count { it.isLetter() } == 0) return true
    if (b.length <= 8 && b.count { it.isLetter() } <= 1 && b.any { it.isDigit() }) return true
    val digitsOnly = b.replace(Regex(""), "")
    if (Regex("").matches(digitsOnly)) return true
    if (Regex("").matches(b)) return true
    if (b.length <= 4) return b.none { it.isLetter() }
    return false
}

private fun isBareTranscriptGarble(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    if (isPromptGarbleBody(t)) return true
    if (t.startsWith(">") && isPromptGarbleBody(t.removePrefix(">").trimStart())) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (t.contains("") && t.contains("/") &&
        (t.contains("0/3") || t.contains("1/3") || t.contains("2/3") || t.contains("|"))
    ) {
        val letters = t.count { it.isLetter() }
        if (letters <= 24) return true
    }
    return false
}

private fun scrolledOffLines(prev: List<String>, curr: List<String>): List<String> {
    if (prev.size < 8 || curr.size < 8) return emptyList()
    val maxK = minOf(prev.size, curr.size)
    var best = 0
    for (k in maxK downTo 5) {
        var match = true
        for (i in 0 until k) {
            if (prev[prev.size - k + i] != curr[i]) {
                match = false
                break
            }
        }
        if (match) {
            best = k
            break
        }
    }
    if (best < 5) return emptyList()
    val off = prev.dropLast(best)
    if (off.size >= prev.size - 2) return emptyList()
    if (off.all { it.isBlank() }) return emptyList()
    return off
}

/** Fraction of shared non-blank lines. */
private fun lineSetSimilarity(a: List<String>, b: List<String>): Double {
    val sa = a.asSequence().filter { it.isNotBlank() }.toSet()
    val sb = b.asSequence().filter { it.isNotBlank() }.toSet()
    if (sa.isEmpty() || sb.isEmpty()) return 0.0
    val inter = sa.intersect(sb).size.toDouble()
    val union = sa.union(sb).size.toDouble().coerceAtLeast(1.0)
    return inter / union
}

private fun normDedupeKey(line: String): String =
    line.trim()
        .replace('\u2014', '-')
        .replace('\u2013', '-')
        .replace('\u2026', '.')
        .replace('\u2018', '\'')
        .replace('\u2019', '\'')
        .replace('\u201c', '"')
        .replace('\u201d', '"')
        .replace(Regex(""), " ")

private fun bodyLinesOrdered(chunk: String): List<String> {
    val body = extractConversationBody(chunk)
    return body.lineSequence()
        .map { it.trimEnd().trim() }
        .filter { it.isNotBlank() && !isTuiChromeLine(it) }
        .filter { it.isNotEmpty() }
        .toList()
}
