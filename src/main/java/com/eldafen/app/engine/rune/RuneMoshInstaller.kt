/*
 * Prepares a Rune prefix so mosh can run on Android. It restores bin/bash from the ELF saved in
 * libexec/rune-bin, replaces bin/basename with a pure sh script, writes a setup script and help
 * text into the home directory, and wraps the mosh binaries so they start through the system
 * linker. Each step inspects the current file first and skips rewriting when it finds a marker
 * string or the expected content. All paths come from RunePaths, and moshInstalled reports only
 * whether bin/mosh or bin/mosh-client exists.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.io.FileInputStream

/**
 * Mosh client wiring for Rune.
 *
 * RUNE_BASENAME_PURE_V1; restore bash ELF from libexec
 * when bin/bash got replaced by a #! script stub or is missing.
 * RUNE_BIN_LINKER64_WRAP_V4 — ELF usr-binaries use linker64 wrap (direct execve of app-data
 * ELFs can fail with EACCES on Android). mosh-client / mosh-server / mosh-bin ELFs get the
 * linker64 wrap; the mosh script gets its Termux paths and shebang rewritten.
 *
 * Remote end (Mosh server) cannot be provisioned from Android; home script documents this.
 */
object RuneMoshInstaller {

    /**
     * The four steps write disjoint files: bin/bash, bin/basename, the two home files, and the
     * mosh entries in bin and libexec/rune-bin.
     */
    fun ensureMoshPipeline(context: Context) {
        restoreBashElfIfScriptWrapped(context)
        ensurePureBasename(context)
        ensureMoshHomeScripts(context)
        ensureMoshClientWraps(context)
    }

    /**
     * Pure /system/bin/sh basename (no ELF).
     */
    private fun ensurePureBasename(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin/basename")
        // A missing or unreadable file reads as empty, so it lacks the marker and gets written.
        val current = runCatching { bin.readText() }.getOrNull().orEmpty()
        if (current.contains("RUNE_BASENAME_PURE_V1")) return
        // The script skips leading option words, keeps the text after the last slash, and strips
        // the suffix only when it is not the whole name. For example, basename /a/b.txt .txt
        // prints b, while basename /a/.txt .txt prints .txt.
        bin.writeText(
            """#!/system/bin/sh
# RUNE_BASENAME_PURE_V1 — no ELF (Android EACCES on app-data ELFs)
if [ "${'$'}#" -lt 1 ]; then
  echo "basename: missing operand" >&2
  exit 1
fi
while [ "${'$'}#" -gt 0 ]; do
  case "${'$'}1" in
    --) shift; break ;;
    -*) shift ;;
    *) break ;;
  esac
done
path="${'$'}1"
suf="${'$'}{2-}"
base="${'$'}{path##*/}"
if [ -n "${'$'}suf" ] && [ "${'$'}base" != "${'$'}suf" ]; then
  case "${'$'}base" in
    *"${'$'}suf") base="${'$'}{base%"${'$'}suf"}" ;;
  esac
fi
printf '%s\n' "${'$'}base"
""",
        )
        // 0x1ED is octal 0755: rwx for the owner, read and execute for others. A chmod failure is
        // ignored.
        runCatching { Os.chmod(bin.absolutePath, 0x1ED) }
    }

    private fun restoreBashElfIfScriptWrapped(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin/bash")
        val elf = File(RunePaths.prefixDir(context), "libexec/rune-bin/bash")
        // Without the saved ELF there is nothing to restore, so bin/bash is left as is.
        if (!elf.isFile) return
        val looksScript =
            runCatching {
                // If bin/bash is missing, inputStream throws, which reads as false. A read of
                // fewer than two bytes is also false.
                bin.inputStream().use { ins ->
                    val b = ByteArray(2)
                    ins.read(b) == 2 && b[0] == '#'.code.toByte() && b[1] == '!'.code.toByte()
                }
            }.getOrDefault(false)
        // The copy happens only when bin/bash starts with #! or is absent. An existing file
        // without #! is treated as the real binary and kept.
        if (!looksScript && bin.isFile) return
        runCatching {
            // Copy and chmod share one runCatching, so a failed copy silently skips the chmod as
            // well.
            elf.copyTo(bin, overwrite = true)
            Os.chmod(bin.absolutePath, 0x1ED)
        }
    }

    private fun ensureMoshHomeScripts(context: Context) {
        val home = RunePaths.homeDir(context)
        val prefix = RunePaths.prefixPath(context)
        home.mkdirs()

        val setup = File(home, "rune-mosh-setup.sh")
        // The file is rewritten only when it is missing or lacks the marker, so edits that keep
        // the marker survive.
        if (!setup.isFile || !setup.readText().contains("RUNE_MOSH_SETUP_V1")) {
            // Kotlin fills in $prefix and the home path when the file is written, while each
            // ${'$'} stays a shell variable. trimIndent drops the leading blank line and common
            // indent, putting #! in column one.
            setup.writeText(
                """
                #!/system/bin/sh
                # RUNE_MOSH_SETUP_V1
                set -eu
                PREFIX="$prefix"
                HOME="${home.absolutePath}"
                export HOME PREFIX
                export PATH="${'$'}PREFIX/bin:${'$'}PATH"
                echo "=== Rune Mosh setup (RUNE_MOSH_V1) ==="
                echo ""
                if [ ! -x "${'$'}PREFIX/bin/mosh" ] && [ ! -x "${'$'}PREFIX/bin/mosh-client" ]; then
                  echo "Installing mosh into Rune prefix..."
                  if command -v pkg >/dev/null 2>&1; then
                    pkg install -y mosh || true
                  else
                    echo "pkg not ready — open Rune, wait for bootstrap, retry."
                    exit 1
                  fi
                fi
                if [ -x "${'$'}PREFIX/bin/mosh" ] || [ -x "${'$'}PREFIX/bin/mosh-client" ]; then
                  echo "OK: mosh client present"
                  "${'$'}PREFIX/bin/mosh" --version 2>/dev/null || "${'$'}PREFIX/bin/mosh-client" 2>&1 | head -2 || true
                else
                  echo "FAIL: mosh still missing after install" >&2
                  exit 1
                fi
                echo ""
                echo "=== Remote server (required) ==="
                echo "  Linux/Pi:  sudo apt install mosh   (or distro package)"
                echo "  WSL:       install mosh inside WSL; start mosh-server there"
                echo "  Windows OpenSSH alone: NO mosh-server — use: vw ssh <alias>"
                echo ""
                echo "=== Connect from Rune ==="
                echo "  vw mosh hub.example   # if hub is Linux/WSL with mosh-server"
                echo "  vw mosh pi            # Host alias from ~/.ssh/config"
                echo "  mosh user@host        # raw"
                echo ""
                echo "UDP must reach the server (LAN or Tailscale — usually fine)."
                echo "Keyless SSH first: bash ~/rune-ssh-setup.sh"
                """.trimIndent() + "\n",
            )
            runCatching { Os.chmod(setup.absolutePath, 0x1ED) }
        }

        val help = File(home, "rune-mosh-help.txt")
        // The help file is plain text, so unlike the setup script it gets no chmod.
        if (!help.isFile || !help.readText().contains("RUNE_MOSH_V1")) {
            help.writeText(
                """
                RUNE_MOSH_V1 — mobile shell (survives Wi-Fi/LTE handoff better than raw SSH)

                Phone:  vw mosh setup
                        OR  /system/bin/sh ~/rune-mosh-setup.sh
                (Do NOT use bare bash for setup)

                Remote: mosh-server (Linux / Pi / WSL) — NOT plain Windows cmd

                Connect:  vw mosh <alias>
                Fallback: vw ssh <alias>

                hub.example (Windows): vw ssh hub.example  (mosh only if mosh-server in WSL)

                """.trimIndent() + "\n",
            )
        }
    }

    /**
     * Ensure usr/bin/mosh-client, mosh-server and mosh-bin are something Rune can exec.
     * Real ELF → copied to libexec, linker64 wrap. Shell stub with an ELF already in libexec → rewrap.
     * Already wrapped → skip.
     */
    private fun ensureMoshClientWraps(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val libexec = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        val binDir = File(RunePaths.prefixDir(context), "bin")
        libexec.mkdirs()

        // `mosh` is usually a shell script — still rewrite Termux paths + shebang
        val mosh = File(binDir, "mosh")
        if (mosh.isFile) {
            val text = runCatching { mosh.readText() }.getOrNull().orEmpty()
            // Only scripts still naming com.termux or carrying a #!/data/ shebang are rewritten.
            if (text.contains("com.termux") || text.startsWith("#!/data/")) {
                // Example: a first line #!/data/data/com.termux/files/usr/bin/sh becomes
                // #!<prefix>/bin/sh. The regex then replaces that whole first line, newline
                // included, with #!/system/bin/sh. Without MULTILINE, ^ matches only the start of
                // the text.
                val fixed =
                    text
                        .replace("/data/data/com.termux/files/usr", prefix)
                        .replace("/data/data/com.termux/files/usr", prefix)
                        .replaceFirst(Regex("^#!.*\\n"), "#!/system/bin/sh\n")
                // A script with no shebang, matched only by com.termux, gets #!/system/bin/sh
                // prepended. A shebang with no following newline stays unchanged.
                mosh.writeText(if (fixed.startsWith("#!")) fixed else "#!/system/bin/sh\n$fixed")
                runCatching { Os.chmod(mosh.absolutePath, 0x1ED) }
            }
        }

        listOf("mosh-client", "mosh-server", "mosh-bin").forEach { name ->
            val bin = File(binDir, name)
            if (!bin.isFile) return@forEach
            val text = runCatching { bin.readText() }.getOrNull().orEmpty()
            // The marker means an earlier call already wrapped this name.
            if (text.contains("RUNE_MOSH_WRAP_V1")) return@forEach
            val elf = File(libexec, name)
            when {
                // A real ELF is copied to libexec/rune-bin and bin/<name> becomes a wrapper. The
                // wrapper is written only if both copy and chmod succeeded, so bin is not replaced
                // when the copy failed.
                isElfFile(bin) -> {
                    val copied = runCatching {
                        bin.copyTo(elf, overwrite = true)
                        Os.chmod(elf.absolutePath, 0x1ED)
                    }.isSuccess
                    if (copied) writeMoshWrap(prefix, home, bin, elf)
                }
                // An sh script lacking the wrapper marker whose ELF already sits in libexec is
                // rewritten to the current wrapper. Anything else is left alone.
                elf.isFile && text.startsWith("#!/system/bin/sh") -> writeMoshWrap(prefix, home, bin, elf)
                else -> {}
            }
        }
    }

    private fun isElfFile(file: File): Boolean =
        runCatching {
            file.inputStream().use { ins ->
                val b = ByteArray(4)
                // This return exits isElfFile itself, which works because use is inline. Fewer
                // than four bytes from the single read means not ELF.
                if (ins.read(b) < 4) return false
                // These bytes are the ELF magic: 0x7f followed by E, L, F.
                b[0] == 0x7f.toByte() && b[1] == 'E'.code.toByte() &&
                    b[2] == 'L'.code.toByte() && b[3] == 'F'.code.toByte()
            }
        }.getOrDefault(false)

    /**
     * The wrapper execs /system/bin/linker64, or /system/bin/linker when linker64 is not
     * executable, with the ELF path as its first argument. The kernel therefore executes the
     * system linker, which loads the app-data file, and $@ passes arguments through unchanged.
     */
    private fun writeMoshWrap(prefix: String, home: String, bin: File, elf: File) {
        // The LD_PRELOAD choice takes the linker-ld-preload library before the plain one at any
        // SDK level, unlike RunePaths.termuxExecPreload. Prefix, ELF path and home are fixed into
        // the script when it is written.
        bin.writeText(
            """
            #!/system/bin/sh
            # RUNE_BIN_LINKER64_WRAP_V4
            # RUNE_MOSH_WRAP_V1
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
            export HOME="$home"
            export PATH="$prefix/bin:${'$'}PATH"
            exec "${'$'}_linker" "${'$'}E" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(bin.absolutePath, 0x1ED) }
    }

    fun moshInstalled(context: Context): Boolean {
        val prefix = RunePaths.prefixDir(context)
        // Only existence is checked, not the execute bit or whether the file is an ELF or a
        // wrapper.
        return File(prefix, "bin/mosh").isFile || File(prefix, "bin/mosh-client").isFile
    }
}
