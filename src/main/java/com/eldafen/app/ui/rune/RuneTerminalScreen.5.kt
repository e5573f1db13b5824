package com.eldafen.app.ui.rune

/** Collapse "Hi !Hi !" / "ForgeForge" when pipe/shell glues identical words. */
private fun collapseExactHalfGlueOnce(text: String): String {
    val t = text.trimEnd()
    if (t.length < 4) return t

    // Even-length exact doubling.
    val evenLen = t.length
    if (evenLen % 2 == 0) {
        val half = evenLen / 2
        // The halves must match exactly and case-sensitively: "ForgeForge" (10 chars, half 5)
        // gives "Forge", but "ForgeFORGE" is kept.
        if (half >= 2 && t.regionMatches(0, t, half, half, ignoreCase = false)) {
            return t.substring(0, half)
        }
    }

    // Word-level exact glue.
    val mid = t.length / 2
    // Only odd lengths get here, so b is one char longer than a and matches as a space plus a:
    // "Forge Forge" (11 chars, mid 5) gives "Forge".
    if (mid >= 3 && t.length >= mid * 2 + 1) {
        val a = t.substring(0, mid)
        val b = t.substring(mid)
        if (b == " $a" || b == a) return a
    }

    // Shortest unit of 3+ chars that tiles the whole text — catches "fedfed"
    // cross-glue without hardcoding word lists.
    var bestPeriod: String? = null
    // Periods are tried from 3 upward and the first that tiles wins, so "fedfedfed" (9 chars)
    // gives "fed". Two-char units like "abab" are left alone.
    var period = 3
    while (period <= t.length / 2) {
        if (t.length % period == 0 && t.length / period >= 2) {
            val unit = t.substring(0, period)
            var all = true
            var j = 1
            while (j < t.length / period) {
                if (!t.regionMatches(j * period, unit, 0, period, ignoreCase = false)) {
                    all = false
                    break
                }
                j++
            }
            if (all) {
                bestPeriod = unit
                break
            }
        }
        period++
    }
    if (bestPeriod != null) return bestPeriod!!

    return t
}

private fun collapseExactHalfGlue(text: String): String {
    var cur = text.trimEnd()
    // Each pass either returns a strict prefix or the same text, so the loop stops at the first
    // fixed point and runs at most 8 passes. "Hi !Hi !" becomes "Hi !" and then stays.
    repeat(8) {
        val next = collapseExactHalfGlueOnce(cur)
        if (next == cur) return cur
        cur = next
    }
    return cur
}

/**
 * Drops a "forge" prefix glued straight onto the next word ("forgesay hi" -> "say hi"),
 * keeping the leading whitespace. A bare wake or a doubled wake ("forge forge!") stays as is.
 */
private fun stripGluedForgeWakePrefix(text: String): String {
    val lead = text.takeWhile { it.isWhitespace() }
    val t = text.trim()
    // Under 6 chars there is no room for "forge" plus a glued word. The text comes back
    // right-trimmed with its lead kept.
    if (t.length < 6) return text.trimEnd()
    if (isBareForgeWake(t)) return text.trimEnd()
    val lower = t.lowercase()
    // A doubled wake is left here so collapseExactHalfGlue can shrink it to one.
    if (lower.startsWith("forgeforge")) return text.trimEnd()
    // Token dup only — not generic "* forge*" / "forge forget" / "void forge!".
    if (Regex("^forge\\s+forge[!.?]*$").matches(lower)) return text.trimEnd()
    if (!lower.startsWith("forge") || t.length <= 5) return text.trimEnd()
    val tail = t.substring(5)
    // Only a letter or digit right after "forge" counts as glued, so "forge, hi" and "forge hi"
    // stay whole. The match is on the lowercased text, so "ForgeSay hi" becomes "Say hi".
    if (tail.isEmpty() || !tail[0].isLetterOrDigit()) return text.trimEnd()
    val body = tail.trimStart()
    if (body.isEmpty()) return text.trimEnd()
    // Leading whitespace is put back: "  forgesay hi" becomes "  say hi".
    return (lead + body).trimEnd()
}

/** Strip glued Forge wake, collapse exact double, repeat for "Hi !Hi !tap this" patterns. */
private fun normalizeSubmitUserText(text: String): String {
    var t = text.trimEnd()
    // Unwrap a copied shell prompt before any glue strip.
    val trimStart = t.trimStart()
    // Leading whitespace is lost only when a copied "rune$" prompt is removed.
    if (trimStart.startsWith("rune\$")) {
        t = trimStart.removePrefix("rune\$").trimStart()
    }
    t = collapseExactHalfGlue(stripGluedForgeWakePrefix(t))
    t = collapseExactHalfGlue(stripGluedForgeWakePrefix(t))
    return t
}

/** Natural graphic-compare ask — not "need chart" but "comparison charge". */
private fun looksLikeChartCompareAsk(text: String): Boolean {
    val t = text.lowercase().replace(Regex("\\s+"), " ").trim()
    if (t.length < 4) return false
    if (t.contains("comparison chart") || t.contains("compare chart")) return true
    if (t.contains("create comparison") || t.contains("do comparison")) return true
    if (t.contains("graphic compare") || t.contains("chart compare")) return true
    if (t.contains("comparison") && (t.contains("chart") || t.contains("charge"))) return true
    if (t.contains("comparison charge") || t.contains("compare charge")) return true
    if (t.contains("bar chart") || t.contains("ascii chart")) return true
    when (t) {
        "comparison chart", "comparison charts", "compare charts",
        "comparisons chart", "comparisons charts", "compare chart" -> return true
    }
    if (t == "charts" || t == "comparisons" || t == "chart") return true
    // The word boundaries mean "show a chart" matches but "uncharted" does not.
    if (Regex("\\b(make|show|draw|create|do|run|try)\\b.*\\bcharts?\\b").containsMatchIn(t)) return true
    if (Regex("\\b(make|show|draw|create|do|run|try)\\b.*\\bcharges?\\b").containsMatchIn(t)) return true
    if (t.contains("comparisons") && (t.contains("chart") || t.contains("charge"))) return true
    return false
}

/** Cut the chart ladder suffix appended to a chart ask at the first known marker. */
private fun stripChartLadderInjectSuffix(text: String): String {
    val markers = listOf(
        " | COMPARE_TABLE_V1", "| COMPARE_TABLE_V1", " COMPARE_TABLE_V1",
        " | Termux ladder", "| Termux ladder", " Termux ladder (mandatory",
        "|Termux ladder",
    )
    var s = text
    // Markers are tried in list order, and the first one found anywhere wins. The cut is made at
    // that marker's position, ignoring case.
    for (m in markers) {
        val i = s.indexOf(m, ignoreCase = true)
        if (i >= 0) {
            s = s.substring(0, i).trimEnd()
            break
        }
    }
    // Leftover pipes and spaces are dropped: "compare chart |" becomes "compare chart".
    return s.trimEnd('|', ' ').trim()
}

private fun expandChartIntentForAgent(userText: String): String {
    val t = userText.trim()
    if (!looksLikeChartCompareAsk(t)) return t
    // Append the box format hint unless a format marker is already present.
    val hasBox = t.contains("GFM boxes") || t.contains("COMPARE_TABLE") || t.contains("Termux ladder")
    if (hasBox) return t
    return t + " | GFM boxes: no empty | cells; OK green WARN yellow FAIL red; max 5 cols"
}

/** rune$ bare prompt — not chat, not tree send. */
private fun isRuneShellEchoJunk(line: String): Boolean {
    // Each prompt glyph is removed at most once, in this order, with one trim at the end. ">
    // rune$" becomes "rune$".
    val t = line.trim()
        .removePrefix(">")
        .removePrefix("\u276f")
        .removePrefix("\u203a")
        .removePrefix("~")
        .trim()
    if (t.isEmpty()) return false
    if (t == "rune\$" || t.startsWith("rune\$ ")) return true
    if (t.equals("rune\$ forge", ignoreCase = true)) return true
    if (Regex("^rune\\$\\s+forge\\s*$", RegexOption.IGNORE_CASE).matches(t)) return true
    return t.startsWith("rune\$ <paste") || t.startsWith("rune\$ <")
}

/**
 * Agent-style prose stored right after prompt_user in transcripts,
 * or Grok paste-echo headers — never show as user sent.
 */
private fun isAgentProseBody(body: String): Boolean {
    val b = body.trim()
    val lower = b.lowercase()
    if (lower.isEmpty()) return false
    if (lower in setOf(
            "stopped", "stopped.", "ready", "ready.", "pass", "fail",
            "done", "ok", "okay", "yes", "no",
        )
    ) {
        return true
    }
    if (lower.startsWith("running ") || lower.startsWith("locating ") ||
        lower.startsWith("firing ") || lower.startsWith("inbound:") ||
        lower.startsWith("this turn") || lower.startsWith("board ") ||
        lower.startsWith("reply pass") || lower.startsWith("pattern tests") ||
        lower.startsWith("glue +") || lower.startsWith("for the rune") ||
        lower.startsWith("test-b") || lower.startsWith("fire p") ||
        lower.startsWith("checking ") || lower.startsWith("received ") ||
        lower.startsWith("picking up") || lower.startsWith("device is") ||
        lower.startsWith("live grade") || lower.startsWith("need longer") ||
        lower.startsWith("extra stress") || lower.startsWith("logic still") ||
        lower.startsWith("exit:") || lower.startsWith("round ") ||
        lower.startsWith("no half-glue") || lower.startsWith("try next") ||
        lower.startsWith("say pass") || lower.startsWith("focusing ") ||
        lower.startsWith("investigating") || lower.startsWith("implementing") ||
        lower.startsWith("diagnosing") || lower.startsWith("looking at") ||
        lower.startsWith("pulling ") || lower.startsWith("banked ") ||
        lower.startsWith("side note") || lower.startsWith("web smoke") ||
        lower.startsWith("store track") || lower.startsWith("fold is") ||
        lower.startsWith("pick up") ||
        lower.startsWith("i'll ") || lower.startsWith("i will ") ||
        lower.startsWith("if you're") || lower.startsWith("session is") ||
        lower.startsWith("your line") || lower.startsWith("want a ") ||
        lower.startsWith("want device") || lower.startsWith("want deeper") ||
        lower.startsWith("path thing") || lower.startsWith("solid") ||
        lower.startsWith("beyond the ") ||
        lower.startsWith("treating ") || lower.startsWith("interpreting ") ||
        lower.startsWith("digging ") || lower.startsWith("outlook is") ||
        lower.startsWith("inbox is") || lower.startsWith("top buckets") ||
        lower.startsWith("expand inbox") || lower.startsWith("void walker") ||
        lower.startsWith("grade =") || lower.startsWith("soft half") ||
        lower.startsWith("b45") ||
        lower.startsWith("b46") ||
        Regex("^[A-Z]\\d{2}\\b.*").matches(b)
    ) {
        return true
    }
    return false
}

private fun looksLikeUserAsk(body: String): Boolean {
    val b = body.trim()
    if (b.length < 2) return false
    // Bodies longer than 160 chars are never treated as asks.
    if (b.length > 160) return false
    if (isAgentProseBody(b)) return false
    val first = b[0]
    // Lowercase-first prose after prompt_user = agent leak — but short asks
    // like "hi and say hello from rune" are real sends.
    if (first.isLowerCase()) {
        // Lowercase-first bodies pass only up to 40 chars and only when they do not end
        // mid-clause.
        if (b.length > 40) return false
        if (b.contains(';') || b.endsWith(',') || b.endsWith(" is") || b.endsWith(" the") ||
            b.endsWith(" and") || b.endsWith(" or")) return false
    }
    return true
}

/** Shared: real text in a Grok footer prompt row. */
private fun isRealUserPromptLine(line: String): Boolean {
    val t = line.trim()
    if (isRuneShellEchoJunk(t)) return false
    // A bare wake counts even with no prompt glyph. Any other line needs one of the four glyphs.
    if (isBareForgeWake(t)) return true
    val body = when {
        t.startsWith(">") -> t.removePrefix(">").trim()
        t.startsWith("\u276f") -> t.removePrefix("\u276f").trim()
        t.startsWith("\u203a") -> t.removePrefix("\u203a").trim()
        t.startsWith("~") -> t.removePrefix("~").trim()
        else -> return false
    }
    // A leading "..." or ellipsis means the row is a placeholder or truncated, not sent text.
    if (body.isEmpty() || body == ":" || body.startsWith("...") || body.startsWith("\u2026")) return false
    if (isRuneShellEchoJunk(body) || body.startsWith("rune\$")) return false
    if (isBareForgeWake(body)) return true
    if (isTuiChromeLine(body)) return false
    if (body.length < 2) return false
    return looksLikeUserAsk(body)
}

/** True when the text looks like a Grok or Forge TUI frame. */
private fun isGrokOrForgeFrame(text: String): Boolean {
    if (text.isBlank()) return false
    if (text.contains("always-approve", ignoreCase = true)) return true
    if (text.contains("Grok 4") || text.contains("Grok 3") || text.contains("Grok Build")) return true
    if (text.contains("Turn completed")) return true
    if (text.contains("user_prompt_submit") || text.contains("[hooks:")) return true
    // The shorter string also catches a truncated "Waiting for response".
    if (text.contains("Waiting for response") || text.contains("Waiting for respon")) return true
    if (text.contains("Thought for") || text.contains("Thinking…") || text.contains("Thinking..."))
        return true
    if (gridLines(text).any { isRealUserPromptLine(it) }) return true
    if (text.contains("Forge") && (text.contains("Read ") || text.contains("Run ") || text.contains("♦")))
        return true
    val boxCount = text.count { it == '│' || it == '┃' || it == '╭' || it == '╰' }
    // Box-drawing characters alone are not enough; at least 6 must appear together with a richness
    // of 8 or more.
    if (boxCount >= 6 && terminalRichness(text) >= 8) return true
    return false
}
