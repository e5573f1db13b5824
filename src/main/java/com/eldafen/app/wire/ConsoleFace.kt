package com.eldafen.app.wire

/**
 * The recognition logic. We do not diff the whole screen (it carries the
 * banner forever); we read its TAIL, where the console's current question
 * lives, and classify the last non-blank line.
 */
object ConsoleFace {
    private val login = Regex("""\S+ login:\s*$""")
    private val prompt = Regex("""[>#$]\s*$""")

    fun phase(screen: String): ConsolePhase {
        val tail = screen.takeLast(240).trimEnd()
        val last = tail.lineSequence().lastOrNull { it.isNotBlank() }.orEmpty()
        return when {
            "--More--" in last -> ConsolePhase.PAGER
            last.endsWith("Password:") -> ConsolePhase.PASSWORD
            login.containsMatchIn(last) -> ConsolePhase.LOGIN
            prompt.containsMatchIn(last) -> ConsolePhase.CLI
            else -> ConsolePhase.BANNER
        }
    }

    fun keyToLeavePager(): String = ""

    /**
     * Fold ONE drain batch into the screen model. BS/DEL erase one character
     * but never reach back past a line break; CR is dropped and other control
     * characters are ignored.
     */
    fun apply(screen: String, incoming: String): String {
        val out = StringBuilder(screen)
        for (ch in incoming) {
            when (ch) {
                '\b', '\u007F' -> {
                    if (out.isNotEmpty() && out.last() != '\n') out.deleteCharAt(out.lastIndex)
                }
                '\n' -> out.append('\n')
                '\r' -> {}
                else -> if (ch >= ' ') out.append(ch)
            }
        }
        return out.toString()
    }
}
