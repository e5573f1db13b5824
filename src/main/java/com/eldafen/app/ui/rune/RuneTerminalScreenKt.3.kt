package com.eldafen.app.ui.rune

private fun isCodeReadDumpLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    // Never eat tool rows or real user prompts.
    if (lineIsToolMarkRow(t)) return false
    if (isRealUserPromptLine(t)) return false
    // Line-number-prefixed gutters: "369 import com.app.ui.rune..."
    if (Regex("""^\d{1,5}\s+(import|package|class|fun|val|var|private|public|internal|override|protected|object|interface|data|sealed|abstract|open|suspend|companion|return|if|when|for|while|else|try|catch|finally|typealias|const|lateinit|enum|@\w+)\b.*""").matches(t)) {
        return true
    }
    // Line-number + stray // (model prefix).
    if (Regex("""^\d{1,5}\s+//.*""").matches(t)) {
        return true
    }
    // Line-number + identifier / call / assignment: "246 cardRunning = ..."
    if (Regex("""^\d{1,5}\s+[a-zA-Z_$][\w$]*\s*[\(=].*""").matches(t)) {
        return true
    }
    // Lone brace / punctuation fragments: "269 }" "183 )" "270 }" etc.
    if (Regex("""^\d{1,5}\s+[{}()\[\];,.]+$""").matches(t)) {
        return true
    }
    // Line-number + single open paren / brace-paren: "44 ("
    if (Regex("""^\d{1,5}\s+\(.*""").matches(t)) {
        return true
    }
    // Bare code fragments leaked into headlines: "it.startsWith(">") && ..."
    if (isBareCodeFragmentLine(t)) {
        return true
    }
    // Full Java/Kotlin import lines
    if (Regex("""^com\.[\w.]+$""").matches(t)) {
        return true
    }
    // ui.theme.SymbolicNoise style module lines (optionally prefixed by a stray word token)
    if (Regex("""^[\w]+\.[\w.]*\.(app|ui|theme|engine|data|domain|billing|boot)\.[\w.]*$""").matches(t)) {
        return true
    }
    // Absolute Windows / Unix paths that look like file dumps (not user-facing prose)
    val looksPath = t.contains('\\') || t.contains('/')
    // Lines quoted with ">" keep their paths. "android" is matched case-sensitively, unlike the
    // other tests.
    if (looksPath && !t.startsWith(">")) {
        if (t.contains("eldafen", ignoreCase = true) ||
            t.contains("android") ||
            t.contains("src\\main") || t.contains("src/main") ||
            t.endsWith(".kt", ignoreCase = true) || t.endsWith(".java", ignoreCase = true) ||
            t.endsWith(".kts", ignoreCase = true)
        ) {
            return true
        }
    }
    // Bare relative filename with known source extension ("RuneTerminalScreen.kt")
    if (Regex("""^[\w.-]+\.(kt|java|kts|xml)$""", RegexOption.IGNORE_CASE).matches(t)) {
        return true
    }
    // pre_too / hook stream noise seen in forge dumps
    if (t.contains("forge-live-follow", ignoreCase = true)) return true
    if (t.contains("pre_too", ignoreCase = true) && t.contains("global/", ignoreCase = true)) return true
    // Tool status rows: "√ Read C:\..." / "V Read ..."
    if (Regex("""^[√✓✔V]\s+\S+""").matches(t)) return true
    if (t.contains("user_prompt_submit", ignoreCase = true)) return true
    if (Regex("""^stop\s*\[hooks.*""", RegexOption.IGNORE_CASE).matches(t)) return true
    // Pure language tag token left behind
    if (Regex("""^(ts|kt|kts|java|xml|gradle)$""", RegexOption.IGNORE_CASE).matches(t)) return true
    return false
}

/** Bare Kotlin/Java body fragments (no ">" / "—" prefix). */
private fun isBareCodeFragmentLine(t: String): Boolean {
    // Under 3 chars is never a fragment, which keeps tiny tokens like "ok".
    if (t.length < 3) return false
    // Lines with a ">" or "—" prefix are never treated as bare fragments.
    if (t.startsWith(">") || t.startsWith("—")) return false
    // Rune reasoning chips — only scrub obvious code dump shapes, keep prose.
    if (t.startsWith("· (") || t.startsWith("·(")) return true
    if (Regex("""^·\s*\(.*""").matches(t)) return true
    if (t.startsWith("· ") && (t.contains(".matches(") || t.contains(".contains(") ||
            t.contains("Regex(") || t.contains("||") || t.contains("&&"))
    ) return true
    if (t.contains("buildConfigField") || t.contains("resValue(") || t.contains("versionCode") ||
        t.contains("versionName") || t.contains("BUILD_STAMP") || t.contains("MATURE_BASELINE") ||
        t.contains("MATURE_MARKER") || t.contains("applicationIdSuffix") || t.contains("productFlavors") ||
        t.contains("defaultConfig")
    ) return true
    if (t.contains("isAlwaysDropDumpOrphan") || t.contains("isDumpOrphanWrap") ||
        t.contains("isDumpBlockBreaker") || t.contains("dumpHeat") ||
        t.contains("scrubContinuityDump") || t.contains("isBareCodeFragment") ||
        t.contains("isCodeReadDumpLine") || t.contains("isBareTranscriptGarble")
    ) return true
    // Function / property definition shapes without source prefix
    if (Regex("""^!?is[A-Z][\w]*\s*\(.*""").matches(t)) return true
    if (Regex("""^[a-z][a-zA-Z0-9]{2,}\s*\(.*""").matches(t)) {
        // short identifier call: integrityRecovered(...)
        val letters = t.count { it.isLetter() }
        val codePunct = t.count { it in "(){}[]|=&;<>\"'," }
        if (codePunct >= 2 || t.contains("\"") || t.contains("'")) return true
        // Here codePunct includes quotes, unlike the count at 135. Any call shape with both parens
        // and at most 48 letters is dropped, e.g. "integrityRecovered(x)" with 19 letters.
        if (letters <= 48 && t.contains("(") && t.contains(")")) return true
    }
    // Continuation fragments that start mid-expression (model dump shards)
    if (t.startsWith("\"") || t.startsWith("'") || t.startsWith("\\\"")) {
        if (t.contains("family-b") || t.contains("MATURE") || t.contains("BUILD_") ||
            t.endsWith(",") || t.endsWith(")") || t.endsWith("\",") || t.count { it == '"' } >= 2
        ) {
            val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
            // The word cap keeps longer quoted prose that happens to end in a comma or paren.
            if (words.size <= 8) return true
        }
    }
    // Strong code tells without a file prefix (e.g. "it.startsWith(...)", "return false")
    if (t.contains(".startsWith(") || t.contains(".contains(") || t.contains(".trim(") ||
        t.contains(".trimEnd(") || t.contains(".trimStart(") || t.contains(".isEmpty(") ||
        t.contains(".isNotEmpty(") || t.contains(".matches(") || t.contains(".replace(") ||
        t.contains(".isLetter(") || t.contains(".isDigit(") || t.contains(".split(") ||
        t.contains(".filter(") || t.contains(".count(") || t.contains(".joinToString(") ||
        t.contains("Regex(") || t.contains(".lowercase(") || t.contains(".uppercase(")
    ) {
        return true
    }
    if (Regex("""^(it|raw|line|text|t|out|prev|curr|body|words|low)\.\w+\(.*""").matches(t)) return true
    if (t.startsWith("in \"") || t.startsWith("in '") || (t.startsWith("in ") && t.contains("(){}"))) {
        return true
    }
    // The keyword match is case-sensitive, so capitalised prose like "If you..." never enters.
    // Inside, "if", "when" and "for" lines count only with code punctuation, while "val ", "return
    // " and the other listed prefixes count on their own.
    if (Regex("""^(import|package|class|fun|val|var|private|public|internal|override|protected|object|interface|data|sealed|abstract|open|suspend|companion|return|if|when|for|while|else|try|catch|finally|typealias|const|lateinit|enum)\b.*""").matches(t)) {
        val low = t.lowercase()
        val codey = t.contains("(") || t.contains("=") || t.contains("{") || t.contains("}") ||
            t.contains("||") || t.contains("&&") ||
            low.startsWith("val ") || low.startsWith("var ") || low.startsWith("fun ") ||
            low.startsWith("private ") || low.startsWith("import ") || low.startsWith("package ") ||
            low.startsWith("return ") || low.startsWith("override ") || low.startsWith("internal ") ||
            low.startsWith("suspend ")
        if (codey) return true
    }
    // Model continuation shards starting mid-expression ("|| (", "&& foo(")
    if (Regex("""^(\|\||&&)\s*.+""").matches(t)) return true
    val letters = t.count { it.isLetter() }
    val codePunct = t.count { it in "(){}[]|=&;<>" }
    // Zero letters is excluded, so pure punctuation lines are left to other rules.
    if (letters in 1..40 && codePunct >= 3 && (t.contains("\"") || t.contains("'") || t.contains("||"))) {
        val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (words.size <= 6) return true
    }
    // For example, "a.b(c){}" has 3 letters, 5 code marks, 8 chars, 1 word and a "." so it is
    // dropped.
    if (letters in 1..36 && codePunct >= 3 && t.length <= 48) {
        val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (words.size <= 5 && (t.contains(".") || t.contains("&&") || t.contains("||") ||
                t.contains("}") || t.contains("{"))
        ) {
            return true
        }
    }
    return false
}

/** Remove known continuity-dump lines + orphan symbolic spill from assistant text. */
private fun scrubContinuityDumpLines(text: String): String {
    // Blank input is returned as is, untrimmed, unlike the joined result below.
    if (text.isBlank()) return text
    val out = ArrayList<String>()
    // After a dump header, drop this many following lines that are obviously noise.
    var dumpHeat = 0
    for (raw in text.lineSequence()) {
        val line = raw.trimEnd()
        // Blank lines are dropped outright and do not cool dumpHeat, so the output never contains
        // empty lines.
        if (line.isBlank()) continue
        val t = line.trim()
        if (isAlwaysDropDumpOrphan(t)) {
            // Each dropped dump line adds 2 heat, capped at 10. For example, one dropped line
            // followed by two kept prose lines cools 2→1→0, so orphan-wrap dropping covers at most
            // the next two kept lines.
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        // Garbled transcript chips or bare code fragments.
        if (isBareTranscriptGarble(t) || isBareCodeFragmentLine(t)) {
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        if (isContinuityDumpLine(line)) {
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        // Continuation of a rejected dump: one-token stragglers, path refs, imports, spill.
        if (dumpHeat > 0 && isDumpOrphanWrapLine(line)) {
            // Stragglers add only 1 heat, so a run of them keeps itself alive while still cooling
            // faster than real dump lines feed it.
            dumpHeat = (dumpHeat + 1).coerceAtMost(10)
            continue
        }
        // Real user hard turn / tool row / block kind → stop dropping prose.
        if (lineIsToolMarkRow(line) || isRealUserPromptLine(line) || isDumpBlockBreaker(line)) {
            // A breaker resets heat fully, so the prose right after a tool row or user prompt is
            // never eaten as orphan spill.
            dumpHeat = 0
        } else if (dumpHeat > 0) {
            dumpHeat -= 1
        }
        out.add(line)
    }
    // If every line was dropped, this returns an empty string. Non-blank input never comes back
    // with trailing whitespace.
    return out.joinToString("\n").trimEnd()
}
