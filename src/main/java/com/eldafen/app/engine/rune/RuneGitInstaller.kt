/*
 * Prepares a git install under the app prefix to run on Android. It writes system and user config
 * files and creates the template directories. It moves ELF binaries out of libexec/git-core into
 * libexec/rune-git and leaves shell scripts in their place that start the ELF through the system
 * linker, with library, preload, config and CA bundle variables set. ensureGitPipeline runs the
 * steps in a fixed order. Marker strings inside each written file let a repeated run see finished
 * work and leave it alone.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import android.system.OsConstants
import java.io.File
import java.nio.file.Files

object RuneGitInstaller {

    /**
     * Wrapped in their own pass before the general git-core sweep, which skips these names.
     */
    private val remoteHelpers = listOf("git-remote-https", "git-remote-http", "git-remote-ftp", "git-remote-ftps")

    /**
     * Does nothing unless git-core exists. The final step re-marks the wrap scripts written by the
     * earlier steps as executable.
     */
    fun ensureGitPipeline(context: Context) {
        val gitCore = File(RunePaths.prefixDir(context), "libexec/git-core")
        if (!gitCore.isDirectory) return
        ensureGitConfigFiles(context)
        ensureGitTemplates(context)
        ensureGitRemoteHelperWraps(context)
        ensureGitCoreElfWraps(context)
        ensureGitMainBinWrap(context)
        ensureGitHelperExecutables(context)
    }

    private fun ensureGitConfigFiles(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context)
        val system = File(RunePaths.prefixDir(context), "etc/gitconfig")
        val cacert = "$prefix/etc/tls/cert.pem"
        // Sets the template directory created by ensureGitTemplates and the same cert.pem path the
        // wrap scripts export.
        val body = """
            # RUNE_GIT_SYSTEM_CONFIG_V1
            [init]
            	templatedir = $prefix/share/git-core/templates
            [credential]
            	helper = cache
            [http]
            	sslCAInfo = $cacert
            """.trimIndent() + "\n"
        // The system config is rewritten whole when it lacks either the version marker or
        // sslCAInfo. Any other local edit survives only while both are present.
        val needsSystem = !system.isFile ||
            !system.readText().contains("RUNE_GIT_SYSTEM_CONFIG_V1") ||
            !system.readText().contains("sslCAInfo")
        if (needsSystem) {
            system.parentFile?.mkdirs()
            system.writeText(body)
            // 420 is octal 0644.
            runCatching { Os.chmod(system.absolutePath, 420) }
        }

        val user = File(home, ".gitconfig")
        // The user config is only created, never overwritten, so names the user fills in are kept.
        if (!user.isFile) {
            user.writeText("# RUNE_GIT_USER_CONFIG_V1\n[user]\n\t# name = \n\t# email = \n")
        }
    }

    private fun ensureGitTemplates(context: Context) {
        val templates = File(RunePaths.prefixDir(context), "share/git-core/templates")
        templates.mkdirs()
        File(templates, "hooks").mkdirs()
    }

    private fun ensureGitRemoteHelperWraps(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val gitCore = File(RunePaths.prefixDir(context), "libexec/git-core")
        val runeGit = File(RunePaths.prefixDir(context), "libexec/rune-git")
        if (!gitCore.isDirectory) return
        runeGit.mkdirs()
        (listOf("git-remote-https") + remoteHelpers.filter { it != "git-remote-https" }).forEach { name ->
            wrapGitCoreElf(prefix, gitCore, runeGit, name)
        }
    }

    private fun ensureGitCoreElfWraps(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val gitCore = File(RunePaths.prefixDir(context), "libexec/git-core")
        val runeGit = File(RunePaths.prefixDir(context), "libexec/rune-git")
        if (!gitCore.isDirectory) return
        runeGit.mkdirs()
        // Only regular ELF files outside the remote helper list are wrapped. A script already left
        // here is not an ELF and is skipped.
        gitCore.listFiles()?.forEach { elf ->
            if (!elf.isFile) return@forEach
            if (elf.name in remoteHelpers) return@forEach
            if (!RuneBootstrapInstaller.fileIsElfPublic(elf)) return@forEach
            val marker = runCatching { elf.readText() }.getOrDefault("")
            if (marker.startsWith("#!/system/bin/sh") &&
                marker.contains("RUNE_GIT_CORE_WRAP") &&
                marker.contains("GIT_SSL_CAINFO")
            ) {
                return@forEach
            }
            wrapGitCoreElf(prefix, gitCore, runeGit, elf.name)
        }
    }

    // Moves the real ELF into rune-git and leaves a linker launch script in its git-core place.
    private fun wrapGitCoreElf(prefix: String, gitCore: File, runeGit: File, elfName: String) {
        val wrap = File(gitCore, elfName)
        // A symlink's ELF target is copied into rune-git and the link is removed, so a plain
        // script can later be written at that path.
        if (Files.isSymbolicLink(wrap.toPath())) {
            val target = wrap.canonicalFile
            if (target.isFile && RuneBootstrapInstaller.fileIsElfPublic(target)) {
                target.copyTo(File(runeGit, elfName), overwrite = true)
            }
            wrap.delete()
        }
        val elf = File(runeGit, elfName)
        // With no ELF source found, the wrap is left unchanged.
        val source = resolveGitHelperElf(gitCore, runeGit, elfName) ?: return
        // A real ELF taken from git-core is always copied. Otherwise size is the only sameness
        // test, so a different binary of equal length is not recopied. 493 is octal 0755.
        if (!elf.isFile || elf.length() != source.length() || source.parentFile == gitCore) {
            source.copyTo(elf, overwrite = true)
            runCatching { Os.chmod(elf.absolutePath, 493) }
        }
        // The marker is read only from a non-ELF file. An ELF here always forces a rewrite.
        val wrapMarker = if (wrap.isFile && !RuneBootstrapInstaller.fileIsElfPublic(wrap)) {
            runCatching { wrap.readText() }.getOrDefault("")
        } else {
            ""
        }
        // The script is kept only if it carries both markers and names this exact rune-git path. A
        // wrap that points at another ELF is rewritten.
        val needsWrap = !wrap.isFile ||
            RuneBootstrapInstaller.fileIsElfPublic(wrap) ||
            !wrapMarker.contains("RUNE_GIT_CORE_WRAP") ||
            !wrapMarker.contains("GIT_SSL_CAINFO") ||
            !wrapMarker.contains(elf.absolutePath)
        if (!needsWrap) {
            chmodExecutable(wrap)
            return
        }
        writeGitHelperWrap(prefix, wrap, elf)
    }

    private fun resolveGitHelperElf(gitCore: File, runeGit: File, elfName: String): File? {
        // The linked set keeps order and drops repeats. For elfName "git-remote-http" it holds
        // git-remote-http, then git-remote-https.
        val candidateNames = linkedSetOf(elfName, "git-remote-https", "git-remote-http")
        val own = File(gitCore, elfName)
        if (own.isFile && !Files.isSymbolicLink(own.toPath()) && RuneBootstrapInstaller.fileIsElfPublic(own)) {
            return own
        }
        for (name in candidateNames) {
            val candidate = File(runeGit, name)
            if (candidate.isFile && RuneBootstrapInstaller.fileIsElfPublic(candidate)) {
                return candidate
            }
        }
        // Apart from a real ELF of the same name in git-core, copies already in rune-git win.
        // Symlinks in git-core are never used as a source.
        for (name in candidateNames) {
            val candidate = File(gitCore, name)
            if (!candidate.isFile || Files.isSymbolicLink(candidate.toPath())) continue
            if (RuneBootstrapInstaller.fileIsElfPublic(candidate)) {
                return candidate
            }
        }
        return null
    }

    /**
     * Patches bin/git only when it is already a shell launcher. Such a launcher is read in full,
     * and one that already has the main marker and GIT_SSL_CAINFO is skipped.
     */
    private fun ensureGitMainBinWrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val git = File(RunePaths.prefixDir(context), "bin/git")
        if (!git.isFile) return
        val body = runCatching { git.readText() }.getOrElse { return }
        if (!body.startsWith("#!/system/bin/sh")) return
        if (body.contains("RUNE_GIT_MAIN_WRAP_V1") && body.contains("GIT_SSL_CAINFO")) return

        val cacert = "$prefix/etc/tls/cert.pem"
        val extraExports = """
            export GIT_CONFIG_SYSTEM="$prefix/etc/gitconfig"
            export GIT_CONFIG_GLOBAL="$home/.gitconfig"
            export GIT_EXEC_PATH="$prefix/libexec/git-core"
            export SSL_CERT_FILE="$cacert"
            export GIT_SSL_CAINFO="$cacert"
            export CURL_CA_BUNDLE="$cacert"
        """.trimIndent()
        // The exports go after the exact quoted LD_LIBRARY_PATH line, or else after the linker
        // wrap marker. If neither literal text is present, replace returns the body unchanged and
        // nothing is written.
        val patched = when {
            body.contains("export LD_LIBRARY_PATH=") -> body.replace(
                "export LD_LIBRARY_PATH=\"$prefix/lib\"",
                "export LD_LIBRARY_PATH=\"$prefix/lib\"\n$extraExports\n# RUNE_GIT_MAIN_WRAP_V1",
            )
            else -> body.replace(
                "# RUNE_BIN_LINKER64_WRAP_V4",
                "# RUNE_BIN_LINKER64_WRAP_V4\n# RUNE_GIT_MAIN_WRAP_V1\n$extraExports",
            )
        }
        if (patched != body) {
            git.writeText(patched)
            runCatching { Os.chmod(git.absolutePath, 493) }
        }
    }

    private fun writeGitHelperWrap(prefix: String, wrap: File, elf: File) {
        wrap.parentFile?.mkdirs()
        // The markers written here are the ones the other methods look for: RUNE_GIT_CORE_WRAP and
        // GIT_SSL_CAINFO in the checks, and the ELF path for the wrap-path test.
        wrap.writeText(
            """
            #!/system/bin/sh
            # RUNE_BIN_LINKER64_WRAP_V4
            # RUNE_GIT_CORE_WRAP
            # RUNE_GIT_CLONE_V1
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
            export GIT_CONFIG_SYSTEM="$prefix/etc/gitconfig"
            export SSL_CERT_FILE="$prefix/etc/tls/cert.pem"
            export GIT_SSL_CAINFO="$prefix/etc/tls/cert.pem"
            export CURL_CA_BUNDLE="$prefix/etc/tls/cert.pem"
            exec "${'$'}_linker" "${'$'}E" "$@"
            """.trimIndent() + "\n",
        )
        chmodExecutable(wrap)
    }

    fun ensureGitHelperExecutables(context: Context) {
        val gitCore = File(RunePaths.prefixDir(context), "libexec/git-core")
        if (!gitCore.isDirectory) return
        // Symlinks and any file not starting with the shell line plus wrap marker are left
        // untouched, including ELFs that were never wrapped.
        gitCore.listFiles()?.forEach { entry ->
            if (!entry.isFile || Files.isSymbolicLink(entry.toPath())) return@forEach
            val body = runCatching { entry.readText() }.getOrDefault("")
            if (!body.startsWith("#!/system/bin/sh") || !body.contains("RUNE_GIT_CORE_WRAP")) return@forEach
            chmodExecutable(entry)
        }
    }

    /**
     * Returns false when the helper is missing. Otherwise it tests read and execute access for
     * this process.
     */
    fun gitRemoteHttpsExecutable(context: Context): Boolean {
        val helper = File(RunePaths.prefixDir(context), "libexec/git-core/git-remote-https")
        if (!helper.isFile) return false
        return isExecutable(helper)
    }

    private fun isExecutable(file: File): Boolean = runCatching {
        // A failing access call, such as one throwing on a denied path, counts as false.
        Os.access(file.absolutePath, OsConstants.R_OK or OsConstants.X_OK)
    }.getOrDefault(false)

    private fun chmodExecutable(file: File) {
        // 493 is octal 0755. The failure is swallowed, and the File setters below then grant read
        // and execute to all and write to the owner only.
        runCatching { Os.chmod(file.absolutePath, 493) }
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(true, false)
    }
}
