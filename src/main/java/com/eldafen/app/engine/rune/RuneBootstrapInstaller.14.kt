package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {
    private val skipPatchExtensions = setOf(
        "so", "a", "o", "gz", "bz2", "xz", "zst", "deb", "gpg", "png", "jpg", "jpeg",
        "wasm", "dat", "db", "sqlite", "lock", "bin"
    )

    /**
     * Keeps the ischroot ELF under libexec/rune-bin and wraps bin/ischroot through the system
     * linker; without an ELF, bin/ischroot becomes a stub that exits with 1.
     */
    private fun ensureIschrootWrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val bin = File(prefixDir, "bin/ischroot")
        val libexec = File(prefixDir, "libexec/rune-bin/ischroot")
        if (!libexec.isFile || !fileIsElf(libexec)) {
            // Extraction puts a fresh ischroot at bin/ischroot; if it is an ELF it is copied
            // aside, because bin/ischroot is replaced by a wrapper below.
            extractZipEntries(context, loadBootstrapBytes(context), setOf("bin/ischroot"))
            val fresh = File(prefixDir, "bin/ischroot")
            if (fresh.isFile && fileIsElf(fresh)) {
                fresh.copyTo(libexec, overwrite = true)
                // 0b111_101_101 is 0755 (rwxr-xr-x); chmod failures are ignored here and in the
                // other writers.
                runCatching { Os.chmod(libexec.absolutePath, 0b111_101_101) }
            }
        }
        val content = runCatching { bin.readText() }.getOrDefault("")
        // The wrapper is kept only if it has both markers and, when the libexec ELF exists, names
        // that ELF's path; a missing or unreadable bin/ischroot reads as "" and is rewritten.
        val needsFix = !(bin.isFile &&
            content.contains("RUNE_BIN_LINKER64_WRAP") &&
            content.contains("LD_PRELOAD") &&
            (!libexec.isFile || content.contains(libexec.absolutePath)))
        if (!needsFix) return
        if (libexec.isFile) {
            writeLinker64BinWrap(prefix, bin, libexec)
        } else {
            // Without an ELF, ischroot always exits 1.
            bin.writeText("#!/system/bin/sh\n# RUNE_ISCHROOT_STUB\nexit 1\n")
            runCatching { Os.chmod(bin.absolutePath, 0b111_101_101) }
        }
    }

    /** apt methods are ELFs; Android PTY shebangs cannot exec them directly → use system linker64. */
    private fun ensureAptMethodLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val methodsDir = File(RunePaths.prefixDir(context), "lib/apt/methods")
        val binDir = File(RunePaths.prefixDir(context), "libexec/rune-apt")
        if (!methodsDir.isDirectory) return
        binDir.mkdirs()
        listOf("http", "copy", "file", "store", "ssh").forEach { name ->
            wrapOneAptMethod(prefix, methodsDir, binDir, name)
        }
        // Aliases come after wrapping, because linkAptMethodAlias only links to a method that is
        // already a wrapper.
        linkAptMethodAlias(methodsDir, "https", "http")
        linkAptMethodAlias(methodsDir, "rsh", "ssh")
    }

    /**
     * Replace methods/gpgv with an apt-method proto v1.2 implementation using CLI gpgv.
     */
    private fun ensureGpgvAptMethod(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val methodsDir = File(RunePaths.prefixDir(context), "lib/apt/methods")
        methodsDir.mkdirs()
        val gpgv = File(methodsDir, "gpgv")
        val content = runCatching { gpgv.readText() }.getOrDefault("")
        // The marker makes this idempotent; a script that already has it is never rewritten.
        if (content.contains("RUNE_GPGV_METHOD_V2")) return

        // The original gpgv ELF is kept once under libexec/rune-apt; overwrite = false keeps the
        // first copy if this runs again.
        if (gpgv.isFile && fileIsElf(gpgv)) {
            val binDir = File(RunePaths.prefixDir(context), "libexec/rune-apt")
            binDir.mkdirs()
            val real = File(binDir, "gpgv")
            if (!real.isFile) {
                runCatching { gpgv.copyTo(real, overwrite = false) }
            }
        }

        // Kotlin fills in $prefix when writing; each ${'$'} becomes a literal $ for the shell. In
        // the script a BADSIG status overrides any good match, and 601 messages are read to their
        // blank line and dropped.
        gpgv.writeText(
            """
            #!/system/bin/sh
            # RUNE_GPGV_METHOD_V2 — verify InRelease via bin/gpgv + trusted.gpg.d (apt method protocol)
            set +e
            P="${'$'}{PREFIX:-$prefix}"
            GPGV="${'$'}P/bin/gpgv"
            TDIR="${'$'}P/etc/apt/trusted.gpg.d"
            KEYARGS=""
            for k in ${'$'}(ls "${'$'}TDIR" 2>/dev/null | grep '\.gpg$'); do
              [ -f "${'$'}TDIR/${'$'}k" ] || continue
              KEYARGS="${'$'}KEYARGS --keyring ${'$'}TDIR/${'$'}k"
            done
            PRIMARY="${'$'}TDIR/termux-autobuilds.gpg"
            if [ ! -f "${'$'}PRIMARY" ]; then
              _first=${'$'}(ls "${'$'}TDIR" 2>/dev/null | grep '\.gpg${'$'}' | head -1)
              [ -n "${'$'}_first" ] && PRIMARY="${'$'}TDIR/${'$'}_first"
            fi

            printf '100 Capabilities\nSend-URI-Encoded: true\nSend-Config: true\nVersion: 1.2\nSingle-Instance: true\n\n'

            handle_600() {
              uri=""
              filename=""
              while IFS= read -r h; do
                [ -z "${'$'}h" ] && break
                case "${'$'}h" in
                  URI:*) uri=${'$'}{h#URI:}; uri=${'$'}{uri# } ;;
                  Filename:*) filename=${'$'}{h#Filename:}; filename=${'$'}{filename# } ;;
                esac
              done
              if [ -z "${'$'}filename" ] || [ ! -f "${'$'}filename" ]; then
                printf '400 URI Failure\nURI: %s\nMessage: missing file\n\n' "${'$'}uri"
                return
              fi
              st="${'$'}P/tmp/gpgv-status"
              out="${'$'}P/tmp/gpgv-out"
              mkdir -p "${'$'}P/tmp"
              # shellcheck disable=SC2086
              "${'$'}GPGV" --status-fd 3 ${'$'}KEYARGS "${'$'}filename" 3>"${'$'}st" >"${'$'}out" 2>&1
              rc=${'$'}?
              good=0
              if grep -q 'GOODSIG' "${'$'}st" 2>/dev/null; then good=1; fi
              if grep -q 'Good signature' "${'$'}out" 2>/dev/null; then good=1; fi
              if grep -q 'BADSIG' "${'$'}st" 2>/dev/null; then good=0; fi
              if [ "${'$'}good" != 1 ]; then
                printf '400 URI Failure\nURI: %s\nMessage: signature verification failed (gpgv exit %s)\n\n' "${'$'}uri" "${'$'}rc"
                rm -f "${'$'}st" "${'$'}out"
                return
              fi
              signed_by=${'$'}{PRIMARY:-${'$'}TDIR}
              # Return Signed-By for a verified index so modern apt accepts it (CLI gpgv is GOODSIG)
              printf '201 URI Done\nURI: %s\nFilename: %s\nSigned-By: %s\n\n' "${'$'}uri" "${'$'}filename" "${'$'}signed_by"
              rm -f "${'$'}st" "${'$'}out"
            }

            while IFS= read -r line; do
              case "${'$'}line" in
                600*) handle_600 ;;
                601*)
                  while IFS= read -r h; do [ -z "${'$'}h" ] && break; done
                  ;;
              esac
            done
            """.trimIndent() + "\n"
        )
        runCatching { Os.chmod(gpgv.absolutePath, 0b111_101_101) }
    }

    private fun wrapOneAptMethod(prefix: String, methodsDir: File, binDir: File, name: String) {
        val path = File(methodsDir, name)
        if (!path.exists()) return
        // Aliases such as https are symlinks; writeText on one would overwrite the canonical
        // method it points to.
        if (Files.isSymbolicLink(path.toPath())) return
        val content = runCatching { path.readText() }.getOrDefault("")
        // The gpgv method script is never wrapped.
        if (content.contains("RUNE_GPGV_METHOD_V2")) return
        if (content.startsWith("#!/system/bin/sh") && content.contains("RUNE_APT_METHOD_LINKER64_WRAP_V2")) return
        val real = File(binDir, name)
        // If the real ELF is already in binDir, only the wrapper is rewritten; otherwise only an
        // ELF is moved there, and anything else is left alone.
        if (!real.isFile) {
            if (!fileIsElf(path)) return
            path.renameTo(real)
        }
        path.writeText(
            """
            #!/system/bin/sh
            # RUNE_APT_METHOD_LINKER64_WRAP_V2
            P="$prefix"
            E="${real.absolutePath}"
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            export LD_LIBRARY_PATH="$prefix/lib"
            exec "${'$'}_linker" "${'$'}E" "${'$'}@"
            """.trimIndent() + "\n"
        )
        runCatching { Os.chmod(path.absolutePath, 0b111_101_101) }
    }

    private fun linkAptMethodAlias(methodsDir: File, alias: String, canonical: String) {
        val target = File(methodsDir, canonical)
        val link = File(methodsDir, alias)
        if (!target.isFile) return
        val content = runCatching { target.readText() }.getOrDefault("")
        if (!content.startsWith("#!/system/bin/sh") || !content.contains("RUNE_APT_METHOD_LINKER64_WRAP_V2")) return
        runCatching {
            // Os.symlink fails if the link path exists, so the old entry is removed first; the
            // relative target resolves inside methodsDir.
            if (link.exists()) link.delete()
            Os.symlink(canonical, link.absolutePath)
        }
    }

    private fun shouldSkipPatch(file: File): Boolean {
        val name = file.name
        if (name == "login") return true
        // Versioned libraries have no "so" extension, e.g. "libfoo.so.1" has extension "1", so the
        // name is matched directly.
        if (name.contains(".so") || name.endsWith(".a")) return true
        val ext = file.extension.lowercase()
        // Compared lowercased, so "PNG" is skipped as well.
        if (ext in skipPatchExtensions) return true
        // Extensionless ELFs in bin are skipped without reading further.
        if (file.parentFile?.name == "bin" && ext.isEmpty() && fileIsElf(file)) return true
        return fileContainsBinary(file)
    }

    private fun fileContainsBinary(file: File): Boolean {
        // Only the first 4096 bytes are checked for a NUL; an unreadable file counts as binary and
        // is skipped.
        val head = runCatching { file.readBytes().take(4096) }.getOrElse { return true }
        return head.any { it == 0.toByte() }
    }

    /** True when termux-exec LD_PRELOAD inner block lacks `fi` before termux-login.sh (broken bootstrap). */
    private fun loginLdPreloadBlockBroken(text: String): Boolean {
        val marker = "libtermux-exec.so\" ]; then"
        val start = text.indexOf(marker)
        // No marker or no termux-login.sh means the block is not judged broken. Otherwise, true
        // when the text from the marker up to "termux-login.sh" has no "\nfi\n" line.
        if (start < 0) return false
        val tail = text.substring(start)
        val loginIdx = tail.indexOf("termux-login.sh")
        if (loginIdx < 0) return false
        return !tail.substring(0, loginIdx).contains("\nfi\n")
    }

    /**
     * Writes the login script: picks the shell, sets LD_PRELOAD and LD_LIBRARY_PATH, shows the MOTD
     * and execs the shell through the system linker.
     */
    private fun writeKnownGoodLogin(context: Context) {
        val pre = RunePaths.prefixPath(context)
        val login = RunePaths.loginPath(context)
        login.parentFile?.mkdirs()
        // $pre is fixed when the script is written; ${'$'} parts are expanded by the shell at
        // login.
        login.writeText(
            """
            #!/system/bin/sh

            if [ -G ~/.termux/shell ]; then
            	export SHELL="${'$'}(realpath ~/.termux/shell)"
            else
            	for file in $pre/bin/bash $pre/bin/sh /system/bin/sh; do
            		if [ -x ${'$'}file ]; then
            			export SHELL=${'$'}file
            			break
            		fi
            	done
            fi
            if [ -f "$pre/lib/libtermux-exec-linker-ld-preload.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$pre/lib/libtermux-exec-ld-preload.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec-ld-preload.so"
            elif [ -f "$pre/lib/libtermux-exec.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec.so"
            fi
            export LD_LIBRARY_PATH="$pre/lib"

            if tty >/dev/null 2>&1 && [ ${'$'}# = 0 ] && [ ! -f ~/.hushlogin ] && [ -z "${'$'}TERMUX_HUSHLOGIN" ]; then
            	if [ -f ~/.termux/motd.sh ]; then
            		[ ! -x ~/.termux/motd.sh ] && chmod u+x ~/.termux/motd.sh
            		~/.termux/motd.sh
            	elif [ -f $pre/etc/motd ]; then
            		cat $pre/etc/motd
            	fi
            else
            	unset TERMUX_HUSHLOGIN
            fi

            if tty >/dev/null 2>&1 && [ ${'$'}# = 0 ] && [ -f $pre/etc/motd-playstore ] && [ -z "${'$'}TERMUX_VERSION" ] && [ "${'$'}PATH" = "$pre/bin:$pre/bin/applets" ]; then
            	printf '\033[0;31m'; cat $pre/etc/motd-playstore; printf '\033[0m'
            fi

            if [ -f $pre/etc/termux-login.sh ]; then
            	. $pre/etc/termux-login.sh
            fi

            # RUNE_TERMINAL_LOGIN
            if [ -f "${'$'}PREFIX/etc/profile" ]; then
            	. "${'$'}PREFIX/etc/profile"
            fi

            # RUNE_LINKER64_EXEC — PTY on Android 14+ must exec prefix ELFs via system linker.
            export LD_LIBRARY_PATH="$pre/lib"
            if [ -f "$pre/lib/libtermux-exec-linker-ld-preload.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$pre/lib/libtermux-exec-ld-preload.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec-ld-preload.so"
            elif [ -f "$pre/lib/libtermux-exec.so" ]; then
            	export LD_PRELOAD="$pre/lib/libtermux-exec.so"
            fi
            _rune_linker="/system/bin/linker64"
            [ -x "${'$'}_rune_linker" ] || _rune_linker="/system/bin/linker"
            export PS1='\[\e[1;92m\]rune\${'$'}\[\e[0m\] '
            # RUNE_PS1_NEON
            # RUNE_PS1_RUNE_DOLLAR
            # RUNE_PS1_LOGIN
            if [ -n "${'$'}TERM" ]; then
            	exec "${'$'}_rune_linker" "${'$'}SHELL" --noprofile --norc --rcfile "${'$'}HOME/.bashrc" -i
            else
            	exec "${'$'}_rune_linker" "${'$'}SHELL"
            fi
            """.trimIndent() + "\n"
        )
        runCatching { Os.chmod(login.absolutePath, 0b111_101_101) }
    }
}
