package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads the bootstrap zip (bundled or downloaded) and extracts it, restoring symlinks like Termux. */
object RuneBootstrapInstaller {
    private const val TAG = "RuneBootstrap"
    // Bootstrap zip shipped with the APK.
    private const val BUNDLED_ASSET = "rune/rune-bootstrap-aarch64.zip"
    private const val PREFIX_CONFIG_VERSION = "termux-mirror-v7"
    private const val RUNE_PS1_BASH_VALUE = "\\[\\e[1;92m\\]rune\\\$\\[\\e[0m\\] "
    private val standaloneElfBins = listOf("sed", "grep", "find", "curl", "apt-config")
    private val dpkgHelperBins = listOf("dpkg-split", "dpkg-deb", "dpkg-query", "dpkg-trigger")
    private val pkgElfWrapSkipNames =
        setOf(
            "bash", "dash", "sh", "login", "pkg", "pkg.real", "apt", "apt-get", "apt-cache", "apt-config",
            "apt-key", "dpkg", "dpkg.real", "dpkg-split", "dpkg-split.real", "dpkg-deb", "dpkg-deb.real",
            "dpkg-query", "dpkg-query.real", "dpkg-trigger", "dpkg-trigger.real", "gpg", "gpgv", "gpgv.real",
            "ischroot", "update-alternatives", "update-alternatives.real", "coreutils", "am", "pm", "settings",
            "logcat", "top", "df", "su", "dalvikvm", "ping", "ping6", "getprop",
        )
    private val coreutilsApplets =
        listOf(
            "b2sum", "base32", "base64", "basename", "basenc", "cat", "chcon", "chgrp", "chmod", "cmp", "chown",
            "chroot", "cksum", "comm", "cp", "csplit", "cut", "dd", "dir", "dircolors", "dirname", "du", "echo",
            "env", "expand", "expr", "factor", "false", "fmt", "fold", "groups", "head", "id", "install", "join",
            "kill", "link", "ln", "logname", "ls", "md5sum", "mkdir", "mkfifo", "mknod", "mktemp", "mv", "nice",
            "nl", "nohup", "nproc", "numfmt", "od", "paste", "pathchk", "pinky", "pr", "printenv", "printf", "ptx",
            "readlink", "realpath", "rm", "rmdir", "runcon", "seq", "sha1sum", "sha224sum", "sha256sum", "date",
            "pwd", "true", "sha384sum", "sha512sum", "shred", "shuf", "sleep", "sort", "split", "stat", "stdbuf",
            "stty", "sum", "sync", "tac", "tail", "tee", "test", "timeout", "touch", "tr", "truncate", "tsort",
            "tty", "uname", "unexpand", "uniq", "unlink", "vdir", "wc", "whoami", "yes",
        )
    private val pkgCriticalApplets =
        listOf(
            "yes", "tee", "head", "id", "test", "[", "mkdir", "sort", "cp", "rm", "chmod", "cmp", "readlink",
            "printf", "echo", "touch", "ln", "mv", "wc", "tr", "cut", "od",
        )
    private val client = OkHttpClient.Builder().build()
    private val installMutex = Mutex()
    private val configureLock = Any()

    private val fallbackUrls =
        listOf(
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.07.05-r1%2Bapt.android-7/bootstrap-aarch64.zip",
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.07.05-r1%2Bapt.android-7/bootstrap-aarch64.zip",
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.06.28-r1%2Bapt.android-7/bootstrap-aarch64.zip",
        )
    private val loginRestorePaths =
        listOf(
            "etc/profile",
            "etc/bash.bashrc",
            "etc/termux-login.sh",
            "bin/login",
            "etc/profile.d/init-termux-properties.sh",
            "etc/profile.d/01-termux-bootstrap-second-stage-fallback.sh",
        )
    private val termuxExecLibNames =
        listOf(
            "libtermux-exec-direct-ld-preload.so",
            "libtermux-exec-linker-ld-preload.so",
            "libtermux-exec-ld-preload.so",
            "libtermux-exec_nos_c_tre.so",
        )
    private val termuxExecBinNames = listOf("termux-exec-ld-preload-lib", "termux-exec-system-linker-exec")
    private val skipPatchExtensions =
        setOf(
            "so", "a", "o", "gz", "bz2", "xz", "zst", "deb", "gpg", "png", "jpg", "jpeg", "wasm", "dat", "db",
            "sqlite", "lock", "bin",
        )

    suspend fun install(
        context: Context,
        onProgress: (BootstrapProgress) -> Unit,
    ): Result<Unit> =
        installMutex.withLock {
            // Asset reads, network calls and file writes all block, so they run on the IO
            // dispatcher.
            withContext(Dispatchers.IO) {
                installOnIo(context, onProgress)
            }
        }

    // Prefers the bundled asset; falls back to downloading when it is missing or too small.
    private fun loadBootstrapBytes(context: Context): ByteArray? {
        val bundled =
            runCatching {
                context.assets.open(BUNDLED_ASSET).use { it.readBytes() }
            }.getOrNull()
        // Anything of 10_000 bytes or less, or an asset that fails to open, is treated as unusable
        // and triggers a download.
        if (bundled != null && bundled.size > 10_000) {
            return bundled
        }
        return downloadBootstrap()
    }

    private fun downloadBootstrap(): ByteArray? {
        // URLs are tried in list order, so a repeated URL gets a second attempt. A non-2xx
        // response, missing body, thrown exception or payload of 10_000 bytes or less moves on to
        // the next URL.
        for (url in fallbackUrls) {
            if (url.isBlank()) continue
            val bytes =
                runCatching {
                    client.newCall(Request.Builder().url(url).build()).execute().use { resp ->
                        if (!resp.isSuccessful) throw IllegalStateException("HTTP ${resp.code}")
                        resp.body?.bytes() ?: error("Empty body")
                    }
                }.getOrNull() ?: continue
            if (bytes.size > 10_000) {
                return bytes
            }
        }
        // This is reached only when every URL failed.
        return null
    }

    private fun extractBootstrap(
        context: Context,
        staging: File,
        zipBytes: ByteArray,
    ) {
        val buffer = ByteArray(8096)
        val symlinks = mutableListOf<Pair<String, String>>()
        val stagingPath = staging.absolutePath

        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zipStream ->
            var zipEntry = zipStream.nextEntry
            while (zipEntry != null) {
                if (zipEntry.name == "SYMLINKS.txt") {
                    // Reader is left open: closing it would close the zip stream.
                    val reader = BufferedReader(InputStreamReader(zipStream))
                    var line = reader.readLine()
                    while (line != null) {
                        // Each line has the form "target←link", split on U+2190. Any line that
                        // does not split into exactly two parts aborts the whole extraction.
                        val parts = line.split("\u2190")
                        if (parts.size != 2) {
                            throw IllegalStateException("Malformed symlink line: $line")
                        }
                        val linkName = parts[1].removePrefix("./")
                        // Link names are checked against the staging root before any directory is
                        // created for them.
                        requireInsideStaging(staging, linkName)
                        val linkPath = "$stagingPath/$linkName"
                        val linkTarget = bootstrapSymlinkTarget(parts[0], linkPath, staging, context)
                        symlinks.add(linkTarget to linkPath)
                        // Only the link's parent directory is created here. The link itself is
                        // made after all entries are written.
                        File(linkPath).parentFile?.mkdirs()
                        line = reader.readLine()
                    }
                } else {
                    val targetFile = requireInsideStaging(staging, zipEntry.name)
                    if (zipEntry.isDirectory) {
                        targetFile.mkdirs()
                    } else {
                        targetFile.parentFile?.mkdirs()
                        FileOutputStream(targetFile).use { fos ->
                            var bytesRead = zipStream.read(buffer)
                            while (bytesRead != -1) {
                                fos.write(buffer, 0, bytesRead)
                                bytesRead = zipStream.read(buffer)
                            }
                        }
                        if (zipEntry.name.startsWith("bin/") ||
                            zipEntry.name.startsWith("libexec") ||
                            zipEntry.name.startsWith("lib/apt/apt-helper") ||
                            zipEntry.name.startsWith("lib/apt/methods")
                        ) {
                            // 448 is octal 0700, giving the owner read, write and execute. A
                            // failed chmod is ignored and extraction continues.
                            runCatching { Os.chmod(targetFile.absolutePath, 448) }
                        }
                    }
                }
                zipEntry = zipStream.nextEntry
            }
        }

        // This throws when SYMLINKS.txt is absent and also when it is present but empty.
        if (symlinks.isEmpty()) {
            throw IllegalStateException("Bootstrap missing SYMLINKS.txt")
        }
        // Links are created only after every entry is extracted, so a link can point at a file
        // that appears later in the zip. The delete clears any regular file at that path, since
        // Os.symlink fails if the path already exists.
        for ((target, linkPath) in symlinks) {
            File(linkPath).delete()
            Os.symlink(target, linkPath)
        }
    }

    private fun requireInsideStaging(
        staging: File,
        name: String,
    ): File {
        val file = File(staging, name)
        val base = staging.canonicalFile
        val resolved = file.canonicalFile
        // Requiring the separator after the base path stops a sibling directory that merely shares
        // the prefix text from passing. The staging root itself is also accepted. Canonical paths
        // resolve ".." segments and any existing symlinks before the comparison.
        if (resolved != base && !resolved.path.startsWith(base.path + File.separator)) {
            throw IllegalStateException("Bootstrap entry outside prefix: $name")
        }
        return file
    }

    private fun bootstrapSymlinkTarget(
        rawTarget: String,
        linkPath: String,
        staging: File,
        context: Context,
    ): String {
        val patched = RuneTermuxPaths.patchText(rawTarget.trim(), context)
        val prefix = RunePaths.prefixPath(context)
        // Targets outside the prefix are kept as absolute patched paths. Targets inside it become
        // relative to the link's directory, so the links resolve both in staging and after staging
        // becomes the prefix.
        if (!patched.startsWith("$prefix/")) return patched
        val rel = patched.removePrefix(prefix).removePrefix("/")
        val target = File(staging, rel)
        val linkParent =
            File(linkPath).parentFile
                ?: throw IllegalStateException("Symlink parent missing for $linkPath")
        // For example, link staging/bin/sh with target <prefix>/bin/dash maps to staging/bin/dash
        // and yields "dash".
        return linkParent.toPath().relativize(target.toPath()).toString()
    }

    fun isPrefixReady(context: Context): Boolean {
        val marker = File(RunePaths.prefixDir(context), PREFIX_READY_MARKER)
        // The marker must exist and contain exactly PREFIX_CONFIG_VERSION. Changing that constant
        // makes existing prefixes report not ready.
        return marker.isFile && marker.readText().trim() == PREFIX_CONFIG_VERSION
    }

    private const val PREFIX_READY_MARKER = ".termux-mirror-ready"
}
