/*
 * Cleans and classifies pasted shell text before it is run. sanitizeClipboard keeps the body of a
 * fenced code block and unifies line endings, detectMode sorts the result into Lines holding at
 * most one command or a whole Script, and summary labels that mode. normalizeForSubmit rejoins
 * soft-wrapped lines, closes stray spaces inside paths and URLs, and splits several verbs on one
 * line apart. normalizeForPty runs that step on text without `<<` and ends the result with a
 * newline. The regexes are stateless fields, so the methods can be called in any order.
 */
package com.eldafen.app.ui.rune

object RunePasteRunner {

    sealed class PasteMode {
        data class Lines(val commands: List<String>) : PasteMode()
        data class Script(val body: String) : PasteMode()
    }

    /**
     * Matches only when text begins with a listed verb followed by a word boundary, so `gitk` does
     * not count but `git-lfs` does.
     */
    private val commandVerb = Regex(
        "^(export|git|cd|echo|pkg|apt|wget|jq|rm|ls|sh|curl|rg|tree|nano|cat|head|tail|grep)\\b",
    )

    /**
     * If the first verb found on a line is one of these, splitInlineCommands leaves the line
     * whole, so `echo git ls` stays one command.
     */
    private val argumentVerbs = setOf("pkg", "apt", "echo", "sh", "rg", "grep")

    /**
     * The lookbehind requires line start or whitespace before the verb, so `/usr/bin/ls` or
     * `x=cat` is not taken as a verb.
     */
    private val inlineCommandVerb = Regex(
        "(?<=^|\\s)(?:export|git|cd|echo|pkg|apt|wget|jq|rm|ls|sh|curl|rg|tree|nano|cat|head|tail|grep)\\b",
    )

    fun sanitizeClipboard(raw: String): String {
        var s = raw.trim()
        if (s.isEmpty()) return s
        // Only the first fenced block is kept, and the fence needs a line break after its optional
        // language tag; unfenced text passes through unchanged.
        val fenced = Regex("""```(?:bash|sh|shell|zsh)?\s*\r?\n([\s\S]*?)```""", RegexOption.IGNORE_CASE)
        fenced.find(s)?.let { s = it.groupValues[1].trim() }
        s = s.replace("\r\n", "\n").replace('\r', '\n')
        return s.trim()
    }

    fun detectMode(sanitized: String): PasteMode {
        if (sanitized.isEmpty()) return PasteMode.Lines(emptyList())
        // Any heredoc marker makes the whole paste a script, whatever its line count.
        if (sanitized.contains("<<")) return PasteMode.Script(sanitized)
        if (sanitized.lineSequence().count() > 1 && sanitized.lines().any { it.trimStart().startsWith("sh <<") }) {
            return PasteMode.Script(sanitized)
        }
        if (sanitized.contains('\n')) {
            val lines = sanitized.lines()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("#") }
            // Blank and `#` lines are dropped before counting, so `ls\n# note` becomes
            // Lines(["ls"]), while two real commands become a Script.
            return if (lines.size <= 1) {
                PasteMode.Lines(lines)
            } else {
                PasteMode.Script(sanitized)
            }
        }
        return PasteMode.Lines(listOf(sanitized))
    }

    fun isLongRunning(command: String): Boolean {
        val c = command.trim()
        // `apt` has no trailing space, so `aptitude` also matches, while `dpkg` needs a following
        // space.
        return c.startsWith("pkg ") || c.startsWith("apt") ||
            c.contains(" pkg ") || c.startsWith("dpkg ") || c.contains("<<")
    }

    fun summary(mode: PasteMode): String = when (mode) {
        is PasteMode.Script -> "script"
        is PasteMode.Lines -> when (mode.commands.size) {
            0 -> "empty"
            1 -> "1 command"
            else -> "${mode.commands.size} commands"
        }
    }

    /** Joins soft-wrapped shell commands pasted over several lines and splits commands that share one line. */
    fun normalizeForSubmit(raw: String): String {
        val text = raw.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (text.isEmpty() || text.contains("<<")) return text
        val joined = if (!text.contains('\n')) {
            text
        } else {
            val lines = text.lines().map { it.trim() }.filter { it.isNotEmpty() }
            if (lines.size <= 1) {
                lines.firstOrNull() ?: text
            } else {
                // With two or more lines starting with a verb, the lines stay separate; otherwise
                // they are treated as one wrapped command.
                val looksLikeMultiCommand = lines.count { commandVerb.containsMatchIn(it) } >= 2
                if (looksLikeMultiCommand) {
                    lines.joinToString("\n")
                } else {
                    joinSoftWrappedCommand(lines)
                }
            }
        }
        // Put each command verb found on a single line onto its own line.
        return splitInlineCommands(joinSpacedPathBreak(joined))
    }

    /** Splits a single line into one line per command verb it contains, e.g. `git pull export x=y`. */
    private fun splitInlineCommands(text: String): String {
        if (text.contains('\n') || text.contains("<<")) return text
        val matches = inlineCommandVerb.findAll(text).toList()
        // For `git pull export x=y`, verbs match at 0 and 9, giving `git pull` and `export x=y` on
        // separate lines.
        if (matches.size < 2 || matches[0].value in argumentVerbs) return text
        val parts = mutableListOf<String>()
        var last = 0
        for (i in 1 until matches.size) {
            val splitAt = matches[i].range.first
            parts.add(text.substring(last, splitAt).trim())
            last = splitAt
        }
        parts.add(text.substring(last).trim())
        return parts.filter { it.isNotEmpty() }.joinToString("\n")
    }

    /**
     * Normalizes whitespace and removes spaces that break paths and URLs apart, e.g. `/download/ file.apk`.
     * For `cat`/`head`/`tail`/`less`/`more`, the file part is joined only when it is a single token
     * that is neither a flag nor a command word.
     */
    private fun joinSpacedPathBreak(text: String): String {
        var s = text
            .replace(Regex("""[\u00A0\u2000-\u200B\u202F\u205F\u3000]"""), " ")
            .replace(Regex("""\s{2,}"""), " ")
            .trim()
        val pathFile = Regex(
            """^(cat|head|tail|less|more)\s+(\S+/)\s+(\S+)$""",
        )
        pathFile.find(s)?.let { m ->
            val tail = m.groupValues[3]
            // A flag or verb as the third token falls through to the URL and slash rules below.
            if (tail.startsWith("-") || commandVerb.containsMatchIn(tail)) return@let
            // Returns early, so `cat /sdcard/ notes.txt` becomes `cat /sdcard/notes.txt` without
            // the later rules.
            return m.groupValues[1] + " " + m.groupValues[2] + tail
        }
        s = s.replace(Regex("""(https?://)\s+"""), "$1")
        var prev: String
        do {
            prev = s
            s = s.replace(Regex("""(https?://\S+/)\s+(\S)"""), "$1$2")
        } while (s != prev)
        s = s.replace(Regex("""(~/\S*-)\s+(\S+)"""), "$1$2")
        s = s.replace(Regex("""(\${'$'}PREFIX/\S*-)\s+(\S+)"""), "$1$2")
        s = s.replace(Regex("""(?i)([A-Za-z]:/)\s+"""), "$1")
        do {
            prev = s
            // Also joins spaces after a lone slash, e.g. `cd / tmp` becomes `cd /tmp`.
            s = s.replace(Regex("""(/)[ \t]+([^/\s]+)"""), "$1$2")
        } while (s != prev)
        return s
    }

    private fun joinSoftWrappedCommand(lines: List<String>): String {
        if (lines.isEmpty()) return ""
        if (lines.size == 1) return lines[0]
        val prefix = StringBuilder(lines[0])
        for (i in 1 until lines.size) {
            val line = lines[i]
            val prev = prefix.toString()
            val pathTail = !commandVerb.containsMatchIn(line) &&
                !line.startsWith("-") &&
                !line.startsWith("http", ignoreCase = true) &&
                (prev.endsWith('/') || prev.endsWith('.') || prev.endsWith('-') || prev.lastOrNull()?.isLetterOrDigit() == true)
            if (pathTail) {
                prefix.append(line.trim())
            } else {
                prefix.append(' ').append(line)
            }
        }
        return prefix.toString().replace(Regex("""\s{2,}"""), " ").trim()
    }

    fun normalizeForPty(script: String): String {
        var s = script.replace("\r\n", "\n").replace('\r', '\n').trim()
        if (s.isEmpty()) return s
        // Heredoc scripts skip normalizeForSubmit so their body lines keep their layout.
        if (!s.contains("<<")) {
            s = normalizeForSubmit(s)
        }
        // A final newline is added so the last line is submitted like the others.
        if (!s.endsWith("\n")) s += "\n"
        return s
    }
}
