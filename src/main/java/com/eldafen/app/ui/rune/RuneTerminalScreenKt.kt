package com.eldafen.app.ui.rune

private val RE_TOKEN_COUNTER = Regex("""\d+\s*K\s*/\s*\d+\s*K""")
private val RE_TIMING_FOOTER = Regex("""\d+\.?\d*s\s+\d+m\d*s""")
private val RE_DOWN_K = Regex("""↓\d+\.?\d*[kK]""")
private val RE_MULTI_TOOL = Regex("""\b(Read|Run|Searched|Search|Edit|Wrote|Install)\b.+\b(Read|Run|Searched|Search|Edit|Wrote|Install|pattern|file|skill)\b""")
private val RE_DIAMOND_TOOL = Regex("""^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task)\b""")
private val RE_GUTTER_ONLY = Regex("""^[│┃▌▐█\s]+$""")
private val RE_MCP_TOKEN = Regex("""MCP\s*\(\d+/\d+\)|\d+\.?\d*\s*K\s*/\s*\d+\s*K""", RegexOption.IGNORE_CASE)

/** Drops whole TUI chrome lines (decoration, status and hint text). */
private fun isTuiChromeLine(line: String): Boolean {
    val t = line.trim()
    // Blank and whitespace-only lines are treated as chrome and always dropped.
    if (t.isEmpty()) return true
    if (t.contains("always-approve")) return true
    if (t.contains("scrollback / live")) return true
    if (t.contains("scroll ↑ history")) return true
    if (t.contains("history / live")) return true
    if (t.contains("history · live")) return true
    if (t.contains("Waiting for response")) return true
    // The cut-off form catches this status text when it is truncated at the terminal edge.
    if (t.contains("Waiting for respon")) return true
    if (t.contains("Responding…") || t.contains("Responding...")) return true
    if (t.contains("just Enter to queue") || t.contains("Enter to queue messages")) return true
    if (isHooksEventLine(t)) return true
    if (t.contains("Thought for")) return true
    if (t.contains("user_prompt_submit")) return true
    if (t.contains("session_start")) return true
    if (t.contains("Turn completed")) return true
    if (t.contains("[hooks:") || t.contains("[stop]")) return true
    if (t.contains("[o][x]") || t.contains("[↓]")) return true
    // '|' gutter glued to a word
    if (t.length in 2..96 && t[0] == '|' && t.getOrNull(1)?.isLetter() == true) return true
    // Key hint fragments
    if (t.contains("Enter:queue") || t.contains("Enter:send")) return true
    if (t.contains("Alt+Enter")) return true
    if (t.contains("Shift+Tab:mode")) return true
    if (t.startsWith("Interjected:") && t.length < 48) return true
    if (t.contains("MCP (") || t.contains("MCP(")) return true
    if (RE_MCP_TOKEN.containsMatchIn(t)) return true
    // Short turn separators (── You / ── Forge)
    if (t.startsWith("── You") || t.startsWith("── Forge") || t == "──" || t.matches(Regex("""^─+\s*(You|Forge)\s*─*$"""))) {
        // Only short separators are dropped. "── You ──" (9 chars) goes, while a 24+ char line
        // starting "── You" is kept.
        if (t.length < 24) return true
    }
    // Skills directory and long Windows path rows
    if (t.contains(".grok\\skills") || t.contains(".grok/skills")) return true
    if (t.contains(":\\Users\\") && t.length > 48) return true
    // Model picker / banner chrome
    if (t.contains("Grok 4") || t.contains("Grok 3")) return true
    if (t.length >= 2) {
        val c0 = t[0]
        val c1 = t.getOrNull(1)
        // A gutter or dash character followed by whitespace drops the whole line. This includes
        // list items such as "- item" and "| cell".
        if ((c0 == '|' || c0 == '/' || c0 == '\\' || c0 == '-' || c0 == '│' || c0 == '┃') &&
            (c1 == null || c1.isWhitespace() || c1 == '♦' || c1 == '·')
        ) return true
    }
    if (RE_TIMING_FOOTER.containsMatchIn(t) || RE_DOWN_K.containsMatchIn(t)) return true
    // The checks below on `stripped` test text after stripTuiLineDecor. The border and block
    // checks further down still test the untrimmed-of-decor `t`.
    val stripped = stripTuiLineDecor(t)
    if (stripped.isEmpty()) return true
    if (stripped == "~") return true
    if (stripped.startsWith("Shift+Tab") || stripped.startsWith("Ctrl+")) return true
    // Token counter left after strip
    if (stripped.length < 48 && RE_TOKEN_COUNTER.containsMatchIn(stripped)) return true
    if (stripped.startsWith("Thinking") || stripped.contains("Thinking…") || stripped.contains("Thinking...")) return true
    if (stripped.startsWith("Tasks ") || stripped.startsWith("Task ") || stripped.startsWith("Search ")) return true
    if (stripped.contains("Task completed") || stripped.contains("Task started") ||
        stripped.contains("Task Find") || stripped.contains("Task Install") || stripped.contains("Task Build")
    ) return true
    if (stripped.startsWith("Read ") || stripped.startsWith("Run ") || stripped.startsWith("Searched ") ||
        stripped.startsWith("Search ") || stripped.startsWith("Edit ") || stripped.startsWith("Wrote ") ||
        stripped.startsWith("Install ") || stripped.startsWith("Listed ")
    ) return true
    // A line under 120 chars needs two tool words to match, e.g. "Read 3 files". A short sentence
    // using "Read" and "file" is dropped too.
    if (stripped.length < 120 && RE_MULTI_TOOL.containsMatchIn(stripped)) return true
    if (stripped.contains("Build succeeded") || stripped.contains("exit 0)") || stripped.contains("(exit 0)")) return true
    // Box-drawing only / rounded input borders
    if (t.length >= 4 && t.all { it == ' ' || it == '─' || it == '│' || it == '╭' || it == '╮' || it == '╯' || it == '╰' || it == '>' || it == '·' || it == '•' || it == '█' || it == '▌' || it == '▐' || it == '┃' }) return true
    if (t.matches(RE_GUTTER_ONLY)) return true
    // ♦ tool banners
    if (t.contains('♦') && t.length < 90 && RE_DIAMOND_TOOL.containsMatchIn(stripped)) return true
    // Generic border line: only border characters and spaces
    val pipeBar = t.count { it == '|' || it == '─' || it == '┌' || it == '┐' || it == '└' || it == '┘' || it == '├' || it == '┤' || it == '┬' || it == '┴' || it == '┼' }
    // Needs at least two counted border chars and nothing else. "├──┤" is dropped, but a line of
    // "│" alone counts zero and is left to other checks.
    if (pipeBar >= 2 && t.filter { it !in "|─ ┌┐└┘├┤┬┴┼│" }.isEmpty()) return true
    // Sidebar menu fragments
    if (stripped.equals("New worktree", true) || stripped.equals("Resume session", true) || stripped.equals("Changelog", true) || stripped.equals("Quit", true)) return true
    // Model picker / resume noise alone on a line
    if (stripped.contains("Grok Build") || stripped.contains("Grok 4.5 is here") || stripped.contains("is now available")) return true
    if (stripped.startsWith("Tip:") || stripped.contains("model picker") || stripped.startsWith("/model")) return true
    if (stripped.contains("ctrl+w") || stripped.contains("ctrl+s") || stripped.contains("ctrl+q") || stripped.contains("Ctrl+Enter") || stripped.contains("Ctrl+x:")) return true
    if (stripped.startsWith("@!") || stripped.contains("hidden or ignored files")) return true
    if (stripped.contains("Enter:send") || stripped.contains("Shift+Tab:mode")) return true
    // '#1 ' numbered rows, unless they carry a bare Forge wake
    if (stripped.startsWith("#1 ")) {
        val rest = stripped.removePrefix("#1").trim()
        if (!isBareForgeWake(rest)) return true
    }
    // Every char is block/bar/space
    if (t.all { it == '█' || it == '▌' || it == '▐' || it.isWhitespace() }) return true
    // Any line that passes every check above is kept as content.
    return false
}

/** True when the text is only the Forge wake word, with optional prompt prefix and punctuation. */
private fun isBareForgeWake(text: String): Boolean {
    // Lowercasing makes "FORGE" and "Forge!" count as the wake word too.
    val t = text.trim().lowercase()
    // An empty remainder is not a wake, so a bare "#1" row is still dropped as chrome.
    if (t.isEmpty()) return false
    // Only one of each prefix is removed, in this order. So "~>forge" becomes ">forge", which the
    // ">forge" case below accepts.
    val core = t.removePrefix(">").removePrefix("~").removePrefix("❯").removePrefix("›").trim()
    return when {
        core == "forge" || core == "forge!" || core == "forge?" || core == "forge." -> true
        core == ">forge" || core == "~forge" -> true
        core == "forge forge" -> true
        core == "forgeforge" -> true
        Regex("""^forge\s+forge[!.?]*$""").matches(core) -> true
        Regex("""^forgeforge[!.?]*$""").matches(core) -> true
        // Accepts trailing spaces and punctuation, e.g. "forge", "forge!!" or "forge ?".
        Regex("""^forge[\s!?.]*$""").matches(core) -> true
        else -> false
    }
}
