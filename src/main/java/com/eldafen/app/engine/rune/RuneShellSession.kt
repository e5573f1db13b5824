/*
 * Runs a shell on a pseudo-terminal opened from /dev/ptmx and feeds its output into a terminal
 * emulator session, while also holding two side caches: the last usable pane paint and a capped
 * list of user/assistant chat turns with a rendered archive. Startup goes through
 * startShellIfNeeded from both the constructor and the size callbacks, which spawns the process
 * once, initializes the emulator once and starts a watcher thread. When the process ends, the
 * watcher posts a message to the main looper, and the session prints a notice, exports the
 * transcript and finishes. Chat state is guarded by locking on the turn list.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.ParcelFileDescriptor
import com.eldafen.app.ui.rune.RunePipePaint
import com.eldafen.app.ui.rune.RuneTerminalColors
import jackpal.androidterm.TermExec
import jackpal.androidterm.emulatorview.TermSession
import jackpal.androidterm.emulatorview.UpdateCallback
import java.io.File

/**
 * Terminal session backed by a shell running on a pseudo-terminal.
 */
class RuneShellSession(context: Context) : TermSession() {
    private val appContext: Context = context.applicationContext
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One descriptor backs both the input and output streams set in init and is handed to
     * createSubprocess, so closing it in finish cuts off both directions.
     */
    private val termFd: ParcelFileDescriptor = ParcelFileDescriptor.open(
        File("/dev/ptmx"),
        ParcelFileDescriptor.MODE_READ_WRITE,
    )

    /**
     * Once true, size calls only resize the pty and emulator. finish sets it back to false, but
     * sessionFinished then blocks any restart.
     */
    private var emulatorInitialized = false
    /**
     * Stays -1 until a spawn. A result of zero or below from createSubprocess counts as a failed
     * start.
     */
    private var procId = -1
    private var watcherStarted = false
    /**
     * Written by the watcher thread before it posts MSG_EXIT. A negative value drops the code
     * suffix from the exit notice.
     */
    private var lastExitCode = -1
    private var sessionFinished = false

    /**
     * Keeps the pty's UTF-8 flag in step with the emulator's UTF-8 mode whenever it changes. It is
     * registered only after a successful start.
     */
    private val utf8Callback = UpdateCallback {
        setPtyUtf8Mode(getUTF8Mode())
    }

    /**
     * Bound to the main looper so onProcessExit runs on the main thread. The message is acted on
     * only while isRunning is true.
     */
    private val exitHandler: Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == MSG_EXIT && isRunning) onProcessExit()
        }
    }

    /**
     * Starts at 80x24 so the shell exists before any view reports its real size. Later size calls
     * resize the existing pty instead of spawning again.
     */
    init {
        setColorScheme(RuneTerminalColors.scheme)
        setDefaultUTF8Mode(true)
        setTermOut(ParcelFileDescriptor.AutoCloseOutputStream(termFd))
        setTermIn(ParcelFileDescriptor.AutoCloseInputStream(termFd))
        startShellIfNeeded(DEFAULT_COLUMNS, DEFAULT_ROWS)
    }

    /** Last non-blank, non-sparse pane paint. */
    @Volatile
    var lastGoodPipePaint: String = ""
        private set

    @Volatile
    var pipeScrollBankCache: String = ""
        private set

    @Volatile
    private var conversationArchive: String = ""

    fun getConversationArchive(): String = conversationArchive

    data class ChatTurn(val user: String, val assistant: String)

    /** Sealed user/assistant turns, capped at 80. */
    private val chatTurns = mutableListOf<ChatTurn>()

    /**
     * Trailing whitespace is trimmed first, so an all-whitespace paint leaves the previous good
     * paint in place. The bank is stored even when the paint is rejected, and a null bank keeps
     * the cached one.
     */
    fun savePipePaint(paint: String, bank: String? = null) {
        val trimmed = paint.trimEnd()
        if (trimmed.isNotBlank() && !RunePipePaint.isSparseLiveFrame(trimmed)) {
            lastGoodPipePaint = trimmed
        }
        if (bank != null) pipeScrollBankCache = bank
    }

    fun clearPipePaintCache() {
        lastGoodPipePaint = ""
        pipeScrollBankCache = ""
    }

    fun chatTurnCount(): Int =
        synchronized(chatTurns) { chatTurns.size }

    /** User line of the last sealed turn, or empty. */
    fun lastSealedUser(): String =
        synchronized(chatTurns) { chatTurns.lastOrNull()?.user ?: "" }

    /**
     * With no sealed turns, returns whatever setConversationArchive stored. Otherwise it renders
     * the turns and trims each reply. For example, user "> ls" has its marker stripped and shows
     * as "> ls" under the You header.
     */
    fun renderChatHistory(): String = synchronized(chatTurns) {
        if (chatTurns.isEmpty()) return conversationArchive
        chatTurns.joinToString("\n\n") { t ->
            val u = t.user.trim().removePrefix(">").removePrefix("❯").removePrefix("~").trim()
            "── You ──\n> $u\n\n── Forge ──\n${t.assistant.trim()}"
        }
    }

    /**
     * Caller must hold the chatTurns lock. Overwriting the archive here keeps
     * getConversationArchive equal to the current turns.
     */
    private fun rebuildArchiveLocked() {
        conversationArchive = chatTurns.joinToString("\n\n") { t ->
            val u = t.user.trim().removePrefix(">").removePrefix("❯").removePrefix("~").trim()
            "── You ──\n> $u\n\n── Forge ──\n${t.assistant}"
        }
    }

    /** Returns true when a turn was added or upgraded (never shrink same user line). */
    fun sealChatTurn(user: String, assistant: String): Boolean {
        // Markers are stripped in the order >, ❯, ~ with trims between, then times are scrubbed.
        // For example, "❯ ~ git status 10:42 PM" becomes "git status".
        val u = scrubSealLine(
            user.trim().removePrefix(">").trim().removePrefix("❯").trim().removePrefix("~").trim(),
        )
        val a = scrubSealBlock(assistant.trim())
        // After scrubbing, user lines under 2 characters and replies under 12 characters are
        // refused.
        if (u.length < 2 || a.length < 12) return false
        // A reply containing any of these sequences is refused outright.
        if (a.contains("Â") || a.contains("â€") || a.contains("Ã¢")) return false
        // Replies shorter than 200 characters that contain two or more ♦ marks are refused.
        if (a.count { it == '♦' } >= 2 && a.length < 200) return false
        synchronized(chatTurns) {
            val last = chatTurns.lastOrNull()
            // A repeat of the last user line, compared case-insensitively, can only replace that
            // turn with a better reply. For example, against a 100-character reply, 109 characters
            // is accepted, while 105 characters is accepted only if it has more lines.
            if (last != null && last.user.equals(u, ignoreCase = true)) {
                if (a.length > last.assistant.length + 8 ||
                    (a.length >= last.assistant.length && a.lines().size > last.assistant.lines().size)
                ) {
                    chatTurns[chatTurns.lastIndex] = ChatTurn(u, a)
                    rebuildArchiveLocked()
                    return true
                }
                return false
            }
            // An earlier matching user line is accepted again only if the reply is at least 25
            // characters longer and neither reply's first 48 characters occur inside the other.
            // For example, against an old 100-character reply, a 120-character reply is refused.
            val older = chatTurns.lastOrNull { it.user.equals(u, ignoreCase = true) }
            if (older != null) {
                val oldA = older.assistant
                val prefix = a.take(48)
                val oldPrefix = oldA.take(48)
                // Only accept a repeated user line when the reply is clearly new and longer.
                val looksLikeRedraw = !(
                    a.length > oldA.length + 24 &&
                        (prefix.isEmpty() || !oldA.contains(prefix)) &&
                        (oldPrefix.isEmpty() || !a.contains(oldPrefix))
                    )
                if (looksLikeRedraw) return false
            }
            chatTurns.add(ChatTurn(u, a))
            // The oldest turns are evicted first, so at most 80 turns remain.
            while (chatTurns.size > 80) chatTurns.removeAt(0)
            rebuildArchiveLocked()
            return true
        }
    }

    /** Strip clock times and token counts from seal fields. */
    private fun scrubSealLine(line: String): String {
        // Times need leading whitespace to match, so a time at the very start of a line survives.
        // Token pairs such as "12.5K/200K" are removed, then runs of spaces or tabs collapse to
        // one space.
        var s = line
        s = s.replace(Regex("\\s+\\d{1,2}:\\d{2}(\\s*[AaPp][Mm])?\\b"), " ")
        s = s.replace(Regex("\\b\\d+\\.?\\d*\\s*[Kk]\\s*/\\s*\\d+\\.?\\d*\\s*[Kk]\\b"), "")
        return s.replace(Regex("[ \\t]{2,}"), " ").trim()
    }

    /**
     * Blank lines are dropped, so paragraph gaps in a reply vanish. That changes the length and
     * line counts that sealChatTurn compares.
     */
    private fun scrubSealBlock(text: String): String =
        text.lineSequence()
            .map { scrubSealLine(it.trimEnd()) }
            .filter { it.isNotBlank() }
            .joinToString("\n")
            .trim()

    fun clearChatHistory() {
        synchronized(chatTurns) {
            chatTurns.clear()
            conversationArchive = ""
        }
    }

    /**
     * Only applies while no turns are sealed, so a restored archive never replaces one built from
     * turns.
     */
    fun setConversationArchive(value: String) {
        synchronized(chatTurns) {
            if (chatTurns.isEmpty()) conversationArchive = value
        }
    }

    /**
     * The first call starts the shell at the given size. Later calls pass rows before columns to
     * the pty but columns before rows to the emulator.
     */
    override fun initializeEmulator(columns: Int, rows: Int) {
        if (!emulatorInitialized) {
            startShellIfNeeded(columns, rows)
        } else {
            setPtyWindowSize(rows, columns)
            super.updateSize(columns, rows)
        }
    }

    override fun updateSize(columns: Int, rows: Int) {
        if (!emulatorInitialized) {
            startShellIfNeeded(columns, rows)
        } else {
            setPtyWindowSize(rows, columns)
            super.updateSize(columns, rows)
        }
    }

    /**
     * Returns at once after a start or after finish, so repeated size calls never spawn a second
     * shell.
     */
    private fun startShellIfNeeded(columns: Int, rows: Int) {
        if (emulatorInitialized || sessionFinished) return
        try {
            RuneBootstrapInstaller.ensurePrefixConfigured(appContext)
            if (procId <= 0) {
                val launch = RuneShellEnvironment.resolveShellLaunch(appContext)
                val env = RuneShellEnvironment.buildTerminalEnv(appContext)
                val preload = env.firstOrNull { it.startsWith("LD_PRELOAD=") }
                android.util.Log.i(TAG, "Env preload=${preload ?: "MISSING"}")
                procId = startShell(launch, env, rows, columns)
                if (procId <= 0) {
                    // The emulator is still initialized on a failed spawn so showMessage has a
                    // screen to write to. The set flag also stops later size calls from retrying.
                    super.initializeEmulator(columns, rows)
                    emulatorInitialized = true
                    showMessage("Rune shell failed to start (pid=$procId)")
                    return
                }
                startExitWatcher(launch.executable)
            }
            super.initializeEmulator(columns, rows)
            emulatorInitialized = true
            setPtyUtf8Mode(true)
            setUTF8ModeUpdateCallback(utf8Callback)
            setPtyWindowSize(rows, columns)
            // Posted to the main looper rather than called directly, since the first call comes
            // from the constructor.
            mainHandler.post { notifyUpdate() }
        } catch (e: Exception) {
            android.util.Log.e(TAG, "Shell start failed", e)
            if (!emulatorInitialized) {
                // Initializing here lets the error message below be shown, and it stops further
                // start attempts.
                super.initializeEmulator(columns, rows)
                emulatorInitialized = true
            }
            showMessage("Rune shell failed: ${e.message}")
        }
    }

    /**
     * watcherStarted allows only one watcher per session. TermExec.waitFor blocks that thread
     * until the shell ends.
     */
    private fun startExitWatcher(executable: String) {
        if (watcherStarted) return
        watcherStarted = true
        Thread(
            {
                android.util.Log.i(TAG, "Waiting for shell pid=$procId ($executable)")
                lastExitCode = TermExec.waitFor(procId)
                android.util.Log.i(TAG, "Shell exited pid=$procId code=$lastExitCode")
                exitHandler.sendMessage(exitHandler.obtainMessage(MSG_EXIT))
            },
            "rune-shell-watcher",
        ).start()
    }

    override fun onProcessExit() {
        val suffix = if (lastExitCode >= 0) " (code $lastExitCode)" else ""
        showMessage("Shell exited$suffix — tap Copy then tell Forge pull it")
        RuneTranscriptExport.export(appContext, getTranscriptText())
        // An exited shell no longer counts as running, so the manager drops it.
        finish()
    }

    /**
     * The negative pid sends SIGHUP to the shell's whole process group. Each step is wrapped in
     * runCatching so one failure does not skip closing the descriptor.
     */
    override fun finish() {
        if (procId > 0) {
            runCatching { TermExec.sendSignal(-procId, android.system.OsConstants.SIGHUP) }
            procId = -1
        }
        sessionFinished = true
        if (emulatorInitialized) {
            runCatching { super.finish() }
            emulatorInitialized = false
        }
        runCatching { termFd.close() }
    }

    /**
     * The text goes into the emulator's display, not to the shell. It is framed in CR LF and
     * brackets so it sits on its own line.
     */
    private fun showMessage(message: String) {
        val text = "\r\n[$message]\r\n"
        val bytes = text.toByteArray(Charsets.UTF_8)
        appendToEmulator(bytes, 0, bytes.size)
        notifyUpdate()
    }

    private fun setPtyWindowSize(rows: Int, columns: Int) {
        // Returns early once the descriptor is invalid, for example after finish has closed it.
        if (!termFd.fileDescriptor.valid()) return
        runCatching { TermExec.setPtyWindowSize(termFd.fd, rows, columns, 0, 0) }
            .onFailure { android.util.Log.w(TAG, "setPtyWindowSize failed: ${it.message}") }
    }

    @Suppress("DEPRECATION")
    private fun setPtyUtf8Mode(enabled: Boolean) {
        if (!termFd.fileDescriptor.valid()) return
        runCatching { TermExec.setPtyUTF8Mode(termFd.fd, enabled) }
            .onFailure { android.util.Log.w(TAG, "setPtyUTF8Mode failed: ${it.message}") }
    }

    /** Line feeds are sent to the shell as carriage returns. */
    override fun write(codePoint: Int) {
        val mapped = if (codePoint == 0x0A) 0x0D else codePoint
        super.write(mapped)
    }

    /**
     * Scanning first avoids a copy when there is no line feed. The copy keeps the caller's array
     * unchanged, so "ls\n" is sent as "ls\r".
     */
    override fun write(data: ByteArray, offset: Int, count: Int) {
        var needsMap = false
        for (i in offset until offset + count) {
            if (data[i] == 0x0A.toByte()) {
                needsMap = true
                break
            }
        }
        if (!needsMap) {
            super.write(data, offset, count)
            return
        }
        val mapped = data.copyOfRange(offset, offset + count)
        for (i in mapped.indices) {
            if (mapped[i] == 0x0A.toByte()) mapped[i] = 0x0D.toByte()
        }
        super.write(mapped, 0, mapped.size)
    }

    private fun startShell(
        launch: RuneShellEnvironment.ShellLaunch,
        env: Array<String>,
        rows: Int,
        columns: Int,
    ): Int {
        val bin = File(launch.executable)
        // Thrown here so startShellIfNeeded reports the missing shell in the terminal. The
        // platform's own /system shell is left to TermExec, which runs the host's shell for it.
        if (!bin.isFile && !launch.executable.startsWith("/system/")) {
            throw IllegalStateException("Shell not found: ${launch.executable}")
        }
        val argvJoined = launch.argv.joinToString(" ")
        android.util.Log.i(
            TAG,
            "Spawning cmd=${launch.executable} argv=$argvJoined cwd=${launch.cwd}",
        )
        // Returns the child's pid, which startShellIfNeeded checks for a value of zero or below as
        // failure.
        return TermExec.createSubprocess(
            termFd,
            launch.executable,
            launch.cwd,
            launch.argv,
            env,
            rows,
            columns,
        )
    }

    companion object {
        private const val TAG = "RuneShellSession"
        private const val DEFAULT_COLUMNS = 80
        private const val DEFAULT_ROWS = 24
        private const val MSG_EXIT = 1
    }
}
