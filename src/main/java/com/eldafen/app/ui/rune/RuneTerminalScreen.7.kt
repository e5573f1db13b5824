package com.eldafen.app.ui.rune

private fun promoteAt(lines: MutableList<String>, j: Int) {
    if (j !in lines.indices) return
    val cand = lines[j].trim()
    if (cand.isEmpty() || cand.startsWith("──")) return
    // A real prompt that already carries a marker is left untouched. A bare wake is still
    // rewritten to "> forge" below.
    if (isRealUserPromptLine(lines[j])) {
        if (!isBareForgeWake(cand)) {
            val already = cand.startsWith(">") || cand.startsWith("~") ||
                cand.startsWith("❯") || cand.startsWith("›")
            if (already) return
        }
    }
    if (isHooksEventLine(cand)) return
    if (isBareForgeWake(cand)) {
        lines[j] = "> forge"
        return
    }
    if (isTuiChromeLine(cand) || lineIsToolMarkRow(cand)) return
    if (cand.startsWith("Microsoft Windows") || cand.startsWith("PS ")) return
    // Session banners / chat blurbs are not shell commands — do not promote.
    if (cand.startsWith("Interjected:")) return
    // Lines over 280 characters are treated as prose and never get a prompt marker.
    if (cand.length > 280) return
    if (cand.startsWith("•") || cand.startsWith("- ") || cand.startsWith("1.")) return
    if (cand.startsWith("Picked up") || cand.startsWith("Loading Forge") ||
        cand.startsWith("Good signal") || cand.startsWith("Still open") ||
        cand.startsWith("Yes –") || cand.startsWith("Yes -") ||
        cand.startsWith("Plan:") || cand.startsWith("This session")
    ) return
    lines[j] = if (cand.startsWith(">") || cand.startsWith("~") || cand.startsWith("❯")) lines[j] else "> $cand"
}

/**
 * Formats a transcript as turn blocks: every submitted ask is wrapped in `── You ──`;
 * model replies in `── Forge ──`.
 */
private fun formatAsTurnBlocks(text: String): String {
    data class Turn(
        var prompt: String?,
        val answer: StringBuilder,
    )

    if (text.isBlank()) return text
    val scrubbed = scrubHistoryText(text)
    // Already in turn-block form: only densify.
    if (scrubbed.contains("── You ──") && scrubbed.contains("── Forge ──")) {
        return densifyTerminalText(scrubbed)
    }
    val dense = densifyTerminalText(promoteBareUserPrompts(scrubbed))
    if (dense.isBlank()) return dense

    val turns = ArrayList<Turn>()
    var cur = Turn(null, StringBuilder())
    var wake = false

    fun flush() {
        if (cur.prompt != null || cur.answer.isNotEmpty()) turns.add(cur)
        cur = Turn(null, StringBuilder())
    }

    // A prompt line starts a new turn. Any other non-blank line is appended to the current turn's
    // answer. Headers and shell echo junk are skipped.
    for (raw in dense.lineSequence()) {
        val line = raw.trimEnd()
        if (line.isBlank()) {
            wake = false
            continue
        }
        if (line.startsWith("── You")) {
            wake = false
            continue
        }
        if (line.startsWith("── Forge")) {
            continue
        }
        if (isRuneShellEchoJunk(line)) {
            wake = false
            continue
        }
        if (isRealUserPromptLine(line)) {
            val body = normalizeUserPromptText(line)
            if (body.isEmpty() || wake) {
                wake = false
                continue
            }
            if (isRuneShellEchoJunk(body)) continue
            if (isBareForgeWake(body) || body.equals("forge", ignoreCase = true)) {
                wake = true
            }
            val promptLine = if (wake) "> forge" else "> $body"
            // Consecutive bare wake prompts with no answer between them collapse into one ">
            // forge" turn instead of producing empty turns.
            if (wake && cur.prompt != null &&
                (normalizeUserPromptText(cur.prompt!!).let { isBareForgeWake(it) || it.equals("forge", true) }) &&
                cur.answer.isEmpty()
            ) {
                cur.prompt = "> forge"
                wake = false
                continue
            }
            // An answer collected before any prompt is flushed as its own Forge-only turn, so it
            // is not attached to the next prompt.
            if (cur.prompt == null) {
                if (cur.answer.isNotEmpty()) flush()
            } else {
                flush()
            }
            cur.prompt = promptLine
            wake = false
            continue
        }
        if (cur.answer.isNotEmpty()) cur.answer.append('\n')
        cur.answer.append(line)
        wake = false
    }
    flush()

    if (turns.isEmpty()) return dense
    return turns.mapNotNull { t ->
        val p = t.prompt?.let { normalizeUserPromptText(it) } ?: ""
        when {
            // Prompts shorter than 2 characters after normalization count as absent. Such a turn
            // is dropped if it has no answer, otherwise emitted with only a Forge header.
            p.length < 2 && t.answer.isEmpty() -> null
            p.length < 2 -> {
                val a = collapseProgressiveRewrites(t.answer.toString()).trim()
                if (a.isBlank()) null else "── Forge ──\n$a"
            }
            else -> {
                val a = collapseProgressiveRewrites(t.answer.toString()).trim()
                buildString {
                    append("── You ──\n")
                    val prompt = t.prompt!!
                    append(if (isRealUserPromptLine(prompt)) prompt else "> $p")
                    if (a.isNotBlank()) {
                        append("\n\n── Forge ──\n")
                        append(a)
                    }
                }
            }
        }
    }.joinToString("\n\n").trimEnd()
}

/** Session body lines → turn-block transcript for the archive. */
private fun sealBodyForArchive(text: String): String {
    val body = bodyLinesOrdered(text).joinToString("\n")
    return formatAsTurnBlocks(body)
}

/** Drops block/cursor glyphs from a line. */
private fun stripBlockCursorNoise(line: String): String =
    line.replace("\u2588", "").replace("\u258c", "").replace("\u2590", "").trimEnd()

/** Lines that should never count as an answer (TUI chrome, hooks, mojibake). */
private fun isGarbageAnswerLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return true
    if (t.startsWith("── ")) return true
    if (isRealUserPromptLine(t)) return true
    if (isHooksEventLine(t)) return true
    if (isTuiChromeLine(t)) return true
    if (t.contains("Â") || t.contains("â€")           // mojibake
        || t.contains("Ã¢") || t.contains("Ã")
    ) return true
    if (t.contains("Waiting for response") || t.contains("Waiting for respon")) return true
    if (t.contains("user_prompt_submit") || t.contains("session_start") ||
        t.contains("Turn completed")
    ) return true
    // Short lines carrying the ♦ tool mark are status rows, not answer text.
    if (t.contains('♦') && t.length < 96) return true
    if (t.startsWith("|  ♦") || t.startsWith("│  ♦") || t.contains("♦ Run") ||
        t.contains("♦ Read") || t.contains("♦ Search") || t.contains("♦ Thought")
    ) return true
    // The line is garbage when block glyphs make up at least a third of its length, e.g. 4 glyphs
    // in a 10-character line gives 12 >= 10.
    if (t.count { it == '█' || it == '▌' || it == '▐' } * 3 >= t.length.coerceAtLeast(1)) return true
    if (t.endsWith(", I") && t.length < 40 && t.startsWith("that was")) return true
    return false
}

/** Answer quality gate — rejects empty, garbage-dominated or wordless text. */
private fun isLowQualityAnswer(answer: String): Boolean {
    val lines = answer.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    if (lines.isEmpty()) return true
    if (answer.length < 12) return true
    val garbage = lines.count { isGarbageAnswerLine(it) }
    // Rejected when at least half the lines are garbage, e.g. 2 of 4.
    if (garbage * 2 >= lines.size) return true
    // Need at least one substantive line (12+ chars, or containing a space).
    val substantive = lines.count { l ->
        l.length >= 12 || l.contains(' ')
    }
    if (substantive == 0) return true
    return false
}

/** Clean a prompt row for display (drop timestamps, prefixes, noise). */
private fun normalizeUserPromptText(line: String): String {
    // Each marker prefix is removed at most once, in this order, after cursor glyphs and the
    // trailing timestamp are stripped.
    var t = stripTrailingTimestamp(stripBlockCursorNoise(line.trim()))
        .removePrefix(">")
        .removePrefix("❯")
        .removePrefix("›")
        .removePrefix("~")
        .trim()
    t = normalizeSubmitUserText(t)
    t = stripChartLadderInjectSuffix(t)        // drop appended ladder
    // Trailing commas, semicolons, ellipses and periods are dropped, so "fix it..." becomes "fix
    // it".
    t = t.trimEnd(',', ';', '…', '.').trim()
    return t
}

/**
 * Extracts the last user prompt and its answer from body lines;
 * returns null when no prompt has a usable answer.
 */
private fun extractPromptAndAnswer(bodyLines: List<String>): Pair<String, String>? {
    if (bodyLines.isEmpty()) return null
    val promptIndices = bodyLines.indices.filter { i -> isRealUserPromptLine(bodyLines[i]) }
    if (promptIndices.isEmpty()) return null

    // Walk from newest prompt → older until we get a non-garbage answer.
    for (pi in promptIndices.reversed()) {
        val prompt = normalizeUserPromptText(bodyLines[pi])
        if (prompt.length < 2) continue
        // Skip prompts cut off at a trailing ", I".
        if (prompt.endsWith(", I") || prompt.endsWith(", I ")) {
            if (prompt.contains("masterful")) continue
            if (prompt.count { it == ' ' } >= 2) continue
        }
        // Garbage is filtered only after takeWhile. isGarbageAnswerLine also matches prompt lines,
        // so filtering first would remove the stop marker and merge later turns into this answer.
        val answerLines = bodyLines.drop(pi + 1)
            .map { stripBlockCursorNoise(stripTrailingTimestamp(it)).trimEnd() }
            .filter { it.isNotBlank() }
            .takeWhile { ln ->
                !isRealUserPromptLine(ln) &&
                    !ln.startsWith("── You")
            }
            .filter { !isGarbageAnswerLine(it) }
        val answer = collapseProgressiveRewrites(answerLines.joinToString("\n")).trim()
        if (isLowQualityAnswer(answer)) continue
        return prompt to answer
    }
    return null
}
