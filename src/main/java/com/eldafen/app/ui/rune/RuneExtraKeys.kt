package com.eldafen.app.ui.rune

/**
 * The extra keys' layout and the bytes each one sends: escape sequences for ESC, TAB, arrows,
 * HOME/END and PGUP/PGDN, control codes under CTRL and an ESC prefix under ALT.
 */
object RuneExtraKeys {
    /** A key: the label on it and the action it dispatches. */
    class Key(val display: String, val action: String = display)

    /** The full two-row layout; the compact bar builds its own single row. */
    val defaultRows: List<List<Key>> = listOf(
        listOf(Key("ESC"), Key("/"), Key("-"), Key("HOME"), Key("↑", "UP"), Key("END"), Key("PGUP")),
        listOf(Key("TAB"), Key("CTRL"), Key("ALT"), Key("←", "LEFT"), Key("↓", "DOWN"), Key("→", "RIGHT"), Key("PGDN")),
    )

    private val sequences = mapOf(
        "ESC" to "\u001b",
        "TAB" to "\t",
        "UP" to "\u001b[A",
        "DOWN" to "\u001b[B",
        "RIGHT" to "\u001b[C",
        "LEFT" to "\u001b[D",
        "HOME" to "\u001b[H",
        "END" to "\u001b[F",
        "PGUP" to "\u001b[5~",
        "PGDN" to "\u001b[6~",
    )

    /**
     * Bytes for the PTY. A single character sends nothing on its own (it goes to the draft);
     * under CTRL it becomes its control code, under ALT it is prefixed with ESC.
     */
    fun bytesForKey(action: String, ctrl: Boolean, alt: Boolean): ByteArray {
        val seq = sequences[action]
        val body = when {
            seq != null -> seq
            action.length != 1 -> return ByteArray(0)
            ctrl -> controlChar(action[0])?.toString() ?: action
            alt -> action
            else -> return ByteArray(0)
        }
        return ((if (alt) "\u001b" else "") + body).toByteArray(Charsets.UTF_8)
    }

    /** Text a key adds to the draft: a plain character does, a key that sent bytes does not. */
    fun appendToDraft(action: String, ctrl: Boolean, alt: Boolean): String? =
        if (action.length == 1 && !ctrl && !alt) action else null

    /** CTRL+V pastes the clipboard into the draft instead of sending a control code. */
    fun isCtrlPaste(ch: Char): Boolean = ch == 'v' || ch == 'V'

    // Letters and @[\]^_ map onto 0..31; space gives NUL and ? gives DEL.
    private fun controlChar(c: Char): Char? = when (val u = c.uppercaseChar()) {
        in '@'..'_' -> (u.code - 0x40).toChar()
        ' ' -> 0.toChar()
        '?' -> 127.toChar()
        else -> null
    }
}
