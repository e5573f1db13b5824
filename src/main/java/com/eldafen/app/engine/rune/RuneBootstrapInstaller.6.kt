package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipInputStream

/**
 * Repairs and patches an installed prefix. Every step checks a marker or stamp first, so calling
 * it again changes nothing once applied.
 */
object RuneBootstrapInstaller {
    private const val TAG = "RuneBootstrap"

    /**
     * These are zip entry names relative to the prefix. They are matched exactly, not by prefix.
     */
    private val loginRestorePaths = listOf(
        "etc/profile",
        "etc/bash.bashrc",
        "etc/termux-login.sh",
        "bin/login",
        "etc/profile.d/init-termux-properties.sh",
        "etc/profile.d/01-termux-bootstrap-second-stage-fallback.sh",
    )

    /**
     * Moves the original `pkg` script to `pkg.real` and replaces `pkg` with a
     * wrapper that sources it through the linker and bash with the termux-exec
     * preload set. Skips the rewrite when the current wrapper is already in place.
     */
    private fun ensurePkgWrapper(context: Context) {
        RunePaths.prefixPath(context)
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val pkg = File(binDir, "pkg")
        val pkgReal = File(binDir, "pkg.real")
        if (!pkg.isFile) return
        val head = runCatching { pkg.readText().lineSequence().firstOrNull() ?: "" }.getOrNull() ?: return
        val body = runCatching { pkg.readText() }.getOrNull().orEmpty()
        // All four must hold. A wrapper whose pkg.real is gone is rewritten, and then dropped at
        // the pkg.real check.
        val alreadyWrapper = head.startsWith("#!/system/bin/sh") &&
            pkgReal.isFile &&
            body.contains("RUNE_PKG_WRAPPER_V4") &&
            body.contains("--noprofile")
        if (alreadyWrapper) return
        // An existing pkg.real is never overwritten, and an ELF pkg is left in place rather than
        // renamed.
        if (!pkgReal.isFile && !fileIsElf(pkg)) {
            pkg.renameTo(pkgReal)
        }
        if (!pkgReal.isFile) return
        // ${'$'} yields a literal $ in the script. The -c argument is double-quoted, so sh expands
        // PREFIX and _preload before bash starts. The single quotes then keep those values as
        // fixed strings inside bash.
        pkg.writeText(
            """
            #!/system/bin/sh
            # RUNE_PKG_WRAPPER_V4
            set -eu
            PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
            test -n "${'$'}PREFIX" || { echo "PREFIX unset" >&2; exit 1; }
            if [ -f "${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so" ]; then
            	_preload="${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "${'$'}PREFIX/lib/libtermux-exec-ld-preload.so" ]; then
            	_preload="${'$'}PREFIX/lib/libtermux-exec-ld-preload.so"
            elif [ -f "${'$'}PREFIX/lib/libtermux-exec.so" ]; then
            	_preload="${'$'}PREFIX/lib/libtermux-exec.so"
            else
            	echo "termux-exec preload missing" >&2; exit 1
            fi
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            export LD_PRELOAD="${'$'}_preload"
            _linker="/system/bin/linker64"
            [ -x "${'$'}_linker" ] || _linker="/system/bin/linker"
            exec "${'$'}_linker" "${'$'}PREFIX/bin/bash" --noprofile --norc -c "
            	export LD_LIBRARY_PATH='${'$'}PREFIX/lib'
            	export LD_PRELOAD='${'$'}_preload'
            	export PREFIX='${'$'}PREFIX'
            	export TERMUX_PREFIX='${'$'}PREFIX'
            	export PATH='${'$'}PREFIX/bin'
            	export SSL_CERT_FILE='${'$'}PREFIX/etc/tls/cert.pem'
            	export SSL_CERT_DIR='${'$'}PREFIX/etc/tls/certs'
            	. '${'$'}PREFIX/bin/pkg.real'
            " pkg "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(pkg.absolutePath, 493) } // 0755
    }

    /**
     * Restores `pkg.real` from `pkg.real.body` when it has been overwritten by a
     * python wrapper, marking the restored script and making it executable.
     */
    private fun ensurePkgRealRestore(context: Context) {
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val pkgReal = File(binDir, "pkg.real")
        val body = File(binDir, "pkg.real.body")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
        // This flags pkg.real as overwritten when it carries the python marker, or when it has
        // exec, python3 and pkg.real together.
        val corrupted = text.contains("RUNE_PYTHON_SCRIPT_V1") ||
            (text.contains("exec ") && text.contains("python3") && text.contains("pkg.real"))
        if (!corrupted) return
        if (!body.isFile) {
            Log.w(TAG, "pkg.real corrupted but pkg.real.body missing — cannot restore")
            return
        }
        var restored = body.readText()
        restored = RuneTermuxPaths.patchText(restored, context)
        if (!restored.contains("RUNE_PKG_REAL_RESTORE_V1")) {
            val lines = restored.lines().toMutableList()
            val setEuIdx = lines.indexOfFirst { it.trim() == "set -eu" }
            // The marker goes after "set -eu", or otherwise after the first line. lines() always
            // returns at least one element, so index 1 is valid even for empty text.
            val insertAt = if (setEuIdx >= 0) setEuIdx + 1 else 1
            lines.add(insertAt, "# RUNE_PKG_REAL_RESTORE_V1")
            restored = lines.joinToString("\n")
            if (!restored.endsWith("\n")) restored += "\n"
        }
        pkgReal.writeText(restored)
        runCatching { Os.chmod(pkgReal.absolutePath, 493) }
        Log.i(TAG, "Restored pkg.real from pkg.real.body (b231 python-wrap regression)")
    }

    /**
     * Inserts an LD_LIBRARY_PATH / LD_PRELOAD (termux-exec) block after the
     * first two lines of `pkg.real`, once.
     */
    private fun ensurePkgRealPreload(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val pkgReal = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
        if (text.contains("RUNE_PKG_REAL_PRELOAD")) return
        val lines = text.lines()
        if (lines.size < 2) return
        // $prefix is Kotlin interpolation, so the absolute path is fixed when this is written, not
        // when pkg.real runs.
        val preloadBlock = """
            # RUNE_PKG_REAL_PRELOAD
            export LD_LIBRARY_PATH="$prefix/lib"
            if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
            	export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
            	export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec.so" ]; then
            	export LD_PRELOAD="$prefix/lib/libtermux-exec.so"
            fi
            """.trimIndent()
        pkgReal.writeText((lines.take(2) + preloadBlock.lines() + lines.drop(2)).joinToString("\n") + "\n")
    }

    /**
     * Replaces the `timeout ... curl` call in `pkg.real` with a plain `curl`
     * using `--max-time`, once.
     */
    private fun ensurePkgMirrorCurl(context: Context) {
        val pkgReal = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
        if (text.contains("RUNE_PKG_MIRROR_CURL")) return
        // The needle keeps the curl line's trailing line continuation. If it is absent, nothing is
        // written.
        val needle = "timeout \"\$((timeout + 1))\" curl \\\\"
        if (!text.contains(needle)) return
        val replacement =
            "# RUNE_PKG_MIRROR_CURL\ncurl \\\\\n\\t--max-time \"\$((timeout + 1))\" \\\\"
        val patched = text.replace(needle, replacement)
        if (patched != text) pkgReal.writeText(patched)
    }

    private fun configurePrefix(context: Context) {
        configureTermuxMirror(context)
    }

    /**
     * True when the native-libs stamp is missing, `etc/profile` is missing or
     * lacks its login hooks, or the login file is missing.
     */
    private fun needsBootstrapZipRestore(context: Context): Boolean {
        // This uses the same stamp file as restoreCorruptedNativeLibsIfNeeded, so a restore is
        // needed until that stamp exists.
        val mirrorStamp = File(RunePaths.prefixDir(context), ".rune-native-libs-restored")
        if (!mirrorStamp.exists()) return true
        val profile = File(RunePaths.prefixDir(context), "etc/profile")
        if (!profile.isFile) return true
        if (profile.readText().contains("login hooks disabled")) return true
        if (!profile.readText().contains("profile.d")) return true
        if (!RunePaths.loginPath(context).isFile) return true
        return false
    }

    /**
     * Re-extracts the `lib/` entries of the bootstrap zip once per prefix,
     * guarded by the native-libs stamp file.
     */
    private fun restoreCorruptedNativeLibsIfNeeded(context: Context, zipBytes: ByteArray) {
        val stamp = File(RunePaths.prefixDir(context), ".rune-native-libs-restored")
        if (stamp.exists()) return
        extractZipEntries(context, zipBytes, prefixEntryFilter = { it.startsWith("lib/") })
        chmodPrefixTree(RunePaths.prefixDir(context))
        ensureShSymlink(context)
        // extractZipEntries swallows its own errors, so the stamp is still written after a failed
        // extraction. It is skipped only if chmodPrefixTree or ensureShSymlink throws.
        stamp.writeText("termux-mirror-v7")
    }

    private fun restoreTermuxLoginFilesIfNeeded(context: Context, zipBytes: ByteArray?) {
        val loginFile = RunePaths.loginPath(context)
        val profile = File(RunePaths.prefixDir(context), "etc/profile")
        val profileBroken = !profile.isFile ||
            profile.readText().contains("login hooks disabled") ||
            !profile.readText().contains("profile.d")
        // Restore runs when the login file is missing or etc/profile is absent, lacks profile.d,
        // or has hooks disabled.
        if (loginFile.isFile && !profileBroken) return
        extractZipEntries(context, zipBytes, loginRestorePaths.toSet(), prefixEntryFilter = null)
    }

    /**
     * Extracts the selected entries of the bootstrap zip into the prefix. Entries
     * are chosen by exact path when [pathFilter] is given, otherwise by
     * [prefixEntryFilter]; directories are skipped and errors are ignored.
     */
    private fun extractZipEntries(
        context: Context,
        zipBytes: ByteArray? = null,
        pathFilter: Set<String>? = null,
        prefixEntryFilter: ((String) -> Boolean)? = null,
    ) {
        // A null zipBytes loads the bootstrap itself. If that also yields null, nothing happens.
        val bytes = zipBytes ?: loadBootstrapBytes(context) ?: return
        // Any exception ends the loop. Files already written stay in place.
        runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val want = when {
                        // pathFilter wins when both filters are given. With neither, no entry is
                        // extracted.
                        pathFilter != null -> entry.name in pathFilter
                        prefixEntryFilter != null -> prefixEntryFilter(entry.name)
                        else -> false
                    }
                    if (want && !entry.isDirectory) {
                        val target = File(RunePaths.prefixDir(context), entry.name)
                        target.parentFile?.mkdirs()
                        FileOutputStream(target).use { zis.copyTo(it) }
                    }
                    entry = zis.nextEntry
                }
            }
        }
    }

}
