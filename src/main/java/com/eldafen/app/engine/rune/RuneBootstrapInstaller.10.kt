package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {

    private fun ensureGpgLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val gpgElf = File(libexec, "gpg")
        // A missing file, or one under this size, is treated as incomplete and copied again from
        // assets.
        if (!gpgElf.isFile || gpgElf.length() < 500000L) {
            // Copy or chmod failures are swallowed; a short copy fails the size check and is
            // retried on the next call.
            runCatching {
                context.assets.open("rune/gpg-aarch64.elf").use { input ->
                    gpgElf.outputStream().use { out -> input.copyTo(out) }
                }
                // 0b111_101_101 is mode 0755, rwxr-xr-x.
                Os.chmod(gpgElf.absolutePath, 0b111_101_101)
            }
        }
        val sqlite = File(prefixDir, "lib/libsqlite3.so")
        // Only existence is checked here, so a truncated copy of this library is not replaced.
        if (!sqlite.isFile) {
            runCatching {
                context.assets.open("rune/libsqlite3.so").use { input ->
                    sqlite.parentFile?.mkdirs()
                    sqlite.outputStream().use { out -> input.copyTo(out) }
                }
                Os.chmod(sqlite.absolutePath, 0b111_101_101)
            }
        }
        val ksba = File(prefixDir, "lib/libksba.so")
        if (!ksba.isFile || ksba.length() < 100000L) {
            runCatching {
                context.assets.open("rune/libksba.so").use { input ->
                    ksba.parentFile?.mkdirs()
                    ksba.outputStream().use { out -> input.copyTo(out) }
                }
                Os.chmod(ksba.absolutePath, 0b111_101_101)
            }
        }
        ensureGpgvLinker64Wrap(context)
        val bin = File(prefixDir, "bin/gpg")
        val text = runCatching { bin.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
        // Rewrite the wrapper unless it already preloads and points at the current gpg ELF.
        val needsWrap = !(bin.isFile &&
            text.contains("RUNE_BIN_LINKER64_WRAP") &&
            text.contains("LD_PRELOAD") &&
            text.contains(gpgElf.absolutePath))
        // Without the ELF the wrapper is not written, and any existing bin/gpg is left as is.
        if (gpgElf.isFile && needsWrap) writeLinker64BinWrap(prefix, bin, gpgElf)
        ensureAptKeyShebang(context)
        ensureAptKeyScriptPatched(context)
    }

    private fun ensureAptKeyShebang(context: Context) {
        val aptKey = File(RunePaths.prefixDir(context), "bin/apt-key")
        if (!aptKey.isFile) return
        val text = runCatching { aptKey.readText(Charsets.UTF_8) }.getOrNull() ?: return
        val first = text.lineSequence().firstOrNull().orEmpty()
        // Returns early when the shebang is already system sh, so the rewrite below runs once.
        if (first == "#!/system/bin/sh") return
        // A script with no shebang is left alone rather than given one.
        if (!first.startsWith("#!")) return
        aptKey.writeText((listOf("#!/system/bin/sh") + text.lines().drop(1)).joinToString("\n") + "\n", Charsets.UTF_8)
        runCatching { Os.chmod(aptKey.absolutePath, 0b111_101_101) }
    }

    /** Patches apt-key for the Rune prefix: system sh shebang, prefix environment and gpg keyring probe. */
    private fun ensureAptKeyScriptPatched(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val aptKey = File(RunePaths.prefixDir(context), "bin/apt-key")
        if (!aptKey.isFile) return
        val text = runCatching { aptKey.readText(Charsets.UTF_8) }.getOrNull() ?: return
        var patched = RuneTermuxPaths.patchText(text, context)
        // Always force shebang to system shell.
        patched = patched.replace("#!$prefix/bin/sh", "#!/system/bin/sh")
        patched = patched.replace("#!/data/data/com.termux/files/usr/bin/sh", "#!/system/bin/sh")
        patched = patched.replace("echo \"#!$prefix/bin/sh\"", "echo \"#!/system/bin/sh")
        patched = patched.replace("echo \"#!/data/data/com.termux/files/usr/bin/sh", "echo \"#!/system/bin/sh")
        patched = patched.replace(
            "--ignore-time-conflict --no-options --no-default-keyring",
            "--batch --no-tty --ignore-time-conflict --no-options --no-default-keyring",
        )
        // Until the V2 marker is present, rewrite every prefix-bound sh path to system sh.
        if (!patched.contains("RUNE_APT_KEY_V2")) {
            patched = patched.replace("$prefix/bin/sh", "/system/bin/sh")
            patched = patched.replace("/data/data/com.termux/files/usr/bin/sh", "/system/bin/sh")
        }
        // Prepend prefix bin so `gpg` resolves via PATH.
        // Insert the prefix environment block once, after the shebang if any.
        val needsMarker = !patched.contains("RUNE_APT_KEY_PREFIX")
        if (needsMarker) {
            val lines = patched.lines().toMutableList()
            // Insert after the shebang so it stays the first line; otherwise insert at the top.
            // The four lines use insertAt to insertAt+3 and keep their order.
            val insertAt = if (lines.firstOrNull()?.startsWith("#!") == true) 1 else 0
            lines.add(
                insertAt,
                "# RUNE_APT_KEY_PREFIX",
            )
            lines.add(
                insertAt + 1,
                """export PATH="$prefix/bin:${'$'}{PATH}"""",
            )
            lines.add(
                insertAt + 2,
                """export TMPDIR="${'$'}{TMPDIR:-$prefix/tmp}"""",
            )
            lines.add(
                insertAt + 3,
                """if [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then""" +
                    """ export LD_LIBRARY_PATH="$prefix/lib";""" +
                    """ export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"; fi""",
            )
            patched = lines.joinToString("\n")
            if (!patched.endsWith("\n")) patched += "\n"
        }
        // The marker is appended after the sh rewrite above, so later runs skip that rewrite.
        if (!patched.contains("RUNE_APT_KEY_V2")) {
            patched = patched.trimEnd() + "\n# RUNE_APT_KEY_V2\n"
        }
        // Replace the gpg keyring filetype check with a first-byte probe.
        if (!patched.contains("RUNE_APT_KEY_GPG_MAGIC_V1")) {
            val gpgMagicBody =
                """# RUNE_APT_KEY_GPG_MAGIC_V1 — head+od; cmp ELF unreliable under apt-get child
	_first=${'$'}(head -c1 "${'$'}1" | od -An -tx1 | tr -d ' ')
	case "${'$'}_first" in 99|98|c6) true ;; *)
	    apt_warn "The key(s) in the keyring ${'$'}1 are ignored as the file has an unsupported filetype."
	    return 1 ;; esac
"""
            // The lazy DOT_MATCHES_ALL match spans only from the gpg branch to the next asc elif.
            // Both ends are kept and only the body between them is replaced. With no match the
            // text is unchanged.
            val gpgBranch = Regex(
                """(\s+if \[ "\${'$'}FILEEXT" = 'gpg' \]; then).*?(\s+elif \[ "\${'$'}FILEEXT" = 'asc' \])""",
                setOf(RegexOption.DOT_MATCHES_ALL),
            )
            patched = gpgBranch.replace(patched) { m ->
                m.groupValues[1] + "\n" + gpgMagicBody + m.groupValues[2]
            }
        }
        // Nothing is written unless the gpg probe marker ended up in the text, so if the regex
        // found no gpg branch, the shebang and prefix edits above are dropped too.
        if (patched.contains("RUNE_APT_KEY_GPG_MAGIC_V1") && patched != text) {
            aptKey.writeText(patched, Charsets.UTF_8)
            runCatching { Os.chmod(aptKey.absolutePath, 0b111_101_101) }
        }
    }

    /**
     * Rewrites prefix bin script shebangs to /system/bin/sh.
     * Skips ELF files, symlinks, linker64 wraps and Python scripts.
     */
    private fun ensurePrefixScriptShebangs(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val binDir = File(RunePaths.prefixDir(context), "bin")
        if (!binDir.isDirectory) return
        val badInterpreters = listOf(
            "#!$prefix/bin/sh",
            "#!$prefix/bin/bash",
            "#!/data/data/com.termux/files/usr/bin/sh",
            "#!/data/data/com.termux/files/usr/bin/bash",
            "#!/data/data/com.termux/files/usr/bin/sh",
            "#!/data/data/com.termux/files/usr/bin/bash",
        )
        binDir.listFiles()?.forEach { file ->
            if (!file.isFile || Files.isSymbolicLink(file.toPath())) return@forEach
            if (fileIsElf(file)) return@forEach
            val text = runCatching { file.readText(Charsets.UTF_8) }.getOrNull() ?: return@forEach
            val first = text.lineSequence().firstOrNull().orEmpty()
            if (!first.startsWith("#!")) return@forEach
            if (first == "#!/system/bin/sh") return@forEach
            if (first.contains("python")) return@forEach
            if (text.contains("RUNE_BIN_LINKER64_WRAP") || text.contains("RUNE_PYTHON_SCRIPT_V1")) return@forEach
            // Only the first eight body lines are checked for Python-style imports.
            val body = text.lineSequence().drop(1).take(8).joinToString("\n")
            if (body.contains("import ") || body.contains("from ")) return@forEach
            var patched = text
            for (bad in badInterpreters) {
                patched = patched.replace(bad, "#!/system/bin/sh")
            }
            if (!patched.startsWith("#!/system/bin/sh")) {
                // Any other shebang on the first line is also replaced with system sh.
                patched = Regex("""^#![^\n]*""").replaceFirst(patched, "#!/system/bin/sh")
            }
            if (!patched.contains("RUNE_PREFIX_SHEBANG_V1")) {
                val lines = patched.lines().toMutableList()
                if (lines.isNotEmpty()) {
                    // The marker goes on the second line so the shebang stays first.
                    lines.add(1, "# RUNE_PREFIX_SHEBANG_V1")
                }
                patched = lines.joinToString("\n")
                if (!patched.endsWith("\n")) patched += "\n"
            }
            if (patched != text) {
                file.writeText(patched, Charsets.UTF_8)
                runCatching { Os.chmod(file.absolutePath, 0b111_101_101) }
            }
        }
    }
}
