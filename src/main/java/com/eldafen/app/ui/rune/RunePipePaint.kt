/*
 * Cleans raw piped terminal frames into pane text, decides when a frame is too thin to show, and
 * builds a character-capped text bank from sealed snapshots. paintPipeLive does the cleaning, and
 * pickLivePaint and sealSnapshotIfNew build on it. appendBank and joinBankAndLive compare tail
 * fingerprints so that text already at the end of the bank is not added again. isTurnBoundary
 * compares two consecutive painted frames. The object keeps no state, so the bank and the last
 * good frame are passed in and returned.
 */
package com.eldafen.app.ui.rune

/**
 * Paint for Rune's transcript pane: cleans piped terminal output and keeps an append-only bank of
 * chrome-stripped snapshots. Hook and stop rows belong to the footer and are dropped here.
 */
object RunePipePaint {
    const val MARKER = "RUNE_TERMUX_PIPE_V1"
    const val SESSION_PAINT_MARKER = "RUNE_PIPE_SESSION_PAINT_V1"
    const val SCROLL_BANK_MARKER = "RUNE_PIPE_SCROLL_BANK_V1"
    const val NO_SOFTWRAP_MARKER = "RUNE_PIPE_NO_SOFTWRAP_V1"
    const val REVERT_MARKER = "RUNE_PIPE_REVERT_CLASSIC"
    const val DENSE_BLANKS_MARKER = "RUNE_PIPE_DENSE_BLANKS_REVERTED"
    const val HOLD_LAST_MARKER = "RUNE_PIPE_HOLD_LAST_V2"
    /**
     * Default cap for appendBank; once the bank grows past it, the oldest characters are cut so
     * that the last 48,000 remain.
     */
    const val MAX_BANK_CHARS = 48_000

    /** Drop Rune-owned chrome that belongs in the footer, not in the transcript pane. */
    fun isFooterOwnedChrome(line: String): Boolean {
        val t = line.trim().trimStart(*charArrayOf())
        if (t.isEmpty()) return false
        // Hook pipeline / stop bar rows.
        if ("[hooks:" in t || "[hooks " in t || "hooks:" in t) return true
        // Matching is by substring anywhere in the row, so any transcript row that mentions
        // session_start or user_prompt_submit is also dropped.
        if (t.startsWith("session_start") || "session_start" in t) return true
        if (t.startsWith("user_prompt_submit") || "user_prompt_submit" in t) return true
        // A bare "stop" row is dropped only as an exact case-insensitive match or with a bracket
        // right after it, so a row such as "stop the build" is kept.
        if (t.equals("stop", true) || t.startsWith("stop [", true) || t.startsWith("stop[", true)) return true
        return false
    }

    fun paintPipeLive(raw: String): String {
        if (raw.isBlank()) return raw
        // CRLF and lone CR both become newlines before splitting, so each line is trimmed at the
        // end and footer rows are removed before trailing blank rows are dropped.
        val lines = raw.replace("\r\n", "\n").replace('\r', '\n').lines()
            .map { it.trimEnd() }
            .filter { !isFooterOwnedChrome(it.trim()) }
            .dropLastWhile { it.isBlank() }
            .toMutableList()
        // Collapse a leading run of blank rows down to a single blank row.
        while (lines.size > 1 && lines[0].isBlank() && lines[1].isBlank()) lines.removeAt(0)
        return lines.joinToString("\n")
    }

    /** Whether a frame is too sparse to show: blank, or very little content for its line count. */
    fun isSparseLiveFrame(text: String): Boolean {
        if (text.isBlank()) return true
        val norm = text.replace("\r\n", "\n").replace('\r', '\n')
        val lines = norm.lines()
        val nonBlank = lines.count { it.isNotBlank() }
        if (nonBlank == 0) return true
        val nonWs = text.count { !it.isWhitespace() }
        // nonWs counts over the whole text. Twelve lines with 30 visible characters is sparse,
        // three non-blank lines with 100 characters is sparse, and five non-blank lines with 100
        // characters is not.
        if (lines.size >= 10 && nonWs < 40) return true
        if (nonBlank <= 4 && nonWs < 120) return true
        return false
    }

    fun pickLivePaint(rawOrPainted: String, lastGood: String): String {
        val paint = paintPipeLive(rawOrPainted)
        // The fallback happens only when lastGood has content; otherwise a sparse frame is still
        // returned.
        if (isSparseLiveFrame(paint) && lastGood.isNotBlank()) return lastGood
        return paint
    }

    /** Lines on top of prev that scrolled off the viewport (curr window after prev window). */
    fun linesScrolledOff(prev: List<String>, curr: List<String>): List<String> {
        if (prev.isEmpty() || curr.isEmpty()) return emptyList()
        if (prev == curr) return emptyList()
        var best = 0
        val maxO = minOf(prev.size, curr.size)
        // Scans overlap sizes from largest down, so the first match is the largest run where the
        // tail of prev equals the head of curr. For prev [a,b,c,d] and curr [c,d,e], size 3 fails
        // and size 2 matches, giving [a,b].
        for (o in maxO downTo 1) {
            var ok = true
            for (i in 0 until o) {
                if (prev[prev.size - o + i] != curr[i]) {
                    ok = false
                    break
                }
            }
            if (ok) {
                best = o
                break
            }
        }
        // A full overlap means curr begins with all of prev, so nothing scrolled off.
        if (best == 0 || best >= prev.size) return emptyList()
        return prev.subList(0, prev.size - best)
    }

    fun appendBank(bank: String, addition: String, maxChars: Int = MAX_BANK_CHARS): String {
        val add = addition.trimEnd()
        if (add.isBlank()) return bank
        if (bank.isBlank()) return add.takeLast(maxChars)
        if (bank.endsWith(add)) return bank
        // The fingerprint is the last 160 characters at most. For a 200-character addition it is
        // searched in the last 200 bank characters, and a fingerprint under 24 characters skips
        // this check.
        val fp = add.takeLast(minOf(160, add.length))
        if (fp.length >= 24 && bank.takeLast(minOf(bank.length, fp.length + 40)).contains(fp)) return bank
        val next = "$bank\n$add"
        // Cutting from the front may start the bank partway through a line.
        return if (next.length <= maxChars) next else next.takeLast(maxChars)
    }

    fun joinBankAndLive(bank: String, live: String): String {
        val b = bank.trimEnd()
        val l = live.trimEnd()
        if (b.isEmpty()) return l
        if (l.isEmpty()) return b
        if (b.endsWith(l)) return b
        // Same tail check as appendBank, with 120 characters and a window of the live length plus
        // 80; distinct text is joined after one blank line.
        val fp = l.takeLast(minOf(120, l.length))
        if (fp.length >= 20 && b.takeLast(minOf(b.length, l.length + 80)).contains(fp)) return b
        return "$b\n\n$l"
    }

    /** New completed turn vs prior pane. */
    fun isTurnBoundary(prevPainted: String, currPainted: String): Boolean {
        if (prevPainted.isBlank()) return false
        if (currPainted.isBlank()) return false
        val prevDone = hasTurnDoneMark(prevPainted)
        val currDone = hasTurnDoneMark(currPainted)
        if (currDone && !prevDone) return true
        // Pane shrank to under a third of a long previous pane.
        if (prevPainted.length > 240 && currPainted.length < prevPainted.length / 3) return true
        // Fresh user row while prior card had completed — new turn already typed.
        if (prevDone && looksLikeNewUserPrompt(prevPainted, currPainted)) return true
        return false
    }

    fun sealSnapshotIfNew(bank: String, snapshot: String): String {
        val snap = paintPipeLive(snapshot).trimEnd()
        if (snap.length < 12) return bank
        // Whitespace is removed before comparing, so a re-wrapped copy of banked text still
        // matches anywhere in the bank; snapshots under 12 characters after painting are ignored.
        val fp = snap.filterNot { it.isWhitespace() }.takeLast(96)
        if (fp.length < 16) return appendBank(bank, snap)
        val bankNoWs = bank.filterNot { it.isWhitespace() }
        if (bankNoWs.endsWith(fp) || bankNoWs.contains(fp)) return bank
        return appendBank(bank, snap)
    }

    private fun hasTurnDoneMark(s: String): Boolean =
        "Worked for" in s || "Turn completed" in s || "stop [hooks" in s || "stop[hooks" in s

    private fun looksLikeNewUserPrompt(prev: String, curr: String): Boolean {
        // Takes the last non-empty trimmed row, skipping "~" filler rows. It must be 3 to 200
        // characters long, must not start with a border glyph, must be absent from prev, and must
        // contain a letter.
        val tip = curr.lines().asSequence().map { it.trim() }.filter { it.isNotEmpty() && it != "~" }.lastOrNull()
            ?: return false
        if (tip.length < 3 || tip.length > 200) return false
        if (tip.startsWith("|") || tip.startsWith("│") || tip.startsWith("┃")) return false
        if (prev.contains(tip)) return false
        if (tip.any { it.isLetter() }) return true
        return false
    }

    fun hasConversationBody(lines: List<String>): Boolean = lines.any { ln ->
        val t = ln.trimStart()
        t.startsWith("❯") || t.startsWith("♦") || "Waiting for resp" in t || "Responding" in t
    }

    fun isGrokHomeSplashLine(line: String): Boolean = isHomeMenuAnchor(line)

    fun isHomeMenuAnchor(line: String): Boolean {
        val t = line.trim().trimEnd(*charArrayOf()).trim()
        val core = Regex("", RegexOption.IGNORE_CASE).replace(t, "").trim()
        // The whole trimmed row must equal one of the four labels, ignoring case, so "Quit"
        // matches but "Quit now" does not.
        return core.equals("New worktree", true) || core.equals("Resume session", true) ||
            core.equals("Changelog", true) || core.equals("Quit", true)
    }

    fun stripEchoedYouPrompt(live: String, youCard: String): String = live

}
