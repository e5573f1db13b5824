package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

object RuneBootstrapInstaller {
    private fun patchTermuxPaths(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        // Only the old side of each replacement pair is used, as a cheap pre-check before
        // patching.
        val legacyMarkers = RuneTermuxPaths.replacements(context).map { (old, _) -> old }
        // Only these subtrees are scanned. Other prefix files keep their legacy paths.
        listOf("bin", "etc", "libexec", "lib/pkgconfig", "lib/apt", "var", "share").forEach { rel ->
            File(prefixRoot, rel).takeIf { it.exists() }?.walkTopDown()?.forEach { file ->
                if (!file.isFile || shouldSkipPatch(file)) return@forEach
                // Unreadable files, such as ones with bad encoding or no permission, are skipped
                // rather than aborting the walk.
                val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
                if (!legacyMarkers.any { marker -> text.contains(marker) }) return@forEach
                val patched = RuneTermuxPaths.patchText(text, context)
                // Files are rewritten only when they change, so untouched files keep their
                // timestamps.
                if (patched != text) file.writeText(patched)
            }
        }
    }

    private val dpkgHelperBins =
        listOf("dpkg-split", "dpkg-deb", "dpkg-query", "dpkg-trigger")

    /** dpkg: unset LD_PRELOAD + re-apply Termux maintainer patches on half-configured packages. */
    private fun wrapDpkgNoPreload(context: Context, prefix: String, dpkgArgs: String) {
        // This becomes the CACHE fallback in the script when TERMUX_CACHE and
        // TERMUX_APP__CACHE_DIR are unset or empty.
        val cache = context.cacheDir.absolutePath
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val dpkg = File(binDir, "dpkg")
        val real = File(binDir, "dpkg.real")
        // A dpkg.real that already exists means an earlier run moved the real binary aside, so
        // only the wrapper is rewritten. A non-ELF dpkg is taken to be a wrapper already, and
        // nothing is done, so a script never ends up as dpkg.real.
        if (!real.isFile) {
            if (!dpkg.isFile || !fileIsElf(dpkg)) return
            dpkg.renameTo(real)
        }
        // If the first dpkg run fails, the wrapper runs it again with "--configure -a". It exits 0
        // when that retry succeeds, and otherwise with the first exit code. The maintainer hook
        // runs before and after, so postinst scripts left by unpacking get patched before they are
        // configured.
        val script =
            """
            #!/system/bin/sh
            # RUNE_APT_LINKER64_WRAP
            # RUNE_DPKG_NO_PRELOAD_V1
            # RUNE_DPKG_MAINT_HOOK_V1
            # RUNE_DPKG_CONFIGURE_RETRY_V1
            # RUNE_DPKG_CACHE_DEFAULT_V1 — never mkdir /apt when CACHE empty
            set -eu
            PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
            CACHE="${'$'}{TERMUX_CACHE:-${'$'}{TERMUX_APP__CACHE_DIR:-$cache}}"
            test -n "${'$'}PREFIX" || { echo "PREFIX unset" >&2; exit 1; }
            test -n "${'$'}CACHE" || CACHE="$cache"
            export PATH="${'$'}PREFIX/bin:${'$'}PATH"
            export TMPDIR="${'$'}PREFIX/tmp"
            export TMP="${'$'}PREFIX/tmp"
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            export SSL_CERT_FILE="${'$'}PREFIX/etc/tls/cert.pem"
            export SSL_CERT_DIR="${'$'}PREFIX/etc/tls/certs"
            export OPENSSL_CERT_FILE="${'$'}PREFIX/etc/tls/cert.pem"
            export CURL_CA_BUNDLE="${'$'}PREFIX/etc/tls/cert.pem"
            export APT_CONFIG="${'$'}PREFIX/etc/apt/apt.conf"
            export DEBIAN_FRONTEND=noninteractive
            unset LD_PRELOAD
            /system/bin/mkdir -p "${'$'}PREFIX/tmp" "${'$'}CACHE/apt/archives"
            _run_maint_hook() {
            	if [ -x "${'$'}PREFIX/libexec/rune-patch-dpkg-maint.sh" ]; then
            		"${'$'}PREFIX/libexec/rune-patch-dpkg-maint.sh" || true
            	fi
            }
            _run_maint_hook
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            set +e
            "${'$'}_linker" "$prefix/bin/dpkg.real" $dpkgArgs "$@"
            _rc=${'$'}?
            set -e
            # Unpack left raw postinst; re-patch + finish half-configured packages (Termux UX).
            _run_maint_hook
            if [ "${'$'}_rc" -ne 0 ]; then
            	set +e
            	"${'$'}_linker" "$prefix/bin/dpkg.real" $dpkgArgs --configure -a
            	_rc2=${'$'}?
            	set -e
            	if [ "${'$'}_rc2" -eq 0 ]; then
            		exit 0
            	fi
            fi
            exit "${'$'}_rc"
            """.trimIndent() +
                "\n"
        dpkg.writeText(script)
        // 493 is decimal for mode 0755. A failed chmod is ignored.
        runCatching { Os.chmod(dpkg.absolutePath, 493) }
    }

    /** Wraps the dpkg helper binaries so they run via linker64. */
    private fun ensureDpkgHelperLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        dpkgHelperBins.forEach { name -> wrapDpkgHelperNoPreload(context, prefix, name) }
    }

    private fun wrapDpkgHelperNoPreload(context: Context, prefix: String, name: String) {
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val libexec = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        val bin = File(binDir, name)
        val realFile = File(binDir, "$name.real")
        val libexecReal = File(libexec, name)
        if (!bin.isFile && !realFile.isFile && !libexecReal.isFile) return

        // A missing or unreadable wrapper reads as empty and falls through to a rebuild.
        val wrapper = runCatching { bin.readText() }.getOrNull().orEmpty()
        // Skipped only when the V2 marker is present and one real binary exists. A marked wrapper
        // with no binary behind it is rebuilt.
        if (wrapper.contains("RUNE_DPKG_HELPER_LINKER64_WRAP_V2") &&
            (realFile.isFile || libexecReal.isFile)
        ) {
            return
        }

        // The real binary is recovered in this order: rename an ELF bin, copy the libexec copy, or
        // extract bin/<name> from the bootstrap zip.
        if (!realFile.isFile) {
            when {
                bin.isFile && fileIsElf(bin) -> bin.renameTo(realFile)
                libexecReal.isFile && fileIsElf(libexecReal) -> {
                    libexecReal.copyTo(realFile, overwrite = true)
                    runCatching { Os.chmod(realFile.absolutePath, 493) }
                }
                else -> {
                    extractZipEntries(
                        context,
                        loadBootstrapBytes(context),
                        setOf("bin/$name"),
                    )
                    val extracted = File(binDir, name)
                    if (extracted.isFile && fileIsElf(extracted)) {
                        extracted.renameTo(realFile)
                    } else if (!libexecReal.isFile) {
                        return
                    }
                }
            }
        }
        // The libexec copy is refreshed whenever it is absent or not ELF, because the wrapper
        // prefers it over bin/<name>.real.
        if (realFile.isFile && (!libexecReal.isFile || !fileIsElf(libexecReal))) {
            libexec.mkdirs()
            runCatching {
                realFile.copyTo(libexecReal, overwrite = true)
                Os.chmod(libexecReal.absolutePath, 493)
            }
        }
        // Unlike the dpkg wrapper, this one uses exec and has no retry, so the helper's exit code
        // passes straight through.
        val script =
            """
            #!/system/bin/sh
            # RUNE_DPKG_HELPER_LINKER64_WRAP_V2
            # RUNE_DPKG_NO_PRELOAD_V1
            set -eu
            PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
            test -n "${'$'}PREFIX" || PREFIX="$prefix"
            export PATH="${'$'}PREFIX/bin:${'$'}PATH"
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            unset LD_PRELOAD
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            if [ -f "${'$'}PREFIX/libexec/rune-bin/$name" ]; then
              exec "${'$'}_linker" "${'$'}PREFIX/libexec/rune-bin/$name" "${'$'}@"
            fi
            exec "${'$'}_linker" "${'$'}PREFIX/bin/$name.real" "${'$'}@"
            """.trimIndent() + "\n"
        bin.writeText(script)
        runCatching { Os.chmod(bin.absolutePath, 493) }
    }

    private fun patchAptWrappers(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val cache = context.cacheDir.absolutePath
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val chrootRoot = "/data/data/com.eldafen.app"
        // The quotes become literal text in the wrapper, so the shell keeps each path as one word.
        val dpkgArgs =
            buildString {
                append("--admindir=\"$prefix/var/lib/dpkg\" ")
                append("--root=\"$chrootRoot\" ")
                append("--force-not-root ")
                append("--force-script-chrootless")
            }
        wrapDpkgNoPreload(context, prefix, dpkgArgs)

        // These options are joined with spaces and spliced into the wrapper unquoted. The shell
        // splits each pair into "-o" and its value.
        val aptArgs =
            listOf(
                "-o Dir::Etc=$prefix/etc/apt",
                "-o Dir::Etc::parts=$prefix/etc/apt/apt.conf.d",
                "-o Dir::Etc::sourceparts=$prefix/etc/apt/sources.list.d",
                "-o Dir::Etc::TrustedParts=$prefix/etc/apt/trusted.gpg.d",
                "-o Dir::State=$prefix/var/lib/apt",
                "-o Dir::Cache=$cache/apt",
                "-o Dir::Cache::archives=$cache/apt/archives",
                "-o Dir::Bin=$prefix/bin",
                "-o Dir::Bin::methods=$prefix/lib/apt/methods",
                "-o Dir::Bin::dpkg=$prefix/bin/dpkg",
                "-o Dir::Bin::ischroot=$prefix/bin/ischroot",
                "-o Apt::Key::gpgcommand=$prefix/bin/gpg",
                "-o Acquire::http::CaInfo=$prefix/etc/tls/cert.pem",
                "-o Acquire::https::CaInfo=$prefix/etc/tls/cert.pem",
            ).joinToString(" ")

        // Apt wrappers keep any LD_PRELOAD that is already set. Otherwise they use the first
        // termux-exec preload library found. The dpkg wrappers unset it instead.
        fun wrapBinary(
            binDir: File,
            cache: String,
            prefix: String,
            name: String,
            extraArgs: String,
        ) {
            val bin = File(binDir, name)
            val realFile = File(binDir, "$name.real")
            if (!realFile.isFile) {
                if (!bin.isFile || !fileIsElf(bin)) return
                bin.renameTo(realFile)
            }
            // Bundled Termux apt: Dir::Bin::dpkg → PREFIX/bin/dpkg (we install chrootless wrapper).
            // linker64 at runtime.
            val script =
                """
                #!/system/bin/sh
                # RUNE_APT_LINKER64_WRAP
                set -eu
                PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
                CACHE="${'$'}{TERMUX_CACHE:-${'$'}{TERMUX_APP__CACHE_DIR:-$cache}}"
                test -n "${'$'}PREFIX" || { echo "PREFIX unset" >&2; exit 1; }
                test -n "${'$'}CACHE" || CACHE="$cache"
                export PATH="${'$'}PREFIX/bin:${'$'}PATH"
                export TMPDIR="${'$'}PREFIX/tmp"
                export TMP="${'$'}PREFIX/tmp"
                export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
                export SSL_CERT_FILE="${'$'}PREFIX/etc/tls/cert.pem"
                export SSL_CERT_DIR="${'$'}PREFIX/etc/tls/certs"
                export OPENSSL_CERT_FILE="${'$'}PREFIX/etc/tls/cert.pem"
                export CURL_CA_BUNDLE="${'$'}PREFIX/etc/tls/cert.pem"
                export APT_CONFIG="${'$'}PREFIX/etc/apt/apt.conf"
                export DEBIAN_FRONTEND=noninteractive
                if [ -z "${'$'}{LD_PRELOAD-}" ]; then
                  if [ -f "${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so" ]; then
                    export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec-linker-ld-preload.so"
                  elif [ -f "${'$'}PREFIX/lib/libtermux-exec-ld-preload.so" ]; then
                    export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec-ld-preload.so"
                  elif [ -f "${'$'}PREFIX/lib/libtermux-exec.so" ]; then
                    export LD_PRELOAD="${'$'}PREFIX/lib/libtermux-exec.so"
                  fi
                fi
                /system/bin/mkdir -p "${'$'}PREFIX/tmp" "${'$'}CACHE/apt/archives"
                _linker="/system/bin/linker64"
                test -x "${'$'}_linker" || _linker="/system/bin/linker"
                exec "${'$'}_linker" "$prefix/bin/$name.real" $extraArgs "${'$'}@"
                """.trimIndent() +
                    "\n"
            bin.writeText(script)
            runCatching { Os.chmod(bin.absolutePath, 493) }
        }

        listOf("apt", "apt-get", "apt-cache").forEach { name ->
            wrapBinary(binDir, cache, prefix, name, aptArgs)
        }
    }
}
