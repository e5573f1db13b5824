package com.eldafen.app.engine.rune

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import jackpal.androidterm.TermExec
import java.io.File
import java.io.IOException

object RuneBootstrapInstaller {

    private fun loginNeedsRepair(text: String, prefix: String): Boolean {
        if (loginLdPreloadBlockBroken(text)) return true
        if (!text.startsWith("#!/system/bin/sh")) return true
        if (!text.contains("LD_LIBRARY_PATH")) return true
        val preloadIdx = text.indexOf("LD_PRELOAD")
        val motdIdx = text.indexOf("motd")
        // A repair is forced only when both LD_PRELOAD and motd appear and LD_PRELOAD comes after
        // motd. If either one is missing, this check passes.
        if (preloadIdx >= 0 && motdIdx >= 0 && preloadIdx > motdIdx) return true
        if (!text.contains("# RUNE_LINKER64_EXEC")) return true
        if (!text.contains("/system/bin/linker64")) return true
        if (!text.contains("# RUNE_TERMINAL_LOGIN")) return true
        if (!text.contains("# RUNE_PS1_NEON")) return true
        if (!text.contains("# RUNE_PS1_RUNE_DOLLAR")) return true
        if (!text.contains("# RUNE_PS1_LOGIN")) return true
        if (!text.contains("\\[\\e[1;92m\\]rune\\$\\[\\e[0m\\] ")) return true
        // From here on, the presence of a string forces a rewrite rather than its absence.
        if (text.contains("_rune_preload")) return true
        if (text.contains("exec \"\$SHELL\"")) return true
        if (text.contains("\"$@\"")) return true
        return false
    }

    private fun patchLoginForRune(context: Context) {
        val login = RunePaths.loginPath(context)
        if (!login.isFile) {
            writeKnownGoodLogin(context)
            return
        }
        // If login cannot be read, it is left untouched.
        val text = runCatching { login.readText() }.getOrElse { return }
        val prefix = RunePaths.prefixPath(context)
        if (loginNeedsRepair(text, prefix)) {
            writeKnownGoodLogin(context)
        }
    }

    fun fileIsElfPublic(file: File): Boolean = fileIsElf(file)

    private fun fileIsElf(file: File): Boolean {
        // A read failure, or a file shorter than four bytes, counts as not ELF.
        val head = runCatching { file.readBytes().take(4) }.getOrNull() ?: return false
        return head.size == 4 &&
            head[0] == 0x7F.toByte() &&
            head[1] == 'E'.code.toByte() &&
            head[2] == 'L'.code.toByte() &&
            head[3] == 'F'.code.toByte()
    }

    private fun ensureShSymlink(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")
        val sh = File(bin, "sh")
        val dash = File(bin, "dash")
        if (!dash.isFile) return
        // The existing sh is removed first, because the symlink call fails when the path exists.
        // The relative target "dash" resolves inside bin, and any failure is ignored.
        if (sh.exists()) sh.delete()
        runCatching {
            Os.symlink("dash", sh.absolutePath)
        }
    }

    private fun ensureAptCacheDirs(context: Context) {
        File(context.cacheDir, "apt/archives").mkdirs()
        File(context.cacheDir, "apt").mkdirs()
        File(context.cacheDir, "termux-am").mkdirs()
    }

    @Throws(IOException::class)
    private fun runSecondStageIfNeeded(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        val lock = File(prefixRoot, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh.lock")
        // This method never creates the lock, so the script runs on every call until something
        // else writes the lock.
        if (lock.exists()) return
        val script = File(prefixRoot, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh")
        if (!script.isFile) return
        val env = RuneShellEnvironment.buildEnv(context)
        val termFd = ParcelFileDescriptor.open(
            File("/dev/ptmx"),
            ParcelFileDescriptor.MODE_READ_WRITE,
        )
        // Errors from starting the script are swallowed. Only a failure to open /dev/ptmx raises
        // IOException.
        try {
            TermExec.createSubprocess(
                termFd,
                script.absolutePath,
                prefixRoot.absolutePath,
                arrayOf(script.absolutePath),
                env,
                24,
                80,
            )
        } catch (_: Exception) {
        } finally {
            termFd.close()
        }
    }

    private fun patchBashBashrcForRune(context: Context) {
        val bashrc = File(RunePaths.prefixDir(context), "etc/bash.bashrc")
        if (!bashrc.isFile) return
        val text = runCatching { bashrc.readText() }.getOrElse { return }
        // The marker makes this patch run once per file.
        if (text.contains("# RUNE_PS1_BASH_BASHRC")) return
        val oldOverride =
            "[[ \"\$PS1\" == '\\s-\\v\\$ ' ]] && PS1='\\[\\e[0;32m\\]\\w\\[\\e[0m\\] \\[\\e[0;97m\\]\\$\\[\\e[0m\\] '"
        val newOverride =
            "# RUNE_PS1_BASH_BASHRC — only apply Termux default when PS1 is still debian stock\n[[ \"\$PS1\" == '\\s-\\v\\$ ' ]] && PS1='\\[\\e[0;32m\\]\\w\\[\\e[0m\\] \\[\\e[0;97m\\]\\$\\[\\e[0m\\] '"
        // If the stock line is absent, only the marker is appended, so the next call still stops
        // at the check above.
        val patched = when {
            text.contains(oldOverride) -> text.replace(oldOverride, newOverride)
            else -> text.trimEnd().toString() + "\n\n# RUNE_PS1_BASH_BASHRC\n"
        }
        bashrc.writeText(patched)
    }

    private fun bashrcNeedsRewrite(existing: String): Boolean = when {
        !existing.contains("RUNE_PS1_NEON") -> true
        !existing.contains("RUNE_PS1_RUNE_DOLLAR") -> true
        existing.contains("RUNE_COMPOSE_STTY") -> true
        existing.contains("stty -echo") -> true
        existing.contains("pkg()") -> true
        existing.contains("rune\\$") -> true
        !existing.contains("2>/dev/null") -> true
        else -> {
            !existing.contains("\\[\\e[0;32m\\]") ||
                !existing.contains("RUNE_BASH_HASH_CLEAR") ||
                !existing.contains("RUNE_LD_PRELOAD_V1")
        }
    }

    private fun seedShellProfile(context: Context, overwrite: Boolean) {
        val home = RunePaths.homeDir(context)
        val bashrc = File(home, ".bashrc")
        val prefix = RunePaths.prefixPath(context)
        val bashrcBody =
            """
            # Rune Terminal — Void Walker shell (b160: bash.bashrc first, PS1 last)
            ${bashrcLdPreloadBlock(prefix)}
            hash -r 2>/dev/null || true
            # RUNE_BASH_HASH_CLEAR
            if [ -r "$prefix/etc/bash.bashrc" ]; then
            	. "$prefix/etc/bash.bashrc" 2>/dev/null || true
            fi
            export PS1='\[\e[1;92m\]rune\$\[\e[0m\] '
            # RUNE_PS1_NEON
            # RUNE_PS1_RUNE_DOLLAR
            """.trimIndent() + "\n"
        // A missing or unreadable file reads as "", which bashrcNeedsRewrite treats as needing a
        // rewrite.
        val existing = runCatching { bashrc.readText() }.getOrElse { "" }
        if (overwrite || !bashrc.isFile || bashrcNeedsRewrite(existing)) {
            bashrc.writeText(bashrcBody)
        }
        val profile = File(home, ".profile")
        // .profile is created only if it is absent and is never overwritten.
        if (!profile.exists()) {
            profile.writeText("# Rune Terminal\n")
        }
    }

    fun chmodPrefixTree(prefix: File) {
        if (!prefix.isDirectory) return
        prefix.walkTopDown().forEach { f ->
            val mode = when {
                f.isDirectory -> 493 // 0o755
                // The first matching rule wins. The ELF check comes last because it reads the
                // file.
                f.parentFile?.name == "bin" -> 493
                f.name.endsWith(".so") -> 493
                f.parentFile?.name == "libexec" -> 493
                f.parentFile?.name == "methods" && f.parentFile?.parentFile?.name == "apt" -> 493
                f.name == "login" -> 493
                f.extension == "sh" -> 493
                fileIsElf(f) -> 493
                else -> 420 // 0o644
            }
            runCatching { Os.chmod(f.absolutePath, mode) }
        }
        // This runs after the walk, so the 01777 mode on tmp is not replaced by the directory mode
        // set inside the loop.
        File(prefix, "tmp").mkdirs()
        runCatching { Os.chmod(File(prefix, "tmp").absolutePath, 1023) } // 01777
    }

    fun deleteTree(dir: File) {
        if (!dir.exists()) return
        // Bottom-up order empties each directory before deleting it. Failed deletes are ignored.
        dir.walkBottomUp().forEach { it.delete() }
    }

    fun copyTree(from: File, to: File) {
        from.walkTopDown().forEach { src ->
            val rel = src.relativeTo(from).path
            val dest = File(to, rel)
            if (src.isDirectory) {
                dest.mkdirs()
            } else {
                dest.parentFile?.mkdirs()
                src.copyTo(dest, overwrite = true)
            }
        }
    }

    private fun runPrefixCommand(context: Context, vararg args: String): Int {
        val env = RuneShellEnvironment.buildTerminalEnv(context)
        val envMap = mutableMapOf<String, String>()
        env.forEach { entry ->
            val idx = entry.indexOf('=')
            // An entry with no '=' or a leading '=' becomes a key with an empty value. "A=b=c"
            // splits at the first '=' into A -> "b=c".
            if (idx <= 0) envMap[entry] = "" else envMap[entry.substring(0, idx)] = entry.substring(idx + 1)
        }
        val pb = ProcessBuilder(*args)
        // The environment is cleared so the child sees only the Rune terminal variables.
        pb.environment().clear()
        pb.environment().putAll(envMap)
        val tmpDir = File(RunePaths.prefixDir(context), "tmp").apply { mkdirs() }
        pb.directory(tmpDir)
        pb.redirectErrorStream(true)
        // Returns 127 if the process cannot start or the wait is interrupted.
        return runCatching { pb.start().waitFor() }.getOrDefault(127)
    }
}
