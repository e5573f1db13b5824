package com.eldafen.app.ui.rune

private val ANSI_ESCAPE = Regex("\\u001B\\[[0-?]*[ -/]*[@-~]")

private fun isSshNoiseLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return true
    val lower = t.lowercase()
    return lower.startsWith("no such identity:") ||
        lower.contains("post-quantum") ||
        lower.contains("store now, decrypt later") ||
        lower.contains("openssh.com/pq") ||
        lower.startsWith("** this session may be vulnerable") ||
        lower.startsWith("** the server may need to be upgraded")
}

private fun filterPtyTranscript(
    raw: String,
    preserveBlanks: Boolean = true,
    stripNoise: Boolean = false,
): String = raw
    .replace("\r\n", "\n")
    .replace('\r', '\n')
    .lineSequence()
    .map { it.replace(ANSI_ESCAPE, "").trimEnd() }
    .filter { line ->
        val trim = line.trim()
        if (trim.isEmpty()) {
            preserveBlanks
        } else {
            // Noise checks apply only when stripNoise is set; blank lines are governed by
            // preserveBlanks alone.
            !stripNoise || (
                !trim.contains("stty") &&
                    !Regex("rune\\$\\s*").matches(trim) &&
                    !PS_BANNER_LINE.matches(trim) &&
                    !isSshNoiseLine(line)
                )
        }
    }
    .joinToString("\n")

private fun buildTerminalDisplay(baseDisplay: String, draft: String): String =
    baseDisplay.trimEnd()

/**
 * Merges locally submitted text with the PTY transcript, dropping PTY lines that echo submitted input.
 */
private fun mergeTerminalDisplay(
    submitted: String,
    ptyRaw: String,
    altScreen: Boolean,
): String {
    val pty = filterPtyTranscript(ptyRaw).trimEnd()
    val sub = submitted.trimEnd()
    return when {
        // In alt-screen mode the PTY frame replaces everything, unless the frame is sparse or a
        // local "── You" card has to stay visible.
        altScreen && !isSparseTerminalFrame(pty) && !sub.contains("── You") -> pty
        sub.isEmpty() && pty.isEmpty() -> ""
        sub.isEmpty() -> pty
        pty.isEmpty() -> sub
        else -> {
            val youBodies = sub.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("──") }
                .map { it.removePrefix(">").trim() }
                .filter { it.isNotEmpty() }
                .toSet()
            val echoed = sub.lines().mapNotNull { it.removePrefix("rune$").trim().ifEmpty { null } }.toSet()
            val ptyFresh = pty.lineSequence()
                .filter { line ->
                    val t = line.trim().removePrefix("rune$").trim()
                    // Blank PTY lines are kept so the transcript's spacing survives the echo
                    // filter.
                    if (t.isEmpty()) return@filter true
                    val body = t.removePrefix(">").trim()
                    // A line is dropped if it matches a submitted body with or without its ">"
                    // prefix, or a submitted line with its "rune$" prompt removed.
                    body.isEmpty() ||
                        (body !in youBodies && t !in youBodies && t !in echoed)
                }
                .joinToString("\n")
            if (ptyFresh.isEmpty()) sub else "$sub\n$ptyFresh"
        }
    }
}

/** Rough cols/rows from measured text metrics, clamped to a usable grid. */
fun estimateTerminalSize(widthPx: Int, heightPx: Int, charWidthPx: Float, charHeightPx: Float): Pair<Int, Int> {
    val padPx = 8f
    // The 8px padding is taken from width only. For example, 800px at 10px per char gives 79
    // columns.
    val cols = ((widthPx - padPx) / charWidthPx).toInt().coerceIn(32, 96)
    val rows = (heightPx / charHeightPx).toInt().coerceIn(10, 72)
    return cols to rows
}

/**
 * Strip trailing lines that are only alt-screen grid padding (spaces).
 */
private fun trimTrailingGridPadding(text: String): String {
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    var end = lines.size
    while (end > 0 && lines[end - 1].isBlank()) end--
    return if (end == lines.size) {
        text.trimEnd()
    } else {
        lines.subList(0, end).joinToString("\n")
    }
}

/** Keeps the last [maxLines] lines of [text]. */
private fun takeLastLines(text: String, maxLines: Int): String {
    // A non-positive maxLines returns the text unchanged.
    if (text.isEmpty() || maxLines <= 0) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= maxLines) return text
    return lines.takeLast(maxLines).joinToString("\n")
}

/**
 * Recent scroll from session log: last [maxTurns] blocks that start at a "── You" header.
 */
private fun takeLastSealedTurns(sealedHistory: String, maxTurns: Int = 2): String {
    if (sealedHistory.isBlank() || maxTurns <= 0) return ""
    val raw = sealedHistory.trimEnd()
    // The lookahead split keeps each header on its own block; any text before the first header is
    // kept as a separate block.
    val blocks = raw.split(Regex("(?=── You)")).map { it.trim() }.filter { it.isNotEmpty() }
    if (blocks.isEmpty()) {
        return if (raw.length <= 2_800) raw else raw.takeLast(2_800)
    }
    return blocks.takeLast(maxTurns).joinToString("\n\n")
}

private fun lastLocalYouCard(submitted: String): String {
    if (submitted.isBlank() || !submitted.contains("── You")) return ""
    // Text before the first header is dropped, and the card is capped at 12 lines.
    val blocks = Regex("(?=── You)").split(submitted).map { it.trim() }.filter { it.startsWith("── You") }
    val last = blocks.lastOrNull() ?: return ""
    val linesOnly = last.lines()
    return if (linesOnly.size <= 12) last else linesOnly.take(12).joinToString("\n")
}

/** Keeps the last [maxChars] characters, starting at a line boundary where possible. */
private fun capArchiveChars(text: String, maxChars: Int = 400_000): String {
    if (text.length <= maxChars) return text
    val cut = (text.length - maxChars).let { idx ->
        val boundary = text.indexOf('\n', idx)
        // Start just after the first newline at or past the cut, unless it is the final character;
        // otherwise cut mid-line. For example, length 10 and maxChars 4 give a cut at index 6.
        if (boundary in idx until text.lastIndex) boundary + 1 else idx
    }
    return text.substring(cut.coerceIn(0, text.length))
}

private fun terminalRichness(text: String): Int =
    text.lineSequence().count { it.isNotBlank() }

private fun isSparseTerminalFrame(text: String): Boolean =
    RunePipePaint.isSparseLiveFrame(text)

/** Splits text into lines with normalized line breaks and trailing whitespace removed. */
private fun gridLines(text: String): List<String> =
    text.replace("\r\n", "\n").replace('\r', '\n').lines().map { it.trimEnd() }

private val RE_LEADING_DECOR = Regex("^[\\s|\\\\/\\-│┃▌▐█·•♦†✝▾▶►▸▹–—]+")

/** Strips TUI gutter decoration and box characters from a line. */
private fun stripTuiLineDecor(line: String): String {
    val s = line.trim().trimEnd('█', '▌', '▐', '┃', '│', '|').trimEnd()
    return s.replace(RE_LEADING_DECOR, "").trim()
}
