package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File

object RuneBootstrapInstaller {
    private const val TAG = "RuneBootstrap"

    private const val MARKER_LINKER64_WRAP = "RUNE_BIN_LINKER64_WRAP_V4"
    private const val MARKER_NO_PRELOAD    = "RUNE_DPKG_NO_PRELOAD_V1"
    private const val MARKER_PKG_MIRROR_PATHS = "RUNE_PKG_MIRROR_PATHS"
    private const val MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2 = "RUNE_BOOTSTRAP_SECOND_STAGE_V2"

    private const val MARKER_UPDATE_ALT_WRAP = "RUNE_UPDATE_ALTERNATIVES_WRAP_V2"

    /** Pins the PREFIX default on the line after the RUNE_PKG_PATHS_V1 marker in pkg.real to this prefix. */
    private fun pinPkgRealPrefixDefault(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val script = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!script.isFile) return
        val text = runCatching { script.readText() }.getOrNull() ?: return
        // ":" is a shell no-op. The expansion assigns the prefix only when PREFIX is unset or
        // empty, so a caller's PREFIX still wins.
        val wanted = ": \"\${PREFIX:=$prefix}\""
        val lines = text.lines().toMutableList()
        val pathsIdx = lines.indexOfFirst { it.contains("RUNE_PKG_PATHS_V1") }
        if (pathsIdx < 0) return
        val prefixIdx = pathsIdx + 1
        // The file is left untouched unless the line right after the marker already holds a PREFIX
        // default.
        if (prefixIdx >= lines.size || !lines[prefixIdx].contains("PREFIX:=")) return
        if (lines[prefixIdx] == wanted) return
        lines[prefixIdx] = wanted
        var out = lines.joinToString("\n")
        if (!out.endsWith("\n")) out += "\n"
        script.writeText(out)
        // 0b111_101_101 is octal 0755, rwxr-xr-x.
        runCatching { Os.chmod(script.absolutePath, 0b111_101_101) }
    }
    /**
     * pkg.real / termux-change-repo must write under Rune PREFIX only.
     * Replaces stale /data/data/com.eldafen.app/files/usr, current prefix and /data/data/com.termux paths with $PREFIX.
     */
    private fun ensurePkgMirrorPaths(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val bin = File(RunePaths.prefixDir(context), "bin")
        val staleMarkers = listOf(
            "/data/data/com.eldafen.app/files/usr",
            prefix,
            "/data/data/com.termux/files/usr",
        )
        for (name in listOf("pkg.real", "termux-change-repo")) {
            val f = File(bin, name)
            if (!f.isFile) continue
            val text = runCatching { f.readText() }.getOrNull() ?: continue
            var out = text
            // The mirror directory is normalised first. Because "$PREFIX" contains none of the
            // stale strings, the later replacements leave it intact.
            out = Regex("""MIRROR_BASE_DIR="[^"]*"""").replace(out) { "MIRROR_BASE_DIR=\"\${PREFIX}/etc/termux/mirrors\"" }
            for (stale in staleMarkers) {
                out = out.replace(stale, "\$PREFIX")
            }
            if (!out.contains(MARKER_PKG_MIRROR_PATHS)) {
                out = out.trimEnd() + "\n# $MARKER_PKG_MIRROR_PATHS\n"
            }
            // Writing only on change keeps repeated calls from touching files that are already
            // fixed.
            if (out != text) {
                f.writeText(out)
                runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
            }
        }
    }

    /**
     * Makes the second-stage scripts executable and rewrites the fallback so that it runs
     * the second stage with prefix bash through the system linker and termux-exec preloads.
     */
    private fun ensureTermuxBootstrapExecutable(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        val prefix = RunePaths.prefixPath(context)
        val secondStage = File(prefixDir, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh")
        val script = File(prefixDir, "etc/profile.d/01-termux-bootstrap-second-stage-fallback.sh")
        listOf(secondStage, script).forEach { f ->
            if (!f.isFile) return@forEach
            runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
        }
        val lock = File(prefixDir, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh.lock")
        if (!secondStage.isFile) return
        if (!script.isFile) return
        if (lock.exists()) {
            // Lock present: the fallback script is removed.
            runCatching { script.delete() }
            return
        }
        var text = runCatching { script.readText() }.getOrNull() ?: ""
        // The marker makes this rewrite one-shot.
        if (text.contains(MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2)) return
        if (!text.startsWith("#!/system/bin/sh")) {
            // Without MULTILINE, ^ matches only at the start of the text, so only a first-line
            // shebang is replaced. Text without a shebang is left as is.
            text = Regex("""^#![^\n]*""").replace(text, "#!/system/bin/sh")
        }
        val stagePath = secondStage.absolutePath
        val newInvoke = listOf(
            "# $MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2",
            "_linker=\"/system/bin/linker64\"",
            "test -x \"\$_linker\" || _linker=\"/system/bin/linker\"",
            "export LD_LIBRARY_PATH=\"$prefix/lib\"",
            "if [ -f \"$prefix/lib/libtermux-exec-linker-ld-preload.so\" ]; then",
            "  export LD_PRELOAD=\"$prefix/lib/libtermux-exec-linker-ld-preload.so\"",
            "elif [ -f \"$prefix/lib/libtermux-exec-ld-preload.so\" ]; then",
            "  export LD_PRELOAD=\"$prefix/lib/libtermux-exec-ld-preload.so\"",
            "fi",
            "\"\$_linker\" \"$prefix/bin/bash\" \"$stagePath\" || exit \$?",
        )
        val lines = text.lines().toMutableList()
        val chmodIdx = lines.indexOfFirst { it.contains("chmod +x") && it.contains("termux-bootstrap-second-stage.sh") }
        val invokeIdx = lines.indexOfFirst {
            val t = it.trimStart()
            t.startsWith("\"") && it.contains("termux-bootstrap-second-stage.sh") && it.contains("|| exit")
        }
        // If either line is missing, nothing is written and no marker is added, so the rewrite is
        // tried again on the next call.
        if (chmodIdx >= 0 && invokeIdx >= 0) {
            lines.removeAt(invokeIdx)
            // Removes the invoke line before the chmod line, so chmodIdx still points at the chmod
            // line when the invoke follows it. The new block is then inserted where the chmod line
            // stood.
            lines.removeAt(chmodIdx)
            lines.addAll(chmodIdx, newInvoke)
            var out = lines.joinToString("\n")
            if (!out.endsWith("\n")) out += "\n"
            script.writeText(out)
            runCatching { Os.chmod(script.absolutePath, 0b111_101_101) }
            return
        }
    }

    /** Collapses `|| ||` into `||` in the scripts of the prefix's bin directory. */
    private fun fixDoublePipeInBinWrappers(context: Context) {
        val binDir = File(RunePaths.prefixDir(context), "bin")
        if (!binDir.isDirectory) return
        binDir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val text = runCatching { f.readText() }.getOrNull() ?: return@forEach
            // A single replace pass collapses "|| || ||" only to "|| ||". Longer runs shrink
            // further on later calls.
            if (!text.contains("|| ||")) return@forEach
            val out = text.replace("|| ||", "||")
            f.writeText(out)
            runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
        }
    }

    /**
     * linker64 is used when executable, otherwise linker. exec replaces the shell, so the ELF's
     * exit status reaches the caller. The linker-specific preload library is preferred over the
     * plain one.
     */
    private fun writeLinker64BinWrap(prefix: String, bin: File, elf: File) {
        bin.parentFile?.mkdirs()
        bin.writeText(
            """
            #!/system/bin/sh
            # $MARKER_LINKER64_WRAP
            P="$prefix"
            E="${elf.absolutePath}"
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            export LD_LIBRARY_PATH="$prefix/lib"
            if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
            fi
            exec "${'$'}_linker" "${'$'}E" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(bin.absolutePath, 0b111_101_101) }
    }

    /**
     * Moves the update-alternatives ELF to update-alternatives.real and puts a wrapper in its place
     * that rewrites app paths in the arguments to /p/ and runs the ELF through the system linker.
     */
    private fun ensureUpdateAlternativesWrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val bin = File(prefixDir, "bin")
        val libexec = File(prefixDir, "libexec/rune-bin")
        val ua = File(bin, "update-alternatives")
        val real = File(bin, "update-alternatives.real")

        // Returns early when there is neither a wrapper, an ELF copy nor a libexec ELF to work
        // from.
        if (!ua.isFile && !real.isFile && !File(libexec, "update-alternatives").isFile) return

        // A missing wrapper reads as empty and falls through to a rebuild.
        val text = runCatching { ua.readText() }.getOrDefault("")
        if (text.contains(MARKER_UPDATE_ALT_WRAP) && real.isFile && fileIsElf(real)) return

        if (!real.isFile || !fileIsElf(real)) {
            when {
                ua.isFile && fileIsElf(ua) -> {
                    // Any non-ELF update-alternatives.real is deleted before the rename.
                    if (real.isFile) real.delete()
                    ua.renameTo(real)
                }
                File(libexec, "update-alternatives").isFile && fileIsElf(File(libexec, "update-alternatives")) -> {
                    File(libexec, "update-alternatives").copyTo(real, overwrite = true)
                    runCatching { Os.chmod(real.absolutePath, 0b111_101_101) }
                }
                else -> {
                    val zip = loadBootstrapBytes(context)
                    // Extraction lands at bin/update-alternatives. That file is moved to .real,
                    // and the wrapper is written in its place below.
                    extractZipEntries(context, zip, setOf("bin/update-alternatives"))
                    val fromZip = File(bin, "update-alternatives")
                    if (fromZip.isFile && fileIsElf(fromZip)) {
                        if (real.isFile) real.delete()
                        fromZip.renameTo(real)
                    } else {
                        Log.w(TAG, "update-alternatives ELF unavailable — skip UA wrap")
                        return
                    }
                }
            }
        }

        // These roots are baked into the wrapper when it is written. A doubled root is collapsed
        // first. For example, "$dataRoot$dataRoot/files/usr/x" becomes "$dataRoot/files/usr/x",
        // which the second case then strips to "/files/usr/x". "$userRoot/files/usr/bin/x" becomes
        // "/p/bin/x".
        val dataRoot = "/data/data/com.eldafen.app"
        val userRoot = "/data/user/0/com.eldafen.app"
        // The argument loop shifts each of the $# arguments off and appends it again, so their
        // order is kept. Only arguments starting with "/" are rewritten. The exec target uses the
        // Kotlin prefix fixed at write time, not the runtime PREFIX.
        ua.writeText(
            """
            #!/system/bin/sh
            # $MARKER_UPDATE_ALT_WRAP
            # $MARKER_NO_PRELOAD
            set -eu
            PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
            test -n "${'$'}PREFIX" || { echo "PREFIX unset" >&2; exit 1; }
            export PATH="${'$'}PREFIX/bin:${'$'}PATH"
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            unset LD_PRELOAD
            _rewrite() {
            	_p="${'$'}1"
            	case "${'$'}_p" in
            		$dataRoot$dataRoot/*) _p="${'$'}{_p#$dataRoot}" ;;
            	esac
            	case "${'$'}_p" in
            		$dataRoot/*) printf '%s' "${'$'}{_p#$dataRoot}" ;;
            		$userRoot/files/usr/*) printf '/p/%s' "${'$'}{_p#$userRoot/files/usr/}" ;;
            		$userRoot/p/*) printf '/p/%s' "${'$'}{_p#$userRoot/p/}" ;;
            		"${'$'}PREFIX"/*) printf '/p/%s' "${'$'}{_p#${'$'}PREFIX/}" ;;
            		*) printf '%s' "${'$'}_p" ;;
            	esac
            }
            _n=${'$'}#
            _i=0
            while [ "${'$'}_i" -lt "${'$'}_n" ]; do
            	_cur="${'$'}1"
            	shift
            	case "${'$'}_cur" in
            		/*|"${'$'}PREFIX"/*)
            			_cur="${'$'}(_rewrite "${'$'}_cur")"
            			;;
            	esac
            	set -- "${'$'}@" "${'$'}_cur"
            	_i=${'$'}((_i + 1))
            done
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            exec "${'$'}_linker" "$prefix/bin/update-alternatives.real" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(ua.absolutePath, 0b111_101_101) }
    }

}
