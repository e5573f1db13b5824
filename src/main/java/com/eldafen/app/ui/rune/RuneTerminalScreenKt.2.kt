package com.eldafen.app.ui.rune

private val RE_FILE_DUMP_LINE = Regex("""^\s*\d+[→|:]""")

/** True when [incoming] add little beyond [archTail] (scroll re-derive or identical block). */
private fun isNearDuplicateBlock(archTail: List<String>, incoming: List<String>): Boolean {
    if (incoming.isEmpty()) return false
    if (archTail.isEmpty()) return false
    val a = archTail.map { normDedupeKey(it) }.filter { it.length > 2 }
    val b = incoming.map { normDedupeKey(it) }.filter { it.length > 2 }
    if (b.isEmpty()) return true
    // An incoming block much longer than the tail counts as new content. With a.size = 20, b may
    // have at most 20 + max(3, 4) = 24 lines.
    if (b.size > a.size + maxOf(3, a.size / 5)) return false
    if (lineSetSimilarity(a, b) >= 0.68) return true
    if (b.size >= 4) {
        val aSet = a.toSet()
        val overlap = b.count { it in aSet }
        if (overlap.toDouble() / b.size >= 0.80) return true
    }
    // Contiguous block already present in tail (scroll replay).
    if (b.size in 3..50 && a.size >= b.size) {
        val hay = a.joinToString("\u0001")
        val needle = b.joinToString("\u0001")
        if (hay.contains(needle)) return true
    }
    return false
}

private fun mergeArchiveLines(archLines: List<String>, toAdd: List<String>): String {
    if (toAdd.isEmpty()) return archLines.joinToString("\n")
    val merged = if (archLines.isEmpty()) {
        toAdd.joinToString("\n")
    } else {
        archLines.joinToString("\n") + "\n" + toAdd.joinToString("\n")
    }
    return capArchiveChars(merged)
}

private fun appendTuiArchive(archive: String, chunk: String): String {
    val fresh = sealBodyForArchive(chunk)
        .lines()
        .filter { it.isNotBlank() }
    if (fresh.isEmpty()) return archive
    if (archive.isBlank()) return capArchiveChars(collapseProgressiveRewrites(fresh.joinToString("\n")))

    val archLines = archive.lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotEmpty() }
        .toList()
    val archSet = archLines.map { normDedupeKey(it) }.filter { it.isNotEmpty() }.toHashSet()

    val tailStart = (archLines.size - 120).coerceAtLeast(0)
    val archTail = archLines.subList(tailStart, archLines.size)

    // Chunk is a complete replay of the same thread (not a small continuation).
    val freshKeys = fresh.map { normDedupeKey(it) }
    val tailKeys = archTail.map { normDedupeKey(it) }.filter { it.length > 2 }
    val tailCoveredByFresh = if (tailKeys.isEmpty()) 0.0 else {
        val freshSet = freshKeys.toHashSet()
        tailKeys.count { it in freshSet }.toDouble() / tailKeys.size
    }
    // Replay test: with a 50-line tail, fresh needs at least 53 lines and more than 56 (50 × 1.12)
    // lines, so at least 57.
    val substantiallyLonger = fresh.size >= archTail.size + 3 &&
        fresh.size > (archTail.size * 1.12).toInt()
    if (substantiallyLonger && tailCoveredByFresh >= 0.45) {
        val toAdd = fresh.filter { line ->
            val k = normDedupeKey(line)
            k.isNotEmpty() && k !in archSet
        }
        if (toAdd.isEmpty()) return archive
        return mergeArchiveLines(archLines, toAdd)
    }

    if (isNearDuplicateBlock(archTail, fresh)) {
        val onlyNew = fresh.filter { line ->
            val k = normDedupeKey(line)
            k.isNotEmpty() && k !in archSet
        }
        if (onlyNew.isEmpty()) return archive
        return mergeArchiveLines(archLines, onlyNew)
    }

    // Suffix/prefix line overlap (sliding TUI window).
    val archNorm = archTail.map { normDedupeKey(it) }
    val newNorm = freshKeys
    var overlap = 0
    val maxK = minOf(archNorm.size, newNorm.size, 120)
    // Searching from the largest k downward means the first match is the longest tail suffix equal
    // to a fresh prefix. The work is bounded by 120² comparisons.
    for (k in maxK downTo 1) {
        var match = true
        for (i in 0 until k) {
            if (archNorm[archNorm.size - k + i] != newNorm[i]) {
                match = false
                break
            }
        }
        if (match) {
            overlap = k
            break
        }
    }
    // Lines past the overlap are still checked against the whole archive, so a line seen anywhere
    // earlier is never re-added.
    var toAdd = fresh.drop(overlap).filter { normDedupeKey(it) !in archSet }
    if (toAdd.isEmpty()) return archive

    // Skip continuation that is still a paraphrase of the archive tail.
    if (toAdd.size >= 4 && isNearDuplicateBlock(archTail, toAdd)) {
        toAdd = toAdd.filter { normDedupeKey(it) !in archSet }
        if (toAdd.isEmpty()) return archive
    }

    val merged = mergeArchiveLines(archLines, toAdd)
    return capArchiveChars(collapseProgressiveRewrites(merged))
}

/**
 * Durable transcript: sealed archive plus unique tail lines from the newest dense dump.
 * Keeps the sealed view when a dense re-read adds little.
 */
private fun mergeHistorySealedAndDense(sealed: String, dense: String): String {
    val s = sealed.trimEnd()
    val d = scrubContinuityDumpLines(dense.trimEnd())
    // Without a sealed view, only the last 48,000 characters of the dump are kept.
    if (s.isEmpty()) return capArchiveChars(d.takeLast(48_000))
    if (d.isEmpty()) return s
    if (d.length <= s.length + 80 && d.lines().size <= s.lines().size + 4) return s

    val sealedKeys = HashSet<String>(512)
    for (line in s.lineSequence()) {
        val k = normDedupeKey(line)
        if (k.length > 6) sealedKeys.add(k)
    }

    val denseLines = d.lineSequence().map { it.trimEnd() }.toList()
    val tailRev = ArrayList<String>(64)
    var sealedHits = 0
    // Walks the dense dump backward, collecting unseen lines. A single sealed match is skipped;
    // the second one marks where the sealed view already begins.
    for (i in denseLines.indices.reversed()) {
        val t = denseLines[i]
        if (t.isEmpty()) {
            // Runs of blank lines collapse to one separator. Blank lines at the very end of the
            // dump are never collected.
            if (tailRev.isNotEmpty() && tailRev.last().isNotEmpty()) tailRev.add("")
            continue
        }
        if (isContinuityDumpLine(t)) continue
        val k = normDedupeKey(t)
        // Only keys longer than 6 characters count as sealed hits, so short common lines never end
        // the tail.
        if (k.length > 6 && k in sealedKeys) {
            sealedHits++
            if (sealedHits >= 2) break
            continue
        }
        tailRev.add(t)
    }

    val tail = tailRev.asReversed().toMutableList()
    while (tail.isNotEmpty() && tail.first().isBlank()) tail.removeAt(0)
    while (tail.isNotEmpty() && tail.last().isBlank()) tail.removeAt(tail.lastIndex)
    if (tail.isEmpty()) return s

    var tailText = tail.joinToString("\n")
    if (tailText.length > 24_000) {
        // After keeping the last 24,000 characters, the cut first line is dropped unless the only
        // newline is the final character.
        tailText = tailText.takeLast(24_000).let { t ->
            val nl = t.indexOf('\n')
            if (nl >= 0 && nl < t.lastIndex) t.substring(nl + 1) else t
        }
    }
    return capArchiveChars((s + "\n\n" + tailText))
}

private fun isContinuityDumpLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    if (RE_FILE_DUMP_LINE.containsMatchIn(t)) return true
    if (t.contains("FORGE-BRIEF", ignoreCase = true)) return true
    if (t.contains("Global Memory", ignoreCase = true)) return true
    if (t.contains("Forge protocol reminder", ignoreCase = true)) return true
    if (t.contains("load-forge-context", ignoreCase = true)) return true
    if (t.startsWith("★ STOP") || t.startsWith("★ Pick up") || t.startsWith("★ Continuity")) return true
    if (t.startsWith("Last updated:") && t.contains("2026")) return true
    if (t.startsWith("> Generated:") && t.contains("Forge Brief")) return true
    if (t.startsWith("# Forge Brief") || t.startsWith("# Global Memory")) return true
    if (t.contains("Rebuild: powershell") && t.contains("load-forge-context")) return true
    if (Regex("""^\d{1,5}\s*[|│:].{12,}$""").matches(t)) return true
    if (isCodeReadDumpLine(t)) return true
    // Tool mark rows return false here, before the path test below can match them.
    if (lineIsToolMarkRow(t)) return false
    if (t.length > 72 && (t.contains("\\Users\\") || t.contains("/Users/") || t.contains(".grok\\memory"))) return true
    return false
}
