package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {

    private fun patchLegacySymlinks(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        val oldMarkers = RuneTermuxPaths.replacements(context).map { it.first }
        prefixRoot.walkTopDown().forEach { file ->
            val path = file.toPath()
            // Only links whose target contains one of the old path fragments are rewritten; all
            // other entries are left untouched.
            if (!Files.isSymbolicLink(path)) return@forEach
            // An unreadable link is skipped, not treated as an error.
            val target = runCatching { Files.readSymbolicLink(path).toString() }.getOrNull()
                ?: return@forEach
            if (!oldMarkers.any { target.contains(it) }) return@forEach
            val patched = RuneTermuxPaths.patchText(target, context)
            if (patched == target) return@forEach
            // The old link must go first, because creating a symlink over an existing path fails.
            file.delete()
            runCatching { Os.symlink(patched, file.absolutePath) }
        }
    }

    private fun ensureAptConfig(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val cache = context.cacheDir.absolutePath
        val aptDir = File(RunePaths.prefixDir(context), "etc/apt")
        File(aptDir, "apt.conf.d").mkdirs()
        File(aptDir, "sources.list.d").mkdirs()
        File(aptDir, "trusted.gpg.d").mkdirs()
        val aptConf = File(aptDir, "apt.conf")
        val body = """
            Dir::Etc "$prefix/etc/apt";
            Dir::Etc::parts "$prefix/etc/apt/apt.conf.d";
            Dir::Etc::sourceparts "$prefix/etc/apt/sources.list.d";
            Dir::Etc::TrustedParts "$prefix/etc/apt/trusted.gpg.d";
            Dir::State "$prefix/var/lib/apt";
            Dir::Cache::archives "${cache}/apt/archives";
            Dir::Cache "${cache}/apt";
            Dir::Bin "$prefix/bin";
            Dir::Bin::methods "$prefix/lib/apt/methods";
            Dir::Bin::dpkg "$prefix/bin/dpkg";
            Dir::Bin::ischroot "$prefix/bin/ischroot";
            Apt::Key::gpgcommand "$prefix/bin/gpg";
            APT::Architecture "aarch64";
            """.trimIndent() + "\n"
        // An existing apt.conf is kept unless it lacks Dir::Etc::parts. The calls below then patch
        // single lines into it.
        if (!aptConf.isFile || !aptConf.readText().contains("Dir::Etc::parts")) {
            aptConf.writeText(body)
        }
        // These run after apt.conf is written, since some of them edit it and skip the edit when
        // it is missing.
        ensureAptGpgCommand(context)
        ensureAptSslCaInfo(context)
        ensureAptIschrootConfig(context)
        ensureAptDpkgPtyConfig(context)
        ensureBashrcPromptRestore(context)
        ensureTermuxKeyringTrusted(context)
        ensureAptTrustedBootstrap(context)
    }

    /**
     * Kopierer keyring fra bootstrap til trusted.gpg.d.
     */
    private fun ensureTermuxKeyringTrusted(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        val keyringDir = File(prefixDir, "share/termux-keyring")
        val trustedDir = File(prefixDir, "etc/apt/trusted.gpg.d")
        val v2Marker = File(trustedDir, ".rune-trusted-keyring-v2")
        trustedDir.mkdirs()
        keyringDir.mkdirs()
        val hasLegacySymlinks =
            trustedDir.listFiles()?.any { Files.isSymbolicLink(it.toPath()) } == true ||
                keyringDir.listFiles()?.any { Files.isSymbolicLink(it.toPath()) } == true
        val mainKey = File(trustedDir, "termux-autobuilds.gpg")
        // The copy is skipped only when the marker exists, no symlinks remain in either directory,
        // and the main key is a regular non-empty file.
        val keyringReady = v2Marker.isFile && !hasLegacySymlinks && mainKey.isFile && !Files.isSymbolicLink(mainKey.toPath()) && mainKey.length() > 0L
        if (keyringReady) return

        // Every .gpg file and every symlink except the marker is removed, so a key missing from
        // the bootstrap does not stay trusted.
        trustedDir.listFiles()?.forEach { file ->
            if (file == v2Marker) return@forEach
            if (Files.isSymbolicLink(file.toPath()) || file.extension == "gpg") {
                file.delete()
            }
        }
        keyringDir.listFiles()?.forEach { file ->
            if (Files.isSymbolicLink(file.toPath())) file.delete()
        }

        // Only keyring .gpg entries are extracted from the bootstrap archive.
        extractZipEntries(context, loadBootstrapBytes(context)) { name ->
            name.startsWith("share/termux-keyring/") && name.endsWith(".gpg")
        }

        val keyFiles = keyringDir.listFiles()
            ?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.extension == "gpg" && it.length() > 0L }
            .orEmpty()
        // No marker is written here, so a bootstrap without keys is retried on the next run.
        if (keyFiles.isEmpty()) return

        for (key in keyFiles) {
            val target = File(trustedDir, key.name)
            // Deleting first makes the copy a fresh regular file.
            if (target.exists()) target.delete()
            key.inputStream().buffered().use { input ->
                target.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            // 0b110_100_100 is octal 644: owner read/write, group and others read.
            runCatching { Os.chmod(target.absolutePath, 0b110_100_100) }
        }
        // The marker is written last, so an interrupted copy is redone on the next run.
        v2Marker.writeText("ok\n")
    }

    private fun ensureAptTrustedBootstrap(context: Context) {
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-trusted")
        val body = """
            # RUNE_APT_TRUSTED_ALWAYS_V1
            APT::Get::AllowUnauthenticated "false";
            Acquire::AllowInsecureRepositories "false";
            Acquire::AllowDowngradeToInsecureRepositories "false";
            """.trimIndent() + "\n"
        conf.parentFile?.mkdirs()
        // The whole body is compared, so any local edit to this file is overwritten.
        if (!conf.isFile || conf.readText() != body) {
            conf.writeText(body)
            runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
        }
    }

    private fun ensureAptGpgCommand(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val aptConf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf")
        if (!aptConf.isFile) return
        val want = "Apt::Key::gpgcommand \"$prefix/bin/gpg\";"
        val current = runCatching { aptConf.readText() }.getOrNull() ?: return
        if (current.contains(want)) return
        // This only replaces an existing gpgcommand line. If none exists, nothing is appended.
        val updated = current.replace(Regex("Apt::Key::gpgcommand \"[^\"]+\";"), want)
        if (updated != current) aptConf.writeText(updated)
    }

    private fun ensureAptIschrootConfig(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val ischroot = "$prefix/bin/ischroot"
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-ischroot")
        val body = """
            # RUNE_APT_ISCHROOT_V1
            Dir::Bin::ischroot "$ischroot";
            """.trimIndent() + "\n"
        // Only the marker is checked, so an existing file with another path is kept.
        if (!conf.isFile || !conf.readText().contains("RUNE_APT_ISCHROOT_V1")) {
            conf.parentFile?.mkdirs()
            conf.writeText(body)
            runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
        }
        val aptConf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf")
        if (aptConf.isFile) {
            val current = runCatching { aptConf.readText() }.getOrNull().orEmpty()
            // This appends only when no ischroot line exists. An existing line with a different
            // path is left as it is.
            if (!current.contains("Dir::Bin::ischroot")) {
                val line = "Dir::Bin::ischroot \"$ischroot\";\n"
                aptConf.writeText(current.trimEnd() + "\n" + line)
            }
        }
    }

    private fun ensureAptDpkgPtyConfig(context: Context) {
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-dpkg-pty")
        val body = """
            # RUNE_APT_DPKG_PTY_V1
            Dpkg::Use-Pty "0";
            """.trimIndent() + "\n"
        if (!conf.isFile || !conf.readText().contains("RUNE_APT_DPKG_PTY_V1")) {
            conf.parentFile?.mkdirs()
            conf.writeText(body)
            runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
        }
    }

    private fun ensureBashrcPromptRestore(context: Context) {
        val bashrc = File(RunePaths.homeDir(context), ".bashrc")
        if (!bashrc.isFile) return
        val text = runCatching { bashrc.readText() }.getOrNull() ?: return
        // The marker comment stops the prompt line from being appended twice.
        if (text.contains("RUNE_PROMPT_COMMAND_STTY")) return
        val addition = """
            PROMPT_COMMAND='stty sane 2>/dev/null || true'
            # RUNE_PROMPT_COMMAND_STTY
            """.trimIndent() + "\n"
        bashrc.writeText(text.trimEnd() + "\n" + addition)
    }
}
