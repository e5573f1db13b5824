package com.eldafen.app.wire

/**
 * Framing and the write guard, kept PURE so it is provable off a device.
 *
 * The invariant this class exists to keep true:
 *
 *     the console is read-only until [armWrite] is called.
 */
class FieldConsole(val link: ConsoleLink) {

    var writeArmed = false
        private set
    private val pending = StringBuilder()
    private var afterCr = false

    fun armWrite() { writeArmed = true }

    /**
     * Bytes in -> finished lines out. A drain delivers bytes; it does not
     * promise a whole line, so any unfinished tail is kept for the next call.
     */
    fun read(bytes: ByteArray): List<String> {
        if (bytes.isEmpty()) return emptyList() // silence, never a manufactured blank line
        pending.append(bytes.toString(Charsets.UTF_8))
        // A CR that ended the last drain and the LF that starts this one are one line end.
        if (afterCr && pending.startsWith('\n')) pending.deleteCharAt(0)
        afterCr = false
        val lines = ArrayList<String>()
        while (true) {
            val text = pending.toString()
            val end = text.indexOfFirst { it == '\n' || it == '\r' }
            if (end < 0) break
            lines.add(text.substring(0, end))
            // A CR/LF pair ends a single line, not two.
            var cut = end + 1
            if (text[end] == '\r' && cut < text.length && text[cut] == '\n') cut++
            afterCr = text[end] == '\r' && cut == text.length
            pending.clear()
            pending.append(text.substring(cut))
        }
        return lines
    }

    /** Frames a command for sending; refused until write is armed. */
    fun write(command: String): String {
        if (!writeArmed) throw IllegalStateException("Console is read-only until the engineer arms write.")
        return command.trimEnd() + "\r\n"
    }
}
