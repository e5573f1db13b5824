/*
 * Sets up SSH file-transfer support in the app's home and prefix directories. It writes a setup
 * shell script and a help text into home. If the installed rsync is a raw ELF binary, it moves
 * that binary aside and puts a shell wrapper in its place that launches it through the system
 * linker. ensureRemoteFilesPipeline runs the home-file step before the rsync step. Each step looks
 * for a marker string in the existing file and rewrites the file only when that marker is missing.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import kotlin.io.copyTo
import kotlin.io.readText
import kotlin.io.writeText
import kotlin.text.trimIndent

/**
 * RUNE_REMOTE_FILES_V1 — phone ↔ lab files (install/repair scripts; SSH uses the existing forge_phone key).
 */
object RuneRemoteFilesInstaller {

    fun ensureRemoteFilesPipeline(context: Context) {
        ensureHomeScripts(context)
        ensureRsyncWrapIfElf(context)
    }

    private fun ensureHomeScripts(context: Context) {
        val home = RunePaths.homeDir(context)
        val prefix = RunePaths.prefixPath(context)
        home.mkdirs()
        val setup = java.io.File(home, "rune-files-setup.sh")
        // The file is rewritten when it is missing or lacks the marker, so deleting the marker
        // line forces a rewrite on the next call. ${'$'} emits a literal dollar sign, so the shell
        // expands PREFIX and PATH, while $prefix and the home path are filled in by Kotlin when
        // the script is written.
        if (!setup.isFile || !setup.readText().contains("RUNE_REMOTE_FILES_SETUP_V1")) {
            setup.writeText(
                """
                #!/system/bin/sh
                # RUNE_REMOTE_FILES_SETUP_V1
                set -eu
                PREFIX="$prefix"
                HOME="${home.absolutePath}"
                export HOME PREFIX PATH="${'$'}PREFIX/bin:${'$'}PATH"
                echo "=== Rune remote files setup (RUNE_REMOTE_FILES_V1) ==="
                echo ""
                if [ -x "${'$'}PREFIX/bin/scp" ]; then
                  echo "OK: scp present"
                else
                  echo "WARN: scp missing — reopen Rune / ensure OpenSSH installed"
                fi
                if [ -x "${'$'}PREFIX/bin/sftp" ]; then
                  echo "OK: sftp present"
                else
                  echo "WARN: sftp missing"
                fi
                if [ -x "${'$'}PREFIX/bin/rsync" ]; then
                  echo "OK: rsync present"
                  "${'$'}PREFIX/bin/rsync" --version 2>/dev/null | head -1 || true
                else
                  echo "Installing rsync (best-effort)..."
                  if command -v pkg >/dev/null 2>&1; then
                    pkg install -y rsync || true
                  fi
                  if [ -x "${'$'}PREFIX/bin/rsync" ]; then
                    echo "OK: rsync installed"
                  else
                    echo "NOTE: rsync not installed — vw put/get use scp (fine for Windows hub)"
                  fi
                fi
                echo ""
                echo "=== Usage (from rune${'$'}) ==="
                echo "  vw files help"
                echo "  vw put  ./local.txt  atlasrune:Desktop/"
                echo "  vw get  atlasrune:Desktop/file.txt  ."
                echo "  vw sync push  ./notes/  atlasrune:Documents/vw-notes/"
                echo "  vw sync pull  atlasrune:Documents/vw-notes/  ./notes/"
                echo "  vw sftp atlasrune"
                echo ""
                echo "Windows OpenSSH: scp/sftp OK. rsync needs rsync on PC (WSL/cwRsync)."
                echo "Keys: bash is bad for setup — use existing forge_phone key from Phase 1."
                """.trimIndent() + "\n",
            )
            // 0b111_101_101 is octal 755: the owner can read, write and execute, and everyone else
            // can read and execute. A chmod failure is swallowed, so the script can end up not
            // executable.
            runCatching { android.system.Os.chmod(setup.absolutePath, 0b111_101_101) }
        }
        val help = java.io.File(home, "rune-files-help.txt")
        // The help file is checked against the RUNE_REMOTE_FILES_V1 tag that its own first line
        // carries. It gets no chmod because it is plain text.
        if (!help.isFile || !help.readText().contains("RUNE_REMOTE_FILES_V1")) {
            help.writeText(
                """
                RUNE_REMOTE_FILES_V1 — phone <-> lab files over SSH

                vw put  LOCAL   ALIAS:REMOTE   # phone -> remote
                vw get  ALIAS:REMOTE  LOCAL    # remote -> phone
                vw sync push  LOCALDIR  ALIAS:REMOTEDIR
                vw sync pull  ALIAS:REMOTEDIR  LOCALDIR
                vw sftp ALIAS                  # interactive
                vw files setup                 # install rsync if possible

                Aliases: atlasrune atlas hub pc (mesh) or Host from ~/.ssh/config
                Windows hub: prefer put/get (scp). rsync optional on PC.
                """.trimIndent() + "\n",
            )
        }
    }

    private fun ensureRsyncWrapIfElf(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val bin = java.io.File(RunePaths.prefixDir(context), "bin/rsync")
        val elf = java.io.File(RunePaths.prefixDir(context), "libexec/rune-bin/rsync")
        if (!bin.isFile) return
        // The marker is searched for in the whole file decoded as text, binary or not. A read
        // failure becomes an empty string, which is treated as "not wrapped".
        val head = runCatching { bin.readText() }.getOrNull().orEmpty()
        if (head.contains("RUNE_RSYNC_WRAP_V1")) return
        // The code continues only if bin is a binary that can be moved, or if bin is not ELF but a
        // copy already sits in libexec. In that second case, the wrapper is written over bin.
        if (!isElf(bin) && !elf.isFile) return
        // An ELF binary is copied into libexec and made executable. Any failure is swallowed, and
        // the check at 111 then stops the wrapper from pointing at a missing file.
        if (isElf(bin)) {
            java.io.File(elf.parent!!).mkdirs()
            runCatching {
                bin.copyTo(elf, overwrite = true)
                android.system.Os.chmod(elf.absolutePath, 0b111_101_101)
            }
        }
        if (!elf.isFile) return
        // d holds a literal dollar sign, so template text such as "${d}E" becomes "$E" for the
        // shell to expand at run time.
        val d = "\$"
        // The wrapper runs the moved binary through linker64, or through linker if linker64 is not
        // executable. It sets the library path, an optional preload library, HOME and PATH, and
        // passes along every argument.
        bin.writeText(
            """
            #!/system/bin/sh
            # RUNE_RSYNC_WRAP_V1
            P="$prefix"
            E="${elf.absolutePath}"
            _linker="/system/bin/linker64"
            test -x "${d}_linker" || _linker="/system/bin/linker"
            export LD_LIBRARY_PATH="$prefix/lib"
            if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
            fi
            export HOME="$home"
            export PATH="$prefix/bin:${d}PATH"
            exec "${d}_linker" "${d}E" "${d}@"
            """.trimIndent() + "\n",
        )
        runCatching { android.system.Os.chmod(bin.absolutePath, 0b111_101_101) }
    }

    /**
     * Reads the first four bytes and compares them with the ELF magic 0x7f 'E' 'L' 'F'. A file
     * shorter than four bytes, or any read error, gives false.
     */
    private fun isElf(file: java.io.File): Boolean =
        runCatching {
            file.inputStream().use { ins ->
                val b = ByteArray(4)
                ins.read(b) == 4 &&
                    b[0] == 0x7f.toByte() &&
                    b[1] == 'E'.code.toByte() &&
                    b[2] == 'L'.code.toByte() &&
                    b[3] == 'F'.code.toByte()
            }
        }.getOrDefault(false)
}
