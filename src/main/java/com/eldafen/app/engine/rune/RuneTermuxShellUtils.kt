/*
 * Works out how to start a login shell from the Rune prefix's bin directory.
 * resolveLoginShellLaunch first looks for a bin/login wrapper script meant to run under
 * /system/bin/sh; otherwise it picks the first executable name from LOGIN_SHELL_BINARIES. That
 * path goes through setupShellCommandArguments, which puts an interpreter in front of it when
 * resolveInterpreter finds one in the file's first 256 bytes. ELF binaries get no interpreter, a
 * /usr or /bin shebang gets the prefix copy of that interpreter, and other files get the prefix's
 * bin/sh. ResolvedLaunch then pairs the path to execute with an argv whose first entry is the
 * process name.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import java.io.File
import java.io.FileInputStream

/** Login shell detection for the Rune prefix. */
object RuneTermuxShellUtils {

    /**
     * argv includes its own first element, the process name, so it is not just the arguments.
     */
    data class ResolvedLaunch(
        val executable: String,
        val argv: Array<String>,
    )

    fun resolveLoginShellLaunch(context: Context): ResolvedLaunch {
        val prefix = RunePaths.prefixDir(context)
        val bin = File(prefix, "bin")
        val login = File(bin, "login")

        if (login.isFile) {
            val script = runCatching { login.readText() }.getOrNull().orEmpty()
            // Only a script that both starts with the system sh shebang and mentions
            // RUNE_LINKER64_EXEC is run through /system/bin/sh; any other login file is handled by
            // the search below.
            if (script.startsWith("#!/system/bin/sh") && script.contains("RUNE_LINKER64_EXEC")) {
                return ResolvedLaunch(
                    executable = "/system/bin/sh",
                    argv = arrayOf("sh", login.absolutePath, "-login"),
                )
            }
        }

        var launcher: String? = null
        var isLoginShell = false
        for (name in LOGIN_SHELL_BINARIES) {
            val candidate = File(bin, name)
            if (candidate.canExecute()) {
                launcher = candidate.absolutePath
                isLoginShell = name == "login"
                break
            }
        }
        if (launcher == null) {
            throw IllegalStateException("No login shell binary under ${bin.absolutePath}")
        }

        val execArgv = setupShellCommandArguments(launcher, null, prefix.absolutePath)
        val executable = execArgv[0]
        /**
         * A leading dash in argv[0] marks a login shell. For example, an ELF bin/bash gives
         * executable .../bin/bash and argv ["bash"], while an ELF bin/login gives argv ["-login"].
         */
        val processName = (if (isLoginShell) "-" else "") +
            File(executable).name
        val argv = if (execArgv.size <= 1) {
            arrayOf(processName)
        } else {
            arrayOf(processName, *execArgv.copyOfRange(1, execArgv.size))
        }
        return ResolvedLaunch(executable = executable, argv = argv)
    }

    fun setupShellCommandArguments(
        executable: String,
        arguments: Array<String>?,
        prefix: String,
    ): Array<String> {
        var interpreter = resolveInterpreter(executable, prefix)
        val result = mutableListOf<String>()
        if (interpreter != null) {
            result.add(interpreter)
        }
        result.add(executable)
        if (arguments != null) {
            result.addAll(arguments)
        }
        return result.toTypedArray()
    }

    private fun resolveInterpreter(executable: String, prefix: String): String? {
        val executableFile = File(executable)
        if (!executableFile.isFile) {
            return null
        }
        val header = runCatching {
            FileInputStream(executableFile).use { stream ->
                val buffer = ByteArray(256)
                // A single read may return fewer than 256 bytes, and only the bytes actually read
                // are kept.
                val bytesRead = stream.read(buffer)
                if (bytesRead > 0) buffer.copyOf(bytesRead) else ByteArray(0)
            }
        }.getOrNull() ?: return null

        if (header.size < 4) {
            return null
        }
        // ELF binaries run directly without an interpreter
        if (header[0].toInt() == 0x7F &&
            header[1].toInt() == 0x45 &&
            header[2].toInt() == 0x4C &&
            header[3].toInt() == 0x46
        ) {
            return null
        }
        if (header.size > 1 && header[0].toInt() == '#'.code && header[1].toInt() == '!'.code) {
            var interpreter = parseShebangExecutable(header)
            if (interpreter != null &&
                (interpreter.startsWith("/usr") || interpreter.startsWith("/bin"))
            ) {
                // Only the basename is kept, so #!/usr/bin/env maps to prefix/bin/env; if that
                // copy is not executable, no interpreter is used.
                val lastSlash = interpreter.lastIndexOf('/')
                val basename = interpreter.substring(lastSlash + 1)
                val prefixed = File(prefix, "bin/$basename")
                if (prefixed.canExecute()) {
                    return prefixed.absolutePath
                }
            }
            return null
        }

        val sh = File(prefix, "bin/sh")
        return if (sh.canExecute()) sh.absolutePath else null
    }

    /**
     * Returns the first token after #!, skipping spaces right after it, so "#! /bin/sh -e\n" gives
     * "/bin/sh". Interpreter arguments are not returned.
     */
    private fun parseShebangExecutable(header: ByteArray): String? {
        val builder = StringBuilder()
        for (i in 2 until header.size) {
            val c = header[i].toInt().toChar()
            when (c) {
                '\n', '\r', ' ' -> {
                    if (builder.isNotEmpty()) {
                        return builder.toString()
                    }
                }
                else -> builder.append(c)
            }
        }
        return if (builder.isNotEmpty()) builder.toString() else null
    }

    private val LOGIN_SHELL_BINARIES = arrayOf("login", "bash", "zsh", "fish", "sh")
}
