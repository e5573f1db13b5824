package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

// Among its routines: writing and patching the dpkg maintainer-script hook, the maintainer
// scripts and the package helper scripts under the prefix.
object RuneBootstrapInstaller {

    /**
     * Installs a shell hook that splits each dpkg maintainer script into a small wrapper plus a
     * .body file. It also keeps the INFO and bridge info directories in step.
     */
    private fun ensureDpkgMaintScriptPatchHook(context: Context) {
        RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val hook = File(prefixDir, "libexec/rune-patch-dpkg-maint.sh")
        val TERMUX_LEGACY = "/data/data/com.termux/files/usr"
        val TERMUX_PATCH = "/data/data/com.eldafen.app/p"
        val expected = buildString {
            appendLine("#!/system/bin/sh")
            appendLine("# RUNE_DPKG_MAINT_HOOK_V1")
            appendLine("# RUNE_DPKG_MAINT_HOOK_V2")
            appendLine("# RUNE_DPKG_MAINT_NO_BASENAME_V1")
            appendLine("# RUNE_DPKG_BRIDGE_SYNC_V1")
            appendLine("set -eu")
            appendLine("PREFIX=\"\${TERMUX_PREFIX:-\$PREFIX}\"")
            // With no prefix known, the hook exits successfully and does nothing.
            appendLine("test -n \"\$PREFIX\" || exit 0")
            appendLine("INFO=\"\$PREFIX/var/lib/dpkg/info\"")
            appendLine("BRIDGE_INFO=\"${RuneAptBinaryPatch.bridgeDpkgInfoDir().absolutePath}\"")
            appendLine("BASH_ELF=\"\$PREFIX/libexec/rune-bin/bash\"")
            appendLine("test -f \"\$BASH_ELF\" || BASH_ELF=\"\$PREFIX/bin/bash\"")
            appendLine("_linker=\"/system/bin/linker64\"")
            appendLine("test -x \"\$_linker\" || _linker=\"/system/bin/linker\"")
            appendLine("/system/bin/mkdir -p \"\$INFO\" \"\$BRIDGE_INFO\"")
            appendLine()
            appendLine("_patch_one() {")
            appendLine("\tf=\"\$1\"")
            appendLine("\t[ -f \"\$f\" ] || return 0")
            // A wrapped script is skipped only when its body no longer contains /data/user/0/.
            // Otherwise it falls through and the body is rewritten again.
            appendLine("\tif grep -q 'RUNE_DPKG_MAINT_V5' \"\$f\" 2>/dev/null; then")
            appendLine("\t\tbody=\"\$f.body\"")
            appendLine("\t\tif [ -f \"\$body\" ] && ! grep -q '/data/user/0/' \"\$body\" 2>/dev/null; then")
            appendLine("\t\t\treturn 0")
            appendLine("\t\tfi")
            appendLine("\tfi")
            appendLine("\tfirst=\"\$(head -n 1 \"\$f\" 2>/dev/null || true)\"")
            // Files without a #! first line are left alone.
            appendLine("\tcase \"\$first\" in '#!'*) ;; *) return 0 ;; esac")
            appendLine("\tbody=\"\$f.body\"")
            // A fresh extraction drops the shebang and also turns literal $PREFIX text into the
            // fixed path. Re-patching an existing body does not touch $PREFIX. It goes through a
            // .tmp file so a failed sed leaves the old body in place.
            appendLine("\tif [ ! -f \"\$body\" ] || ! grep -q 'RUNE_DPKG_MAINT_V5' \"\$f\" 2>/dev/null; then")
            appendLine("\t\ttail -n +2 \"\$f\" | sed \\")
            appendLine("\t\t\t-e 's|$TERMUX_LEGACY|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t-e 's|/data/user/0/com.termux/files/usr|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t-e 's|\$PREFIX|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t-e 's|/data/data/com.eldafen.app/files/usr|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t> \"\$body\"")
            appendLine("\telse")
            appendLine("\t\tsed \\")
            appendLine("\t\t\t-e 's|$TERMUX_LEGACY|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t-e 's|/data/user/0/com.termux/files/usr|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t-e 's|/data/data/com.eldafen.app/files/usr|$TERMUX_PATCH|g' \\")
            appendLine("\t\t\t\"\$body\" > \"\$body.tmp\" 2>/dev/null && mv \"\$body.tmp\" \"\$body\" || true")
            appendLine("\tfi")
            // On a re-patch, $first is the existing wrapper's /system/bin/sh shebang, so only a [[
            // in the body can select bash there.
            appendLine("\tif echo \"\$first\" | grep -q bash || grep -q '\\\\[\\\\[' \"\$body\" 2>/dev/null; then")
            // The unquoted heredoc expands $PREFIX, $_linker, $BASH_ELF and $body while the hook
            // runs, so their values are baked into the wrapper. The escaped \$@ stays literal, so
            // the wrapper passes on its own arguments.
            appendLine("\t\tcat > \"\$f\" <<EOF")
            appendLine("#!/system/bin/sh")
            appendLine("# RUNE_DPKG_MAINT_V5")
            appendLine("PREFIX='\$PREFIX'")
            appendLine("export LD_LIBRARY_PATH=\"\$PREFIX/lib\"")
            appendLine("if [ -f \"\$PREFIX/lib/libtermux-exec-linker-ld-preload.so\" ]; then")
            appendLine("\texport LD_PRELOAD=\"\$PREFIX/lib/libtermux-exec-linker-ld-preload.so\"")
            appendLine("elif [ -f \"\$PREFIX/lib/libtermux-exec-ld-preload.so\" ]; then")
            appendLine("\texport LD_PRELOAD=\"\$PREFIX/lib/libtermux-exec-ld-preload.so\"")
            appendLine("elif [ -f \"\$PREFIX/lib/libtermux-exec.so\" ]; then")
            appendLine("\texport LD_PRELOAD=\"\$PREFIX/lib/libtermux-exec.so\"")
            appendLine("fi")
            appendLine("_linker='\$_linker'")
            appendLine("BASH_ELF='\$BASH_ELF'")
            appendLine("exec \"\$_linker\" \"\$BASH_ELF\" --noprofile --norc '\$body' \"\\\$@\"")
            appendLine("EOF")
            appendLine("\telse")
            appendLine("\t\tcat > \"\$f\" <<EOF")
            appendLine("#!/system/bin/sh")
            appendLine("# RUNE_DPKG_MAINT_V5")
            appendLine("unset LD_PRELOAD")
            appendLine("exec /system/bin/sh '\$body' \"\\\$@\"")
            appendLine("EOF")
            appendLine("\tfi")
            // If the .body file is missing, the chmod falls back to the wrapper alone.
            appendLine("\tchmod 755 \"\$f\" \"\$body\" 2>/dev/null || chmod 755 \"\$f\"")
            appendLine("}")
            appendLine()
            appendLine("for DIR in \"\$INFO\" \"\$BRIDGE_INFO\"; do")
            appendLine("\t[ -d \"\$DIR\" ] || continue")
            appendLine("\tfor suf in postinst preinst postrm prerm config; do")
            appendLine("\t\tfor f in \"\$DIR\"/*.\"\$suf\"; do")
            appendLine("\t\t\t[ -f \"\$f\" ] || continue")
            appendLine("\t\t\t_patch_one \"\$f\"")
            appendLine("\t\tdone")
            appendLine("\tdone")
            appendLine("done")
            appendLine()
            // Every maintainer script and .body file in INFO is force-copied over its bridge copy.
            appendLine("# Bridge ← INFO (dpkg --root exec path)")
            appendLine("for _bf in \"\$INFO\"/*.postinst \"\$INFO\"/*.preinst \"\$INFO\"/*.postrm \"\$INFO\"/*.prerm \"\$INFO\"/*.config \"\$INFO\"/*.body; do")
            appendLine("\t[ -f \"\$_bf\" ] || continue")
            appendLine("\t_bn=\"\${_bf##*/}\"")
            appendLine("\t/system/bin/cp -f \"\$_bf\" \"\$BRIDGE_INFO/\$_bn\"")
            appendLine("\t/system/bin/chmod 755 \"\$BRIDGE_INFO/\$_bn\" 2>/dev/null || true")
            appendLine("done")
            // A bridge script is copied into INFO only when INFO lacks it. Both copies are then
            // patched.
            appendLine("# INFO ← bridge if unpack only landed under --root")
            appendLine("for suf in postinst preinst postrm prerm config; do")
            appendLine("\tfor f in \"\$BRIDGE_INFO\"/*.\"\$suf\"; do")
            appendLine("\t\t[ -f \"\$f\" ] || continue")
            appendLine("\t\tbase=\"\${f##*/}\"")
            appendLine("\t\tif [ ! -f \"\$INFO/\$base\" ]; then")
            appendLine("\t\t\t/system/bin/cp -f \"\$f\" \"\$INFO/\$base\"")
            appendLine("\t\t\t/system/bin/chmod 755 \"\$INFO/\$base\" 2>/dev/null || true")
            appendLine("\t\tfi")
            appendLine("\t\t_patch_one \"\$INFO/\$base\"")
            appendLine("\t\t_patch_one \"\$BRIDGE_INFO/\$base\"")
            appendLine("\tdone")
            appendLine("done")
        }
        hook.parentFile?.mkdirs()
        // The hook is rewritten only when its text differs. 493 is octal 0755.
        if (!hook.isFile || hook.readText() != expected) {
            hook.writeText(expected)
            runCatching { Os.chmod(hook.absolutePath, 493) }
        }
    }

    private fun ensureDpkgMaintainerScriptsRunnable(context: Context) {
        val PREFIX = RunePaths.prefixDir(context)
        val TERMUX_PATCH = RunePaths.prefixPath(context)
        val LINKER = "/system/bin/linker64"
        val infoDir = File(PREFIX, "var/lib/dpkg/info")
        if (!infoDir.isDirectory) return

        val bashElf = File(PREFIX, "libexec/rune-bin/bash")
        // bash is staged under libexec/rune-bin only if bin/bash passes fileIsElf.
        if (!bashElf.isFile) {
            val bin = File(PREFIX, "bin/bash")
            if (bin.isFile && fileIsElf(bin)) {
                bashElf.parentFile?.mkdirs()
                bin.copyTo(bashElf, overwrite = true)
                runCatching { Os.chmod(bashElf.absolutePath, 493) }
            }
        }

        val combined = listOf("postinst", "preinst", "postrm", "prerm", "config")
        for (file in infoDir.listFiles() ?: emptyArray()) {
            if (!file.isFile) continue
            if (combined.none { file.name.endsWith(".$it") }) continue
            // Unreadable files are skipped.
            val head = runCatching { file.readText() }.getOrNull() ?: continue
            val bodyFile = File(file.absolutePath + ".body")
            // An already wrapped script with a body only has its body re-patched. The wrapper is
            // left as it is.
            if (head.contains("RUNE_DPKG_MAINT_V5") && bodyFile.isFile) {
                val patched = patchMaintainerScriptBody(bodyFile.readText(), context)
                if (patched != bodyFile.readText()) {
                    bodyFile.writeText(if (patched.endsWith("\n")) patched else "$patched\n")
                    runCatching { Os.chmod(bodyFile.absolutePath, 493) }
                }
                continue
            }
            // A wrapped script whose body is gone is left untouched.
            if (head.contains("RUNE_DPKG_MAINT_V5")) continue
            val firstLine = head.lineSequence().firstOrNull().orEmpty()
            val body = when {
                firstLine.startsWith("#!") -> {
                    // trimStart drops any blank lines after the shebang.
                    val tail = head.lines().drop(1).joinToString("\n").trimStart()
                    val merged = patchMaintainerScriptBody(tail, context)
                    bodyFile.writeText(if (merged.endsWith("\n")) merged else "$merged\n")
                    runCatching { Os.chmod(bodyFile.absolutePath, 493) }
                    merged
                }
                // With no shebang, an existing body is patched in memory only to pick the
                // interpreter. It is not written back.
                bodyFile.isFile -> patchMaintainerScriptBody(bodyFile.readText(), context)
                else -> continue
            }
            val needsBash = firstLine.contains("bash") || body.contains("[[")
            // Without the staged bash, the sh wrapper is used even when the body wants bash.
            val wrapper = if (needsBash && bashElf.isFile) {
                """
                #!/system/bin/sh
                # RUNE_DPKG_MAINT_V5
                PREFIX='$TERMUX_PATCH'
                export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
                if [ -f "${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so" ]; then
                	export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so"
                elif [ -f "${'$'}PREFIX/lib/libtermux-exec-ld-preload.so" ]; then
                	export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec-ld-preload.so"
                elif [ -f "${'$'}PREFIX/lib/libtermux-exec.so" ]; then
                	export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec.so"
                fi
                _SCRIPT='${bodyFile.absolutePath}'
                _linker="$LINKER"
                test -x "${'$'}_linker" || _linker="/system/bin/linker"
                exec "${'$'}_linker" "${'$'}PREFIX/libexec/rune-bin/bash" --noprofile --norc "${'$'}_SCRIPT" "${'$'}@"
                """.trimIndent() + "\n"
            } else {
                """
                #!/system/bin/sh
                # RUNE_DPKG_MAINT_V5
                unset LD_PRELOAD
                exec /system/bin/sh '${bodyFile.absolutePath}' "${'$'}@"
                """.trimIndent() + "\n"
            }
            file.writeText(wrapper)
            runCatching { Os.chmod(file.absolutePath, 493) }
        }
    }

    /**
     * patchText runs first. Its output, and any app-files usr paths, are then mapped to the fixed
     * /p path.
     */
    private fun patchMaintainerScriptBody(text: String, context: Context): String {
        val prefix = RunePaths.prefixPath(context)
        val patch = "/data/data/com.eldafen.app/p"
        return RuneTermuxPaths.patchText(text, context)
            .replace(prefix, patch)
            .replace("/data/data/com.eldafen.app/files/usr", patch)
    }

    private fun ensurePkgScriptsPatched(context: Context) {
        val PREFIX = RunePaths.prefixPath(context)
        val bin = File(RunePaths.prefixDir(context), "bin")
        val stalePrefixes = listOf(
            "/data/data/com.termux/files/usr",
            PREFIX,
            "/data/data/com.eldafen.app/files/usr",
            "/data/data/com.eldafen.app/p",
        )
        for (name in listOf("pkg.real", "pkg", "termux-change-repo", "termux-setup-package-manager")) {
            val script = File(bin, name)
            if (!script.isFile) continue
            val text = runCatching { script.readText() }.getOrNull() ?: continue
            var patched = RuneTermuxPaths.patchText(text, context)
            // Each stale path, the live prefix included, becomes a literal $PREFIX, so the script
            // resolves its location when it runs. This happens after patchText so that its output
            // is normalised as well.
            for (stale in stalePrefixes) {
                patched = patched.replace(stale, "\$PREFIX")
            }
            // MIRROR_BASE_DIR always becomes relative to $PREFIX, whatever value it had before.
            patched = patched.replace(Regex("""MIRROR_BASE_DIR="[^"]*"""")) {
                """MIRROR_BASE_DIR="${'$'}{PREFIX}/etc/termux/mirrors""""
            }
            val pkgPathMarker = "# RUNE_PKG_PATHS_V1"
            // For example, a prefix of /x/usr gives the line : "${PREFIX:=/x/usr}". This sets
            // PREFIX only when it is unset or empty.
            val pkgPathLine = ": \"\${PREFIX:=$PREFIX}\""
            if (name == "pkg.real") {
                val pkgLines = patched.lines().toMutableList()
                val markerIdx = pkgLines.indexOfFirst { it.contains("RUNE_PKG_PATHS_V1") }
                if (markerIdx >= 0) {
                    // Each run first turns the old default line into ${PREFIX:=$PREFIX} through
                    // the stale-prefix loop. Replacing the line after the marker restores it and
                    // keeps reruns from stacking duplicate lines.
                    if (markerIdx + 1 < pkgLines.size && pkgLines[markerIdx + 1].contains("PREFIX:=")) {
                        pkgLines[markerIdx + 1] = pkgPathLine
                    } else {
                        pkgLines.add(markerIdx + 1, pkgPathLine)
                    }
                    patched = pkgLines.joinToString("\n").let { if (it.endsWith("\n")) it else "$it\n" }
                } else {
                    val setEIdx = pkgLines.indexOfFirst { it.trim() == "set -eu" }
                    // The default goes right after set -eu. Without that line it goes at index 1,
                    // just below the shebang.
                    val insertAt = if (setEIdx >= 0) setEIdx + 1 else 1
                    pkgLines.add(insertAt, pkgPathMarker)
                    pkgLines.add(insertAt + 1, pkgPathLine)
                    patched = pkgLines.joinToString("\n").let { if (it.endsWith("\n")) it else "$it\n" }
                }
            }
            // A script is written, and its mode set to 0755, only if something changed.
            if (patched != text) {
                script.writeText(patched)
                runCatching { Os.chmod(script.absolutePath, 493) }
            }
        }
    }

}
