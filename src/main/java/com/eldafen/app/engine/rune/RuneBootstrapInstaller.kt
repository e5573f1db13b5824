/*
 * Installs a Unix-style prefix and home directory under the app's files directory from a bootstrap
 * zip, then keeps the prefix's tools runnable by rewriting many of them as shell wrappers. install
 * takes a coroutine mutex, unpacks the zip into a staging directory, turns SYMLINKS.txt into
 * relative links and moves staging onto the prefix. ensurePrefixConfigured reads a stamp file
 * under a JVM lock and runs either the full configureTermuxMirror pass or the lighter
 * maintainTermuxMirror pass. Nearly every ensure* step checks a file for a marker string and
 * rewrites it only when that marker or an expected path is missing. ELFs are copied into
 * libexec/rune-bin and started through /system/bin/linker64 by wrappers in bin.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import jackpal.androidterm.TermExec
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Loads the bootstrap zip (bundled or downloaded) and extracts it, restoring symlinks like Termux. */
object RuneBootstrapInstaller {
    private const val TAG = "RuneBootstrap"
    // Bootstrap zip shipped with the APK.
    private const val BUNDLED_ASSET = "rune/rune-bootstrap-aarch64.zip"
    /**
     * Stamp that isPrefixReady expects inside the ready marker. It holds the same text as
     * MIRROR_STAMP, and PREFIX_READY_MARKER names the same file as MIRROR_READY_MARKER. Changing
     * either pair on one side only makes isPrefixReady disagree with what ensurePrefixConfigured
     * writes.
     */
    private const val PREFIX_CONFIG_VERSION = "termux-mirror-v7"
    /**
     * The prompt as it appears in a .bashrc. bashrcNeedsRewrite searches for it, so it must match
     * the PS1 that seedShellProfile writes character for character, or .bashrc is rewritten on
     * every pass.
     */
    private const val RUNE_PS1_BASH_VALUE = "\\[\\e[1;92m\\]rune\\\$\\[\\e[0m\\] "
    /**
     * Tools that ship as their own ELFs rather than as coreutils applets.
     * ensureStandaloneElfLinker64Wrap gives each one a separate libexec copy and rejects any copy
     * that has the exact size of the coreutils ELF.
     */
    private val standaloneElfBins = listOf("sed", "grep", "find", "curl", "apt-config")
    // dpkg helper tools that must be ELF-free shell wrappers carrying a linker64 wrap marker.
    private val dpkgHelperBins = listOf("dpkg-split", "dpkg-deb", "dpkg-query", "dpkg-trigger")
    /**
     * Names that ensurePkgInstalledElfLinker64Wrap and isPythonWrapSkipName leave alone. Other
     * methods here wrap, restore or keep most of these names themselves (shells, pkg, apt, dpkg
     * and its helpers, gpg, update-alternatives). The rest share names with Android system
     * commands such as am and pm.
     */
    private val pkgElfWrapSkipNames =
        setOf(
            "bash", "dash", "sh", "login", "pkg", "pkg.real", "apt", "apt-get", "apt-cache", "apt-config",
            "apt-key", "dpkg", "dpkg.real", "dpkg-split", "dpkg-split.real", "dpkg-deb", "dpkg-deb.real",
            "dpkg-query", "dpkg-query.real", "dpkg-trigger", "dpkg-trigger.real", "gpg", "gpgv", "gpgv.real",
            "ischroot", "update-alternatives", "update-alternatives.real", "coreutils", "am", "pm", "settings",
            "logcat", "top", "df", "su", "dalvikvm", "ping", "ping6", "getprop",
        )
    /**
     * Applet names that ensureCoreutilsLinker64Wrap checks in bin. Each name present there gets
     * its own copy of the coreutils ELF, named after it, in libexec/rune-bin. The list is also
     * part of the skip set in ensurePkgInstalledElfLinker64Wrap.
     */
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
    /**
     * Applets that ensurePkgCriticalCoreutilsRefresh handles. For each one, the libexec copy is
     * deleted and recopied whenever the bin entry is an ELF or a stale wrapper. The list includes
     * "[", which is not in coreutilsApplets and is also handled by ensureBracketLinker64Wrap.
     */
    private val pkgCriticalApplets =
        listOf(
            "yes", "tee", "head", "id", "test", "[", "mkdir", "sort", "cp", "rm", "chmod", "cmp", "readlink",
            "printf", "echo", "touch", "ln", "mv", "wc", "tr", "cut", "od",
        )
    /**
     * OkHttp client with default settings. Only downloadBootstrap uses it.
     */
    private val client = OkHttpClient.Builder().build()
    /**
     * Serialises install across coroutines. A second caller suspends until the first finishes,
     * then returns early from installOnIo once RunePaths reports the prefix as installed.
     */
    private val installMutex = Mutex()
    /**
     * Plain JVM monitor for ensurePrefixConfigured, which is a blocking function rather than a
     * suspend function. Concurrent callers therefore run the configure or maintain pass one at a
     * time.
     */
    private val configureLock = Any()

    /**
     * Download sources for the bootstrap, tried in list order by downloadBootstrap when the
     * bundled asset is missing or too small. Blank entries are skipped.
     */
    private val fallbackUrls =
        listOf(
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.07.05-r1%2Bapt.android-7/bootstrap-aarch64.zip",
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.07.05-r1%2Bapt.android-7/bootstrap-aarch64.zip",
            "https://github.com/termux/termux-packages/releases/download/bootstrap-2026.06.28-r1%2Bapt.android-7/bootstrap-aarch64.zip",
        )
    /**
     * Zip entry paths that restoreTermuxLoginFilesIfNeeded extracts again into the prefix when the
     * login file is missing or etc/profile fails its checks.
     */
    private val loginRestorePaths =
        listOf(
            "etc/profile",
            "etc/bash.bashrc",
            "etc/termux-login.sh",
            "bin/login",
            "etc/profile.d/init-termux-properties.sh",
            "etc/profile.d/01-termux-bootstrap-second-stage-fallback.sh",
        )
    /**
     * Preload libraries that ensureTermuxExecLibs expects under lib. If even one is missing, every
     * lib/libtermux-exec entry is extracted again over the existing files.
     */
    private val termuxExecLibNames =
        listOf(
            "libtermux-exec-direct-ld-preload.so",
            "libtermux-exec-linker-ld-preload.so",
            "libtermux-exec-ld-preload.so",
            "libtermux-exec_nos_c_tre.so",
        )
    /**
     * Helper programs that ensureTermuxExecLibs expects under bin. Missing ones are extracted from
     * the zip and then path-patched as text.
     */
    private val termuxExecBinNames = listOf("termux-exec-ld-preload-lib", "termux-exec-system-linker-exec")
    /**
     * Extensions that shouldSkipPatch treats as binary or archive data, so patchTermuxPaths never
     * rewrites these files as text. The extension is lowercased before lookup, so "PNG" matches as
     * well.
     */
    private val skipPatchExtensions =
        setOf(
            "so", "a", "o", "gz", "bz2", "xz", "zst", "deb", "gpg", "png", "jpg", "jpeg", "wasm", "dat", "db",
            "sqlite", "lock", "bin",
        )

    /**
     * Entry point for first-time installation. The mutex is taken before the switch to the IO
     * dispatcher, so waiting callers suspend without holding IO threads. onProgress is called from
     * an IO thread. Every failure, including a missing bootstrap, comes back as a failed Result
     * rather than a thrown exception, because installOnIo wraps its whole body in runCatching.
     */
    suspend fun install(
        context: Context,
        onProgress: (BootstrapProgress) -> Unit,
    ): Result<Unit> =
        installMutex.withLock {
            withContext(Dispatchers.IO) {
                installOnIo(context, onProgress)
            }
        }

    // Prefers the bundled asset; falls back to downloading when it is missing or too small.
    private fun loadBootstrapBytes(context: Context): ByteArray? {
        // The whole archive is held in memory as one array. If the asset cannot be opened or read,
        // the failure is swallowed and treated the same as a missing asset.
        val bundled =
            runCatching {
                context.assets.open(BUNDLED_ASSET).use { it.readBytes() }
            }.getOrNull()
        // Anything of 10,000 bytes or less is treated as unusable. A 4,000-byte asset, for
        // example, falls through to downloadBootstrap.
        if (bundled != null && bundled.size > 10_000) {
            return bundled
        }
        // Returns null only when every download also fails. Callers treat null as "no bootstrap
        // available".
        return downloadBootstrap()
    }

    /**
     * Tries each URL in turn with a blocking OkHttp call on the calling thread and returns the
     * first body larger than 10,000 bytes. Non-2xx responses, network errors and missing bodies
     * are caught by runCatching and move on to the next URL. A body that is too small also moves
     * on, so null means no URL yielded a usable archive.
     */
    private fun downloadBootstrap(): ByteArray? {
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
        return null
    }

    /**
     * Unpacks the archive into staging in one streaming pass. Regular entries are written as they
     * arrive. SYMLINKS.txt is parsed into target and link pairs, and the links are created after
     * the loop. Every entry name and link name goes through requireInsideStaging, so a name such
     * as ../x aborts the whole install, and install reports it as a failed Result.
     */
    private fun extractBootstrap(
        context: Context,
        staging: File,
        zipBytes: ByteArray,
    ) {
        // One copy buffer is reused for every entry.
        val buffer = ByteArray(8096)
        // Holds (link target, absolute link path) pairs. They are filled from SYMLINKS.txt and
        // used only after every entry has been written.
        val symlinks = mutableListOf<Pair<String, String>>()
        val stagingPath = staging.absolutePath

        ZipInputStream(ByteArrayInputStream(zipBytes)).use { zipStream ->
            var zipEntry = zipStream.nextEntry
            while (zipEntry != null) {
                // SYMLINKS.txt is read as data and is never written into staging.
                if (zipEntry.name == "SYMLINKS.txt") {
                    // Reader is left open: closing it would close the zip stream.
                    val reader = BufferedReader(InputStreamReader(zipStream))
                    var line = reader.readLine()
                    while (line != null) {
                        // Each line has the form TARGET←LINKNAME and is split on the U+2190 arrow.
                        // A line that does not give exactly two parts aborts the extraction. For
                        // example, "dash←./bin/sh" gives target dash and, after the ./ is
                        // stripped, link name bin/sh.
                        val parts = line.split("\u2190")
                        if (parts.size != 2) {
                            throw IllegalStateException("Malformed symlink line: $line")
                        }
                        val linkName = parts[1].removePrefix("./")
                        requireInsideStaging(staging, linkName)
                        val linkPath = "$stagingPath/$linkName"
                        // bootstrapSymlinkTarget rewrites the target so that it still resolves
                        // after staging is moved onto the prefix.
                        val linkTarget = bootstrapSymlinkTarget(parts[0], linkPath, staging, context)
                        symlinks.add(linkTarget to linkPath)
                        // The link's directory is created now, so creating the link after the loop
                        // cannot fail on a missing parent.
                        File(linkPath).parentFile?.mkdirs()
                        line = reader.readLine()
                    }
                } else {
                    // The containment check runs before anything is written for this entry.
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
                        // Files under bin, libexec, the apt helper and the apt methods get
                        // owner-only mode 0700 (448) right away. chmodPrefixTree widens them to
                        // 0755 after the move. A failure to set the mode is ignored.
                        if (zipEntry.name.startsWith("bin/") ||
                            zipEntry.name.startsWith("libexec") ||
                            zipEntry.name.startsWith("lib/apt/apt-helper") ||
                            zipEntry.name.startsWith("lib/apt/methods")
                        ) {
                            runCatching { setMode(targetFile, 448) }
                        }
                    }
                }
                zipEntry = zipStream.nextEntry
            }
        }

        // An archive without SYMLINKS.txt, or with an empty one, is rejected here, after all
        // regular entries have already been written.
        if (symlinks.isEmpty()) {
            throw IllegalStateException("Bootstrap missing SYMLINKS.txt")
        }
        // Links are created only after every entry is extracted, so a link can point at a file
        // that appears later in the zip. The delete clears any regular file at that path, since
        // creating a link fails if the path already exists.
        for ((target, linkPath) in symlinks) {
            File(linkPath).delete()
            // The target string is passed unresolved, so a relative target such as "dash" stays
            // relative inside the link.
            Files.createSymbolicLink(File(linkPath).toPath(), File(target).toPath())
        }
    }

    /**
     * Resolves an entry name against staging and refuses names that escape it. Both paths are
     * canonicalised, which resolves ".." segments and existing links. The method returns the File
     * built from the name as given, not the canonical one, so callers write to the path exactly as
     * the archive names it.
     */
    private fun requireInsideStaging(
        staging: File,
        name: String,
    ): File {
        val file = File(staging, name)
        val base = staging.canonicalFile
        val resolved = file.canonicalFile
        // Adding the separator stops a sibling such as /a/staging2 from passing as a child of
        // /a/staging.
        if (resolved != base && !resolved.path.startsWith(base.path + File.separator)) {
            throw IllegalStateException("Bootstrap entry outside prefix: $name")
        }
        return file
    }

    /**
     * Turns a raw link target into the string stored in the link. The target is first passed
     * through RuneTermuxPaths.patchText, and a result outside the prefix is returned as it is.
     * Example: with prefix P and staging S, the target P/bin/dash for link S/bin/sh maps to
     * S/bin/dash. Relative to S/bin that is just "dash", which still resolves after S is renamed
     * to P.
     */
    private fun bootstrapSymlinkTarget(
        rawTarget: String,
        linkPath: String,
        staging: File,
        context: Context,
    ): String {
        val patched = RuneTermuxPaths.patchText(rawTarget.trim(), context)
        val prefix = RunePaths.prefixPath(context)
        if (!patched.startsWith("$prefix/")) return patched
        val rel = patched.removePrefix(prefix).removePrefix("/")
        val target = File(staging, rel)
        val linkParent =
            File(linkPath).parentFile
                ?: throw IllegalStateException("Symlink parent missing for $linkPath")
        return linkParent.toPath().relativize(target.toPath()).toString()
    }

    /**
     * Reports whether the configuration pass has finished. The marker must exist and, once
     * trimmed, hold exactly PREFIX_CONFIG_VERSION. ensurePrefixConfigured writes that marker only
     * after configureTermuxMirror returns without throwing.
     */
    fun isPrefixReady(context: Context): Boolean {
        val marker = File(RunePaths.prefixDir(context), PREFIX_READY_MARKER)
        return marker.isFile && marker.readText().trim() == PREFIX_CONFIG_VERSION
    }

    private const val PREFIX_READY_MARKER = ".termux-mirror-ready"

    /**
     * Does the destructive part of installation. When RunePaths already reports an install, it
     * returns at once without any progress callbacks. Otherwise it reports 5, 15, 40, 85 and 100
     * while it wipes both trees, extracts into staging and moves staging onto the prefix. Because
     * both trees are wiped before extraction, a crash partway leaves an empty prefix and a partial
     * staging tree, and the next run deletes both again.
     */
    private suspend fun installOnIo(
        context: Context,
        onProgress: (BootstrapProgress) -> Unit,
    ): Result<Unit> = runCatching {
        if (RunePaths.isInstalled(context)) {
            return@runCatching
        }
        val prefix = RunePaths.prefixDir(context)
        val staging = RunePaths.stagingDir(context)
        onProgress(BootstrapProgress("Preparing Rune Core", 5))
        // Migration runs first so that a tree in the old layout cannot survive into the new
        // install.
        migrateLegacyLayout(context)
        deleteTree(staging)
        deleteTree(prefix)
        RunePaths.homeDir(context)
        staging.mkdirs()
        prefix.mkdirs()

        onProgress(BootstrapProgress("Unpacking Rune Core", 15))
        // A null from loadBootstrapBytes becomes an exception, which runCatching turns into a
        // failed Result.
        val bytes = loadBootstrapBytes(context)
            ?: error("Rune Core bootstrap missing from app package")

        onProgress(BootstrapProgress("Extracting", 40))
        extractBootstrap(context, staging, bytes)

        onProgress(BootstrapProgress("Finalizing", 85))
        // On POSIX, renameTo can replace the empty prefix directory created above in one rename.
        // If the rename fails, the tree is copied file by file and staging is deleted afterwards.
        if (!staging.renameTo(prefix)) {
            copyTree(staging, prefix)
            deleteTree(staging)
        }
        // Runs after the move because extraction set only 0700, and only on some paths. This call
        // applies the final modes and creates tmp with mode 01777.
        chmodPrefixTree(prefix)
        onProgress(BootstrapProgress("Ready", 100))
    }

    /**
     * Written into the ready marker after a successful configureTermuxMirror. It is also passed to
     * the RuneAptBinaryPatch dpkg and libapt-pkg patch calls.
     */
    private const val MIRROR_STAMP = "termux-mirror-v7"

    private const val MIRROR_READY_MARKER = ".termux-mirror-ready"

    /**
     * Brings an installed prefix into the configured state and keeps it there on later calls.
     * Migration runs outside the lock and before the installed check, so a wiped prefix simply
     * returns. Under configureLock, a missing or stale marker triggers the full
     * configureTermuxMirror pass, and a current marker selects maintainTermuxMirror.
     */
    fun ensurePrefixConfigured(context: Context) {
        val app = context.applicationContext
        migrateLegacyLayout(app)
        if (!RunePaths.isInstalled(app)) return
        synchronized(configureLock) {
            val marker = File(RunePaths.prefixDir(app), MIRROR_READY_MARKER)
            val ok = marker.isFile && marker.readText().trim() == MIRROR_STAMP
            // If configuration fails, the marker is deleted so the next call runs the full pass
            // again. The exception is only logged, so callers can see the failure only through
            // isPrefixReady.
            if (!ok) {
                marker.parentFile?.mkdirs()
                try {
                    configureTermuxMirror(app)
                    marker.writeText(MIRROR_STAMP)
                } catch (e: Exception) {
                    Log.w(TAG, "Termux mirror configure failed: ${e.message}")
                    runCatching { marker.delete() }
                }
                // Runs whether configuration succeeded or not, so files written before a failure
                // still get their final modes.
                chmodPrefixTree(RunePaths.prefixDir(app))
            } else {
                maintainTermuxMirror(app)
            }
        }
    }

    /** Wipe a pre-migration prefix (legacy rune-prefix dir, or files/usr still carrying the old Rune marker). */
    fun migrateLegacyLayout(context: Context) {
        val files = context.filesDir
        val legacyPrefix = File(files, "rune-prefix")
        val mirrorUsr = RunePaths.prefixDir(context)
        val oldMarker = File(mirrorUsr, ".rune-prefix-ready")
        // A wipe is needed when the old rune-prefix directory exists, or when the prefix has the
        // old .rune-prefix-ready marker but not the current ready marker. A prefix with both
        // markers is kept, so the check costs only a few stat calls on each ensurePrefixConfigured
        // call.
        val needsWipe =
            legacyPrefix.isDirectory ||
                (mirrorUsr.isDirectory && oldMarker.isFile && !File(mirrorUsr, MIRROR_READY_MARKER).isFile)
        if (!needsWipe) return

        Log.i(TAG, "Migrating legacy prefix → Termux mirror (files/usr + files/home)")
        // The home directory is deleted together with the prefix, so nothing the user kept there
        // survives migration.
        deleteTree(legacyPrefix)
        deleteTree(File(files, "rune-staging"))
        deleteTree(mirrorUsr)
        deleteTree(RunePaths.homeDir(context))
        // Remove leftover entries in the app data dir.
        val dataDir = File(context.applicationInfo.dataDir)
        // File.delete removes only a file, a link or an empty directory. Each of these cleanups
        // ignores failure.
        runCatching { File(dataDir, "p").delete() }
        runCatching { File(dataDir, "ph").delete() }
        runCatching {
            File("/data/data/com.eldafen.app/data/data/com.termux/files/usr").delete()
        }
    }

    /** Fast path when bootstrap already installed — re-apply cheap fixes only. */
    private fun maintainTermuxMirror(context: Context) {
        // This pass runs on every ensurePrefixConfigured call once the marker is current, so each
        // step must be idempotent and must write nothing when nothing has changed. Unlike
        // configureTermuxMirror, it skips the native-library and login restores from the zip.
        val prefixDir = RunePaths.prefixDir(context)
        chmodPrefixTree(prefixDir)
        ensureTermuxExecSetup(context)
        patchLoginForRune(context)
        patchBashBashrcForRune(context)
        // With overwrite false, the user's .bashrc is kept unless bashrcNeedsRewrite finds a
        // required marker missing.
        seedShellProfile(context, overwrite = false)
        ensurePkgPipeline(context)
        ensureTermuxKeyringTrusted(context)
        ensureAptSources(context)
        ensureAptTrustedBootstrap(context)
        ensureAptCacheDirs(context)
        RuneAptBinaryPatch.ensureCompatSymlinks(context)
        RuneAptBinaryPatch.ensureAppUsrBinIschroot(context)
        ensureDpkgLayout(context)
        RuneAptBinaryPatch.patchDpkgRealIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.patchLibAptPkgIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.ensureTermuxUsrSymlink(context)
        patchRuneWakeLock(context)
        RuneApiInstaller.ensureApiPipeline(context)
        VwCliInstaller.ensureVwPipeline(context)
        VwMeshInstaller.ensureMeshPipeline(context)
        RuneStorageSetup.ensure(context)
    }

    /**
     * Creates the dpkg configuration and state directories. mkdirs does nothing for directories
     * that already exist, so repeated calls are harmless.
     */
    private fun ensureDpkgLayout(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        listOf(
            "etc/dpkg/dpkg.cfg.d",
            "var/lib/dpkg/info",
            "var/lib/dpkg/updates",
            "var/lib/dpkg/alternatives",
            "var/lib/dpkg/triggers",
        ).forEach { File(prefixDir, it).mkdirs() }
    }

    /** Full mirror bootstrap — Termux layout at files/usr + files/home. */
    private fun configureTermuxMirror(context: Context) {
        // Full configuration pass. The archive is read once for the two restore steps, which run
        // first so that the following steps see the restored libraries and login files. Later
        // steps that need zip entries load the archive again themselves.
        val zipBytes = loadBootstrapBytes(context)
        restoreCorruptedNativeLibsIfNeeded(context, zipBytes)
        restoreTermuxLoginFilesIfNeeded(context, zipBytes)
        ensureTermuxExecLibs(context)
        ensureTermuxExecSetup(context)
        ensureShSymlink(context)
        ensureAptCacheDirs(context)
        patchTermuxPaths(context)
        patchLegacySymlinks(context)
        patchLoginForRune(context)
        patchBashBashrcForRune(context)
        ensurePkgPipeline(context)
        ensureTermuxKeyringTrusted(context)
        ensureAptConfig(context)
        ensureAptSources(context)
        ensureTlsCerts(context)
        patchRuneWakeLock(context)
        RuneApiInstaller.ensureApiPipeline(context)
        VwCliInstaller.ensureVwPipeline(context)
        VwMeshInstaller.ensureMeshPipeline(context)
        // With overwrite true, .bashrc is replaced unconditionally on this pass.
        seedShellProfile(context, overwrite = true)
        RuneAptBinaryPatch.ensureCompatSymlinks(context)
        ensureDpkgLayout(context)
        RuneAptBinaryPatch.patchDpkgRealIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.patchLibAptPkgIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.ensureTermuxUsrSymlink(context)
        RuneAptBinaryPatch.ensureAppUsrBinIschroot(context)
    }

    /**
     * Rewrites old prefix paths in the login script through RuneTermuxPaths.patchText. The script
     * is written back with mode 0755 (493) only when the text actually changed.
     */
    private fun ensureLoginPathsPatched(context: Context) {
        val login = RunePaths.loginPath(context)
        if (!login.isFile) return
        val text = runCatching { login.readText() }.getOrNull() ?: return
        val patched = RuneTermuxPaths.patchText(text, context)
        if (patched != text) {
            login.writeText(patched)
            runCatching { Os.chmod(login.absolutePath, 493) }
        }
    }

    /**
     * Extracts termux-exec pieces that are missing from lib or bin. One missing library is enough
     * to extract every lib/libtermux-exec entry over the existing ones. Missing helper programs
     * are extracted and then path-patched. If no bootstrap can be loaded, nothing changes.
     */
    private fun ensureTermuxExecLibs(context: Context) {
        val libDir = File(RunePaths.prefixDir(context), "lib")
        val missingLibs = termuxExecLibNames.any { name -> !File(libDir, name).isFile }
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val missingBins = termuxExecBinNames.any { name -> !File(binDir, name).isFile }
        if (!missingLibs && !missingBins) return
        val zipBytes = loadBootstrapBytes(context) ?: return
        if (missingLibs) {
            extractZipEntries(context, zipBytes) { name -> name.startsWith("lib/libtermux-exec") }
        }
        if (missingBins) {
            extractZipEntries(
                context,
                zipBytes,
                termuxExecBinNames.map { "bin/$it" }.toSet(),
            )
            termuxExecBinNames.forEach { binName ->
                val f = File(binDir, binName)
                if (!f.isFile) return@forEach
                val txt = runCatching { f.readText() }.getOrNull() ?: return@forEach
                val patched = RuneTermuxPaths.patchText(txt, context)
                if (patched != txt) f.writeText(patched)
            }
        }
        // Freshly extracted files get default modes, so the tree walk restores the executable
        // bits.
        chmodPrefixTree(RunePaths.prefixDir(context))
    }

    /**
     * Copies the linker (or else the direct) preload library over the canonical
     * [lib/libtermux-exec-ld-preload.so].
     */
    private fun applyTermuxExecPreloadFallback(
        canonical: File,
        direct: File,
        linker: File,
    ) {
        // The linker variant wins when both libraries exist. With neither, the canonical library
        // is left untouched. The copy gets mode 0644 (420). Any failure in the delete, copy or
        // chmod is swallowed, so callers check canonical.isFile afterwards.
        val source =
            when {
                linker.isFile -> linker
                direct.isFile -> direct
                else -> return
            }
        runCatching {
            if (canonical.isFile) canonical.delete()
            Files.copy(source.toPath(), canonical.toPath())
            Os.chmod(canonical.absolutePath, 420)
        }
    }

    /**
     * Sets up [lib/libtermux-exec-ld-preload.so] once (tracked by a marker file), either via the
     * upstream setup script or by copying the linker/direct library into place.
     */
    private fun ensureTermuxExecSetup(context: Context) {
        // The setup helper must be executable and the direct library must exist. Otherwise nothing
        // is done and no marker is written, so the check runs again on the next pass.
        val prefix = RunePaths.prefixDir(context)
        val setupBin = File(prefix, "bin/termux-exec-ld-preload-lib")
        val canonical = File(prefix, "lib/libtermux-exec-ld-preload.so")
        val direct = File(prefix, "lib/libtermux-exec-direct-ld-preload.so")
        if (!setupBin.canExecute() || !direct.isFile) return

        val marker = File(prefix, ".termux-exec-ld-preload-setup")
        val linker = File(prefix, "lib/libtermux-exec-linker-ld-preload.so")
        // Setup counts as done when the marker holds "setup" and the canonical library exists.
        // Deleting the library alone is enough to make setup run again.
        if (marker.isFile && marker.readText().trim() == "setup" && canonical.isFile) return

        // Neither preload variant present: run the upstream setup script with a timeout.
        if (!linker.isFile && !direct.isFile) {
            // LD_PRELOAD entries are removed from the environment so the setup script does not
            // start with a preload library already loaded.
            val env =
                RuneShellEnvironment.buildSetupEnv(context)
                    .filter { !it.startsWith("LD_PRELOAD=") }
                    .toTypedArray()
            // This pseudo-terminal descriptor is closed in the finally block whether or not the
            // process started.
            val termFd = ParcelFileDescriptor.open(File("/dev/ptmx"), ParcelFileDescriptor.MODE_READ_WRITE)
            val scriptPath = setupBin.absolutePath
            try {
                val pid =
                    TermExec.createSubprocess(
                        termFd,
                        "/system/bin/sh",
                        prefix.absolutePath,
                        arrayOf("/system/bin/sh", scriptPath, "setup", "-q"),
                        env,
                        24,
                        80,
                    )
                if (pid > 0) {
                    // TermExec.waitFor runs on its own daemon thread, so the caller can limit the
                    // wait with join. A nonzero exit applies the copy fallback from that thread.
                    val waiter =
                        Thread {
                            runCatching {
                                val code = TermExec.waitFor(pid)
                                if (code != 0) {
                                    Log.w(TAG, "termux-exec setup exited $code — applying linker/direct fallback")
                                    applyTermuxExecPreloadFallback(canonical, direct, linker)
                                }
                            }
                        }
                    waiter.isDaemon = true
                    waiter.start()
                    // The caller waits at most 3,000 ms. If the process is still running after
                    // that, the negated pid is sent SIGKILL and the fallback is applied from the
                    // calling thread.
                    waiter.join(3000L)
                    if (waiter.isAlive) {
                        Log.w(TAG, "termux-exec setup timed out — killing and applying fallback")
                        runCatching { TermExec.sendSignal(-pid, android.system.OsConstants.SIGKILL) }
                        applyTermuxExecPreloadFallback(canonical, direct, linker)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "termux-exec setup failed: ${e.message}")
                applyTermuxExecPreloadFallback(canonical, direct, linker)
            } finally {
                termFd.close()
            }
            // The marker is written only when a canonical library exists. If both the script and
            // the fallback fail, setup is attempted again on the next pass.
            if (canonical.isFile) marker.writeText("setup")
            return
        }

        // At least one preload variant exists here, so it is copied to the canonical name.
        applyTermuxExecPreloadFallback(canonical, direct, linker)
        if (canonical.isFile) marker.writeText("setup")
    }

    /**
     * Delegates to configureTermuxMirror with no extra steps.
     */
    private fun configurePrefixSlow(context: Context) {
        configureTermuxMirror(context)
    }

    /**
     * Walks the whole prefix and recreates each link whose target contains one of the old markers
     * from RuneTermuxPaths.replacements, pointing it at the patched target. A link is kept when
     * patchText leaves its target unchanged. The old link is deleted first because symlink fails
     * on an existing path.
     */
    private fun patchLegacySymlinks(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        val oldMarkers = RuneTermuxPaths.replacements(context).map { it.first }
        prefixRoot.walkTopDown().forEach { file ->
            val path = file.toPath()
            if (!Files.isSymbolicLink(path)) return@forEach
            val target = runCatching { Files.readSymbolicLink(path).toString() }.getOrNull()
                ?: return@forEach
            if (!oldMarkers.any { target.contains(it) }) return@forEach
            val patched = RuneTermuxPaths.patchText(target, context)
            if (patched == target) return@forEach
            file.delete()
            runCatching { Os.symlink(patched, file.absolutePath) }
        }
    }

    /**
     * Creates the apt configuration directories and writes an apt.conf that points every apt
     * directory, the apt binaries and the gpg command into the prefix, with the caches under the
     * app cache directory. An existing apt.conf that already mentions Dir::Etc::parts is kept. The
     * calls that follow each patch one line or write one drop-in file, each guarded by its own
     * check.
     */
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
        if (!aptConf.isFile || !aptConf.readText().contains("Dir::Etc::parts")) {
            aptConf.writeText(body)
        }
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
        // Makes trusted.gpg.d hold real copies of the bootstrap keyring files, not links. The
        // directory counts as ready when the v2 marker exists, neither directory contains a link,
        // and termux-autobuilds.gpg is a non-empty regular file. Otherwise every .gpg file and
        // link in trusted.gpg.d is deleted except the marker, links in the keyring directory are
        // removed, and the keyring .gpg entries are extracted again from the zip.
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
        val keyringReady = v2Marker.isFile && !hasLegacySymlinks && mainKey.isFile && !Files.isSymbolicLink(mainKey.toPath()) && mainKey.length() > 0L
        if (keyringReady) return

        trustedDir.listFiles()?.forEach { file ->
            if (file == v2Marker) return@forEach
            if (Files.isSymbolicLink(file.toPath()) || file.extension == "gpg") {
                file.delete()
            }
        }
        keyringDir.listFiles()?.forEach { file ->
            if (Files.isSymbolicLink(file.toPath())) file.delete()
        }

        extractZipEntries(context, loadBootstrapBytes(context)) { name ->
            name.startsWith("share/termux-keyring/") && name.endsWith(".gpg")
        }

        val keyFiles = keyringDir.listFiles()
            ?.filter { it.isFile && !Files.isSymbolicLink(it.toPath()) && it.extension == "gpg" && it.length() > 0L }
            .orEmpty()
        // When no usable key exists, the marker is not written, so the next pass runs the whole
        // sequence again.
        if (keyFiles.isEmpty()) return

        for (key in keyFiles) {
            val target = File(trustedDir, key.name)
            // The target is deleted first so that a link with this name is replaced by a file
            // instead of having the key written through it.
            if (target.exists()) target.delete()
            key.inputStream().buffered().use { input ->
                target.outputStream().buffered().use { output -> input.copyTo(output) }
            }
            runCatching { Os.chmod(target.absolutePath, 0b110_100_100) }
        }
        v2Marker.writeText("ok\n")
    }

    private fun ensureAptTrustedBootstrap(context: Context) {
        // Writes a drop-in that keeps apt from accepting unauthenticated or insecure repositories.
        // The file is compared byte for byte with the expected body and rewritten on any
        // difference, so local edits are reverted on every pass.
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-trusted")
        val body = """
            # RUNE_APT_TRUSTED_ALWAYS_V1
            APT::Get::AllowUnauthenticated "false";
            Acquire::AllowInsecureRepositories "false";
            Acquire::AllowDowngradeToInsecureRepositories "false";
            """.trimIndent() + "\n"
        conf.parentFile?.mkdirs()
        if (!conf.isFile || conf.readText() != body) {
            conf.writeText(body)
            runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
        }
    }

    /**
     * Points an existing Apt::Key::gpgcommand line at the prefix gpg. Only an existing line is
     * replaced. If apt.conf has no such line, the regex finds nothing and the file is left as it
     * is.
     */
    private fun ensureAptGpgCommand(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val aptConf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf")
        if (!aptConf.isFile) return
        val want = "Apt::Key::gpgcommand \"$prefix/bin/gpg\";"
        val current = runCatching { aptConf.readText() }.getOrNull() ?: return
        if (current.contains(want)) return
        val updated = current.replace(Regex("Apt::Key::gpgcommand \"[^\"]+\";"), want)
        if (updated != current) aptConf.writeText(updated)
    }

    /**
     * Sets Dir::Bin::ischroot in two places. The drop-in is rewritten when its marker is missing.
     * In apt.conf the line is appended only when no Dir::Bin::ischroot setting exists at all, so
     * an apt.conf that already names another ischroot path is left alone.
     */
    private fun ensureAptIschrootConfig(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val ischroot = "$prefix/bin/ischroot"
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-ischroot")
        val body = """
            # RUNE_APT_ISCHROOT_V1
            Dir::Bin::ischroot "$ischroot";
            """.trimIndent() + "\n"
        if (!conf.isFile || !conf.readText().contains("RUNE_APT_ISCHROOT_V1")) {
            conf.parentFile?.mkdirs()
            conf.writeText(body)
            runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
        }
        val aptConf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf")
        if (aptConf.isFile) {
            val current = runCatching { aptConf.readText() }.getOrNull().orEmpty()
            if (!current.contains("Dir::Bin::ischroot")) {
                val line = "Dir::Bin::ischroot \"$ischroot\";\n"
                aptConf.writeText(current.trimEnd() + "\n" + line)
            }
        }
    }

    /**
     * Writes a drop-in that sets Dpkg::Use-Pty to 0. Once a drop-in with the marker exists, it is
     * never rewritten.
     */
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

    /**
     * Appends a PROMPT_COMMAND that runs "stty sane" to the user's .bashrc, once per marker.
     * Because the line goes at the end, it replaces any PROMPT_COMMAND set earlier in the file. A
     * missing .bashrc is not created here.
     */
    private fun ensureBashrcPromptRestore(context: Context) {
        val bashrc = File(RunePaths.homeDir(context), ".bashrc")
        if (!bashrc.isFile) return
        val text = runCatching { bashrc.readText() }.getOrNull() ?: return
        if (text.contains("RUNE_PROMPT_COMMAND_STTY")) return
        val addition = """
            PROMPT_COMMAND='stty sane 2>/dev/null || true'
            # RUNE_PROMPT_COMMAND_STTY
            """.trimIndent() + "\n"
        bashrc.writeText(text.trimEnd() + "\n" + addition)
    }

    /**
     * Adds the preload block to an existing .bashrc that lacks its marker, or seeds a complete
     * .bashrc when none exists. The block goes after line one when that line is a comment,
     * otherwise at the very top. A file that starts with "# header", for example, gets the block
     * as lines two onward.
     */
    private fun ensureBashrcLdPreload(context: Context) {
        val bashrc = File(RunePaths.homeDir(context), ".bashrc")
        if (!bashrc.isFile) {
            seedShellProfile(context, overwrite = false)
            return
        }
        val text = runCatching { bashrc.readText() }.getOrElse { return }
        if (text.contains("RUNE_LD_PRELOAD_V1")) return

        val prefix = RunePaths.prefixPath(context)
        val block = bashrcLdPreloadBlock(prefix)

        val lines = text.lines()
        val insertAt = if (lines.isNotEmpty() && lines[0].startsWith("#")) 1 else 0
        val updated = (lines.take(insertAt) + block.lines() + lines.drop(insertAt)).joinToString("\n")
        bashrc.writeText(if (updated.endsWith("\n")) updated else updated + "\n")
    }

    /**
     * Shared by seedShellProfile and ensureBashrcLdPreload. At run time the shell picks the first
     * preload library that exists, in the order linker, canonical, plain libtermux-exec.so. The
     * closing marker line is what ensureBashrcLdPreload and bashrcNeedsRewrite look for.
     */
    private fun bashrcLdPreloadBlock(prefix: String): String = """
        # Rune LD_PRELOAD — pkg-installed ELFs under Android 14+ (b214)
        export LD_LIBRARY_PATH="$prefix/lib"
        if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
        	export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
        elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
        	export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
        elif [ -f "$prefix/lib/libtermux-exec.so" ]; then
        	export LD_PRELOAD="$prefix/lib/libtermux-exec.so"
        fi
        # RUNE_LD_PRELOAD_V1
    """.trimIndent()

    // V2: enable HTTP(S) CaInfo so apt finds the CA bundle in the prefix.
    private fun ensureAptSslCaInfo(context: Context) {
        // Written once. A drop-in that carries the V2 marker is never refreshed, even if the
        // prefix path changes later.
        val prefix = RunePaths.prefixPath(context)
        val conf = File(RunePaths.prefixDir(context), "etc/apt/apt.conf.d/99rune-ssl")
        val body = """
            # RUNE_APT_SSL_HTTP_CAINFO_V2
            Acquire::http::CaInfo "$prefix/etc/tls/cert.pem";
            Acquire::https::CaInfo "$prefix/etc/tls/cert.pem";
            Acquire::https::Verify-Peer "true";
            Acquire::https::Verify-Host "true";
        """.trimIndent() + "\n"
        if (conf.isFile && conf.readText().contains("RUNE_APT_SSL_HTTP_CAINFO_V2")) return
        conf.parentFile?.mkdirs()
        conf.writeText(body)
        runCatching { Os.chmod(conf.absolutePath, 0b110_100_100) }
    }

    private fun ensureAptSources(context: Context) {
        // Sets the main source list to a single line for the main mirror, disables the x11 list
        // and links chosen_mirrors to the default mirror file.
        val etcApt = File(RunePaths.prefixDir(context), "etc/apt")
        val sourcesDir = File(etcApt, "sources.list.d")
        etcApt.mkdirs()
        sourcesDir.mkdirs()

        val mainMirror = "https://packages-cf.termux.dev/apt/termux-main"
        val staleMirrors = listOf("mirror.mephi", "termux.org", "grimler.se")
        val mainTarget = "deb $mainMirror stable main\n"

        val mainList = File(etcApt, "sources.list")
        val current = runCatching { mainList.readText() }.getOrDefault("")
        // mainOk also fails for text containing signed-by or [trusted=yes]. A line with such an
        // option before the right mirror is therefore replaced by the plain deb line.
        val mainOk = current.contains("packages-cf.termux.dev") &&
            !current.contains("signed-by") &&
            !current.contains("[trusted=yes]")
        // Rewrite unless the main mirror is already set and no stale mirror remains.
        if (!mainOk || staleMirrors.any { current.contains(it) }) {
            mainList.writeText(mainTarget)
        }

        val x11Active = File(sourcesDir, "x11.list")
        val x11Disabled = File(sourcesDir, "x11.list.disabled")
        // When only the active list exists, it is renamed to .disabled. When both exist, the
        // active one is deleted, so apt never reads x11.list either way.
        if (x11Active.isFile && !x11Disabled.isFile) {
            runCatching { x11Active.renameTo(x11Disabled) }
        } else if (x11Active.isFile) {
            runCatching { x11Active.delete() }
        }

        val termuxDir = File(RunePaths.prefixDir(context), "etc/termux")
        termuxDir.mkdirs()
        val chosenMirrors = File(termuxDir, "chosen_mirrors")
        val defaultMirror = File(termuxDir, "mirrors/default")
        // chosen_mirrors becomes a relative link (mirrors/default), so it still resolves if the
        // prefix moves. It is recreated on every pass.
        if (defaultMirror.isFile) {
            runCatching {
                if (chosenMirrors.exists()) chosenMirrors.delete()
                val rel = defaultMirror.relativeTo(termuxDir).path.replace('\\', '/')
                Os.symlink(rel, chosenMirrors.absolutePath)
            }
        }
    }

    private fun ensureTlsCerts(context: Context) {
        // cert.pem and openssl.cnf are extracted only when cert.pem is missing, so an existing
        // bundle is never replaced. The certs directory is always created because SSL_CERT_DIR in
        // the wrappers points at it.
        val prefix = RunePaths.prefixDir(context)
        val cert = File(prefix, "etc/tls/cert.pem")
        val certs = File(prefix, "etc/tls/certs")
        if (!cert.isFile) {
            extractZipEntries(
                context,
                loadBootstrapBytes(context),
                setOf("etc/tls/cert.pem", "etc/tls/openssl.cnf"),
            )
        }
        certs.mkdirs()
        if (cert.isFile) {
            runCatching { Os.chmod(cert.absolutePath, 0b110_100_100) }
        }
    }

    private fun patchRuneWakeLock(context: Context) {
        // Replaces termux-wake-lock and termux-wake-unlock with scripts that start this app's
        // shell service. The lock script is rewritten when it lacks the V3 marker or does not
        // mention the current package name, so scripts written for another package name are
        // regenerated.
        val wakeLock = File(RunePaths.prefixDir(context), "bin/termux-wake-lock")
        val wakeUnlock = File(RunePaths.prefixDir(context), "bin/termux-wake-unlock")
        if (!wakeLock.isFile) return

        val existing = runCatching { wakeLock.readText() }.getOrElse { return }
        val pkg = context.packageName
        val needsPatch = !existing.contains("RUNE_WAKE_LOCK_V3") ||
            !existing.contains(pkg)
        if (!needsPatch) return

        val serviceComponent = RuneShellService.serviceComponent(pkg)
        val acquireAction = "com.eldafen.RUNE_WAKE_LOCK"
        val releaseAction = "com.eldafen.RUNE_WAKE_UNLOCK"

        // In these raw strings, ${'$'} produces a literal dollar sign, so the shell sees
        // ${RUNE__USER_ID:-}. The case statement sets the user id to 0 when it is empty, contains
        // a non-digit or has a leading zero: "10" is kept, while "010" and "a1" become 0. The lock
        // script tries am startservice first and falls back to am start-foreground-service.
        wakeLock.writeText(
            """
            #!/system/bin/sh
            # RUNE_WAKE_LOCK_V3
            # RUNE_PREFIX_SHEBANG_V1
            if [ $# != 0 ]; then
            	echo 'usage: termux-wake-lock'
            	echo 'Acquire the Rune wake lock to prevent the CPU from sleeping.'
            	exit 1
            fi
            case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
            am startservice \
            	--user "${'$'}RUNE__USER_ID" \
            	-a "$acquireAction" \
            	-n "$serviceComponent" \
            	> /dev/null 2>&1 \
            	|| am start-foreground-service \
            	--user "${'$'}RUNE__USER_ID" \
            	-a "$acquireAction" \
            	-n "$serviceComponent" \
            	> /dev/null 2>&1
            exit ${'$'}?
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(wakeLock.absolutePath, 0b111_101_101) }

        // The unlock script is rewritten only when it already exists, and it has no
        // foreground-service fallback.
        if (wakeUnlock.isFile) {
            wakeUnlock.writeText(
                """
                #!/system/bin/sh
                # RUNE_WAKE_LOCK_V3
                # RUNE_PREFIX_SHEBANG_V1
                if [ $# != 0 ]; then
                	echo 'usage: termux-wake-unlock'
                	echo 'Release the Rune wake lock to allow the CPU to sleep.'
                	exit 1
                fi
                case "${'$'}{RUNE__USER_ID:-}" in ''|*[!0-9]*|0[0-9]*) RUNE__USER_ID=0;; esac
                am startservice \
                	--user "${'$'}RUNE__USER_ID" \
                	-a "$releaseAction" \
                	-n "$serviceComponent" \
                	> /dev/null 2>&1
                exit ${'$'}?
                """.trimIndent() + "\n",
            )
            runCatching { Os.chmod(wakeUnlock.absolutePath, 0b111_101_101) }
        }
    }

    private fun ensurePkgPipeline(context: Context) {
        // The order of these calls matters. The coreutils seed copies bin/coreutils into libexec
        // while it is still the ELF, before repairCoreutilsMasterWrap in the next call can turn it
        // into a wrapper. ensurePkgWrapper moves pkg to pkg.real before the pkg.real restores and
        // patches run. pinPkgRealPrefixDefault runs after ensurePkgMirrorPaths, which turns the
        // pinned prefix path into $PREFIX.
        ensureCoreutilsLibexecSeed(context)
        ensureCoreutilsLinker64Wrap(context)
        ensureCoreutilsSymlinkSweep(context)
        ensureTermuxBootstrapExecutable(context)
        ensurePkgCriticalCoreutilsRefresh(context)
        ensureStandaloneElfLinker64Wrap(context)
        ensureDpkgHelperLinker64Wrap(context)
        ensurePkgInstalledElfLinker64Wrap(context)
        ensureBracketLinker64Wrap(context)
        ensurePkgWrapper(context)
        ensurePkgRealRestore(context)
        ensurePkgRealPreload(context)
        ensurePkgScriptsPatched(context)
        ensurePrefixScriptShebangs(context)
        ensurePy3compileBodyRestore(context)
        ensurePythonBinScriptsRunnable(context)
        ensureTermuxAmWrapper(context)
        ensureDpkgMaintainerScriptsRunnable(context)
        ensureDpkgMaintScriptPatchHook(context)
        RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
        ensurePkgMirrorCurl(context)
        ensurePkgMirrorPaths(context)
        pinPkgRealPrefixDefault(context)
        ensureTlsCerts(context)
        ensureAptSslCaInfo(context)
        ensureAptIschrootConfig(context)
        ensureAptDpkgPtyConfig(context)
        ensureBashrcLdPreload(context)
        ensureBashrcPromptRestore(context)
        ensureAptWrappers(context)
        ensureAptMethodLinker64Wrap(context)
        ensureGpgvAptMethod(context)
        ensureAptGpgCommand(context)
        ensureGpgLinker64Wrap(context)
        RuneGitInstaller.ensureGitPipeline(context)
        RuneSshInstaller.ensureSshPipeline(context)
        ensureIschrootWrap(context)
        ensureUpdateAlternativesWrap(context)
        fixDoublePipeInBinWrappers(context)
        // The audit runs last. It runs earlier steps again only for the broken states it detects.
        ensurePkgRegressionAudit(context)
    }

    /**
     * Looks for file states that the earlier steps should have removed, logs each hit as
     * REGRESSION and reruns only the steps that repair it. Each file is read defensively, and
     * unreadable text counts as empty, so a missing file fails the marker checks instead of
     * throwing.
     */
    private fun ensurePkgRegressionAudit(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")

        val pkgReal = File(bin, "pkg.real")
        if (pkgReal.isFile) {
            val text = pkgReal.runCatching { readText() }.getOrNull().orEmpty()
            // Python-wrapped if the marker is present; otherwise fall back to a structural heuristic.
            val isPy = text.contains("RUNE_PYTHON_SCRIPT_V1") ||
                (text.contains("exec ") && text.contains("python3") && text.contains("pkg.real"))
            if (isPy) {
                Log.w(TAG, "REGRESSION: pkg.real python-wrapped — restoring")
                ensurePkgRealRestore(context)
                ensurePkgRealPreload(context)
                ensurePkgScriptsPatched(context)
                ensurePkgMirrorCurl(context)
                ensurePkgMirrorPaths(context)
                pinPkgRealPrefixDefault(context)
            } else if (text.contains(": \"\${PREFIX:=\$PREFIX}\"")) {
                Log.w(TAG, "REGRESSION: pkg.real PREFIX rot — re-pinning")
                pinPkgRealPrefixDefault(context)
            }
        }

        val dpkg = File(bin, "dpkg")
        if (dpkg.isFile) {
            val text = dpkg.runCatching { readText() }.getOrNull().orEmpty()
            // The current dpkg wrapper must carry all four of these markers.
            val dpkgOk = text.contains("--force-script-chrootless") &&
                text.contains("RUNE_DPKG_NO_PRELOAD_V1") &&
                text.contains("RUNE_DPKG_MAINT_HOOK_V1") &&
                text.contains("RUNE_DPKG_CONFIGURE_RETRY_V1")
            if (!dpkgOk) {
                Log.w(TAG, "REGRESSION: dpkg wrapper missing chrootless/no-preload/hook/retry — refreshing")
                ensureAptWrappers(context)
                ensureDpkgMaintScriptPatchHook(context)
            }
        }

        // A hook counts as current only if it carries the V2, bridge-sync and no-basename markers.
        // ensureDpkgMaintScriptPatchHook writes all three.
        val maintHook = File(RunePaths.prefixDir(context), "libexec/rune-patch-dpkg-maint.sh")
        if (!maintHook.isFile) {
            Log.w(TAG, "REGRESSION: dpkg maint hook missing — writing V2")
            ensureDpkgMaintScriptPatchHook(context)
            RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
        } else {
            val hookSrc = maintHook.runCatching { readText() }.getOrNull().orEmpty()
            if (!hookSrc.contains("RUNE_DPKG_BRIDGE_SYNC_V1") ||
                !hookSrc.contains("RUNE_DPKG_MAINT_HOOK_V2") ||
                !hookSrc.contains("RUNE_DPKG_MAINT_NO_BASENAME_V1")
            ) {
                Log.w(TAG, "REGRESSION: dpkg maint hook stale (need V2 + bridge + no-basename) — refreshing")
                ensureDpkgMaintScriptPatchHook(context)
                RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
            }
        }

        // A helper counts as stale when bin still holds the raw ELF, or holds a script without
        // either linker64 wrap marker. A missing helper is not stale.
        val staleDpkgHelper = dpkgHelperBins.any { name ->
            val f = File(bin, name)
            if (!f.isFile) {
                false
            } else if (fileIsElf(f)) {
                true
            } else {
                val t = f.runCatching { readText() }.getOrNull().orEmpty()
                !t.contains("RUNE_DPKG_HELPER_LINKER64_WRAP_V2") &&
                    !t.contains("RUNE_DPKG_HELPER_LINKER64_WRAP_V1")
            }
        }
        if (staleDpkgHelper) {
            Log.w(TAG, "REGRESSION: dpkg helper missing linker64 wrap — refreshing")
            ensureDpkgHelperLinker64Wrap(context)
        }

        // ── update-alternatives wrapper regression audit ─────────────────────
        val ua = File(bin, "update-alternatives")
        val uaReal = File(bin, "update-alternatives.real")
        val uaLibexec = File(RunePaths.prefixDir(context), "libexec/rune-bin/update-alternatives")
        val uaAnyPresent = ua.isFile || uaReal.isFile || uaLibexec.isFile
        // Refreshes when the wrapper marker is missing, or when update-alternatives.real is absent
        // or not an ELF.
        if (uaAnyPresent) {
            val uaText = ua.runCatching { readText() }.getOrNull().orEmpty()
            val uaRealOk = uaReal.isFile && fileIsElf(uaReal)
            // Re-run if wrap marker absent OR .real is not a valid ELF.
            if (!uaText.contains(MARKER_UPDATE_ALT_WRAP) || !uaRealOk) {
                Log.w(TAG, "REGRESSION: update-alternatives missing root-relative wrap/ELF — refreshing")
                ensureUpdateAlternativesWrap(context)
            }
        }

        // ── py3compile body regression audit ─────────────────
        // Restore when the body is missing, Python-wrapped, or no longer looks like a Python script.
        val py3Body = File(bin, "py3compile.body")
        if (!py3Body.isFile ||
            py3Body.runCatching { readText() }.getOrNull()
                ?.contains("RUNE_PYTHON_SCRIPT_V1") == true ||
            py3Body.runCatching { readText() }.getOrNull()
                ?.let { !looksLikePythonScript(it) } == true
        ) {
            Log.w(TAG, "REGRESSION: py3compile.body missing or corrupt — restoring")
            ensurePy3compileBodyRestore(context)
        }

        // Postinst scripts patched by an older maintainer-script version are upgraded to V5.
        val dpkgInfoDir = File(RunePaths.prefixDir(context), "var/lib/dpkg/info")
        // One postinst with an older RUNE_DPKG_MAINT_ marker and no V5 marker is enough to run
        // ensureDpkgMaintainerScriptsRunnable over the whole info directory.
        val needsMaintScriptRefix = dpkgInfoDir.isDirectory &&
            (dpkgInfoDir.listFiles()?.any { f ->
                f.isFile && f.name.endsWith(".postinst") &&
                    f.runCatching { readText() }.getOrNull().orEmpty()
                        .let { t -> t.contains("RUNE_DPKG_MAINT_") && !t.contains("RUNE_DPKG_MAINT_V5") }
            } == true)
        if (needsMaintScriptRefix) {
            Log.w(TAG, "REGRESSION: stale postinst V3/V4 — upgrading to V5")
            ensureDpkgMaintainerScriptsRunnable(context)
        }

        val bridgeUsr = RuneAptBinaryPatch.bridgeUsrDir()
        val hybridMarker = File(bridgeUsr, ".RUNE_USR_HYBRID_BRIDGE_V1")
        // The bridge must be a real directory holding the hybrid marker, not a link. When it is,
        // the maintainer executors are only synced.
        if (!hybridMarker.isFile || Files.isSymbolicLink(bridgeUsr.toPath())) {
            Log.w(TAG, "REGRESSION: termux usr bridge not hybrid — refreshing Layer K bridge")
            RuneAptBinaryPatch.ensureTermuxUsrHybridBridge(context)
        } else {
            RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
        }

        val gitHttps = File(RunePaths.prefixDir(context), "libexec/git-core/git-remote-https")
        // If git-remote-https is still a link, the whole git pipeline runs again. If it is not a
        // link but isn't executable, only the helper modes are set.
        if (gitHttps.exists() && Files.isSymbolicLink(gitHttps.toPath())) {
            Log.w(TAG, "REGRESSION: git-remote-https still symlink — re-running git pipeline")
            RuneGitInstaller.ensureGitPipeline(context)
        } else if (!RuneGitInstaller.gitRemoteHttpsExecutable(context)) {
            Log.w(TAG, "REGRESSION: git-remote-https not executable — fixing git helpers")
            RuneGitInstaller.ensureGitHelperExecutables(context)
        }

        if (!RuneSshInstaller.sshConfigPatched(context)) {
            Log.w(TAG, "REGRESSION: ssh_config still has com.termux paths — re-running ssh pipeline")
            RuneSshInstaller.ensureSshPipeline(context)
        }

        val am = File(bin, "am")
        if (am.isFile) {
            val text = am.runCatching { readText() }.getOrNull().orEmpty()
            if (text.contains("RUNE_PYTHON_SCRIPT_V1")) {
                Log.w(TAG, "REGRESSION: bin/am python-wrapped — restoring termux-am shell wrapper")
                ensureTermuxAmWrapper(context)
            }
        }
    }

    /**
     * Copies bin/coreutils into libexec/rune-bin once, with mode 0755. An existing libexec copy is
     * never replaced here, even if it differs.
     */
    private fun ensureCoreutilsLibexecSeed(context: Context) {
        val libexecBin = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        libexecBin.mkdirs()
        val dest = File(libexecBin, "coreutils")
        if (dest.isFile) return
        val seed = File(RunePaths.prefixDir(context), "bin/coreutils")
        if (!seed.isFile) return
        seed.copyTo(dest, overwrite = true)
        dest.runCatching { Os.chmod(absolutePath, 0b111_101_101) }
    }

    /**
     * Decides whether apt, apt-get, apt-cache and dpkg need new wrappers. A name triggers
     * patchAptWrappers when it is still an ELF, is empty, or is a script missing a required
     * string. A missing file does not trigger it. One stale name is enough to rewrite all four.
     */
    private fun ensureAptWrappers(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")
        val needsWrap = listOf("apt", "apt-get", "apt-cache", "dpkg").any { name ->
            val f = File(bin, name)
            if (!f.isFile) false
            else {
                if (fileIsElf(f)) true
                else {
                    val t = f.runCatching { readText() }.getOrDefault("")
                    if (t.isEmpty()) true
                    else if (name == "dpkg") {
                        // This dpkg test needs the shebang and --root=, plus the hook and retry
                        // markers that the audit checks.
                        !(t.startsWith("#!/system/bin/sh") &&
                            t.contains("RUNE_DPKG_NO_PRELOAD_V1") &&
                            t.contains("RUNE_DPKG_MAINT_HOOK_V1") &&
                            t.contains("RUNE_DPKG_CONFIGURE_RETRY_V1") &&
                            t.contains("--root=") &&
                            t.contains("--force-script-chrootless"))
                    } else {
                        // The required strings are ones the wrappers from patchAptWrappers
                        // contain, so a freshly written wrapper passes and is not rewritten on the
                        // next pass.
                        !(t.startsWith("#!/system/bin/sh") &&
                            t.contains("TMPDIR") &&
                            t.contains("gpgcommand") &&
                            t.contains("LD_PRELOAD") &&
                            t.contains("SSL_CERT_FILE") &&
                            t.contains("RUNE_APT_LINKER64_WRAP") &&
                            t.contains("export PATH=") &&
                            t.contains("Acquire::http::CaInfo") &&
                            t.contains("APT_CONFIG") &&
                            t.contains("DEBIAN_FRONTEND") &&
                            t.contains("Dir::Bin::ischroot"))
                    }
                }
            }
        }
        if (needsWrap) patchAptWrappers(context)
    }

    /**
     * Moves the original `pkg` script to `pkg.real` and replaces `pkg` with a
     * wrapper that sources it through the linker and bash with the termux-exec
     * preload set. Skips the rewrite when the current wrapper is already in place.
     */
    private fun ensurePkgWrapper(context: Context) {
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val pkg = File(binDir, "pkg")
        val pkgReal = File(binDir, "pkg.real")
        if (!pkg.isFile) return
        // An unreadable pkg stops the method before anything is renamed.
        val head = runCatching { pkg.readText().lineSequence().firstOrNull() ?: "" }.getOrNull() ?: return
        val body = runCatching { pkg.readText() }.getOrNull().orEmpty()
        // All four must hold. A wrapper whose pkg.real is gone is not renamed, and the pkg.real
        // check then leaves it as it is.
        val alreadyWrapper = head.startsWith("#!/system/bin/sh") &&
            pkgReal.isFile &&
            body.contains("RUNE_PKG_WRAPPER_V4") &&
            body.contains("--noprofile")
        if (alreadyWrapper) return
        // An existing pkg.real is never overwritten, and an ELF pkg or an existing wrapper is left
        // in place rather than renamed.
        if (!pkgReal.isFile && !fileIsElf(pkg) && !body.contains("RUNE_PKG_WRAPPER_")) {
            pkg.renameTo(pkgReal)
        }
        // If pkg.real still doesn't exist, for example because pkg is an ELF, pkg is left as it
        // is.
        if (!pkgReal.isFile) return
        // The wrapper re-executes bash through the linker with -c. The word pkg after the command
        // string becomes $0 and the user's arguments become $1 onwards, which the sourced pkg.real
        // sees as its own arguments. The single-quoted values inside the double-quoted -c string
        // are expanded by the outer sh, so bash receives concrete paths.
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
        // pkg.real counts as corrupted when it carries the Python-wrapper marker or looks like a
        // script that execs python3 on pkg.real. The saved body is path-patched, and the restore
        // marker is inserted after the first "set -eu" line, or as line two when there is none. A
        // body with a shebang and then "set -eu" gets the marker as line three.
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val pkgReal = File(binDir, "pkg.real")
        val body = File(binDir, "pkg.real.body")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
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
        // The block goes after the first two lines of pkg.real. Scripts with fewer than two lines
        // are skipped, and the marker makes this a one-time change.
        val prefix = RunePaths.prefixPath(context)
        val pkgReal = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
        if (text.contains("RUNE_PKG_REAL_PRELOAD")) return
        val lines = text.lines()
        if (lines.size < 2) return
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
        // Replaces the timeout-wrapped curl call once. The line `timeout "$((timeout + 1))" curl
        // \` becomes a marker comment, then `curl \`, then a tab-indented `--max-time "$((timeout
        // + 1))" \`, so the rest of the continued command stays as it was. If the line is not
        // found, nothing changes.
        val pkgReal = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!pkgReal.isFile) return
        val text = runCatching { pkgReal.readText() }.getOrNull() ?: return
        if (text.contains("RUNE_PKG_MIRROR_CURL")) return
        val needle = "timeout \"\$((timeout + 1))\" curl \\"
        if (!text.contains(needle)) return
        val replacement =
            "# RUNE_PKG_MIRROR_CURL\ncurl \\\n\t--max-time \"\$((timeout + 1))\" \\"
        val patched = text.replace(needle, replacement)
        if (patched != text) pkgReal.writeText(patched)
    }

    /**
     * Delegates to configureTermuxMirror with no extra steps.
     */
    private fun configurePrefix(context: Context) {
        configureTermuxMirror(context)
    }

    /**
     * True when the native-libs stamp is missing, `etc/profile` is missing or
     * lacks its login hooks, or the login file is missing.
     */
    private fun needsBootstrapZipRestore(context: Context): Boolean {
        // Checks in this order: the native-libs stamp, whether etc/profile exists, whether its
        // text still contains "login hooks disabled" or lacks "profile.d", and finally whether the
        // login file exists. The first failing check returns true.
        val nativeLibsStamp = File(RunePaths.prefixDir(context), ".rune-native-libs-restored")
        if (!nativeLibsStamp.exists()) return true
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
    private fun restoreCorruptedNativeLibsIfNeeded(context: Context, zipBytes: ByteArray?) {
        // Runs at most once per prefix, because the stamp is written unconditionally after the
        // extraction. Every lib/ entry is written over the existing file, then modes are reset and
        // sh is relinked to dash.
        val stamp = File(RunePaths.prefixDir(context), ".rune-native-libs-restored")
        if (stamp.exists()) return
        extractZipEntries(context, zipBytes, prefixEntryFilter = { it.startsWith("lib/") })
        chmodPrefixTree(RunePaths.prefixDir(context))
        ensureShSymlink(context)
        stamp.writeText("termux-mirror-v7")
    }

    private fun restoreTermuxLoginFilesIfNeeded(context: Context, zipBytes: ByteArray?) {
        // Extracts the loginRestorePaths entries again when the login file is missing, or
        // etc/profile is missing, contains "login hooks disabled" or lacks any "profile.d"
        // reference. The extracted files replace edited copies, and patchLoginForRune later
        // rewrites the login script if it fails its checks.
        val loginFile = RunePaths.loginPath(context)
        val profile = File(RunePaths.prefixDir(context), "etc/profile")
        val profileBroken = !profile.isFile ||
            profile.readText().contains("login hooks disabled") ||
            !profile.readText().contains("profile.d")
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
        // When no bytes are passed, the bootstrap is loaded again, which may mean a download. If
        // none can be loaded, nothing happens. Any exception ends the walk silently, so entries
        // after the failing one are skipped. Existing files are truncated and keep their modes;
        // new files get default modes.
        val bytes = zipBytes ?: loadBootstrapBytes(context) ?: return
        runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    val want = when {
                        // pathFilter wins when both filters are given. With neither filter, no
                        // entry matches.
                        pathFilter != null -> entry.name in pathFilter
                        prefixEntryFilter != null -> prefixEntryFilter(entry.name)
                        else -> false
                    }
                    if (want && !entry.isDirectory) {
                        val target = File(RunePaths.prefixDir(context), entry.name)
                        target.parentFile?.mkdirs()
                        // copyTo reads only the current entry, because ZipInputStream reports end
                        // of stream at each entry boundary.
                        FileOutputStream(target).use { zis.copyTo(it) }
                    }
                    entry = zis.nextEntry
                }
            }
        }
    }

    /**
     * Rewrites old prefix paths in text files under selected prefix subtrees. A file is rewritten
     * only when it contains an old marker and patchText changes it. shouldSkipPatch keeps
     * libraries, archives, images, ELFs in bin and files with NUL bytes out of this pass.
     */
    private fun patchTermuxPaths(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        val legacyMarkers = RuneTermuxPaths.replacements(context).map { (old, _) -> old }
        listOf("bin", "etc", "libexec", "lib/pkgconfig", "lib/apt", "var", "share").forEach { rel ->
            File(prefixRoot, rel).takeIf { it.exists() }?.walkTopDown()?.forEach { file ->
                if (!file.isFile || shouldSkipPatch(file)) return@forEach
                val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
                if (!legacyMarkers.any { marker -> text.contains(marker) }) return@forEach
                val patched = RuneTermuxPaths.patchText(text, context)
                if (patched != text) file.writeText(patched)
            }
        }
    }

    /** dpkg: unset LD_PRELOAD + re-apply Termux maintainer patches on half-configured packages. */
    private fun wrapDpkgNoPreload(context: Context, prefix: String, dpkgArgs: String) {
        // Moves the dpkg ELF to dpkg.real once and writes bin/dpkg as a script. With no dpkg.real
        // and no ELF at dpkg, nothing is written. The script runs the hook, then dpkg.real, then
        // the hook again, and on failure tries --configure -a. If an install exits 1 because of a
        // postinst, the second hook run patches that script. When --configure -a then exits 0, the
        // wrapper exits 0; otherwise it exits 1.
        val cache = context.cacheDir.absolutePath
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val dpkg = File(binDir, "dpkg")
        val real = File(binDir, "dpkg.real")
        if (!real.isFile) {
            if (!dpkg.isFile || !fileIsElf(dpkg)) return
            dpkg.renameTo(real)
        }
        // Kotlin fills in $dpkgArgs, $prefix and $cache when the script is written, so the
        // dpkg.real path and the --root value are fixed in the file. Every ${'$'} produces a shell
        // variable that is resolved when the script runs.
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
        runCatching { Os.chmod(dpkg.absolutePath, 493) }
    }

    /** Wraps the dpkg helper binaries so they run via linker64. */
    private fun ensureDpkgHelperLinker64Wrap(context: Context) {
        // Each helper is handled independently, so a helper without any ELF source is skipped and
        // the others are still wrapped.
        val prefix = RunePaths.prefixPath(context)
        dpkgHelperBins.forEach { name -> wrapDpkgHelperNoPreload(context, prefix, name) }
    }

    private fun wrapDpkgHelperNoPreload(context: Context, prefix: String, name: String) {
        // Makes sure a helper ELF exists as bin/NAME.real and as a libexec/rune-bin copy, then
        // writes bin/NAME as a wrapper. The wrapper clears LD_PRELOAD and runs the libexec copy
        // through the linker, or NAME.real when the copy is missing. A V2 wrapper with either ELF
        // present is left alone.
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val libexec = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        val bin = File(binDir, name)
        val realFile = File(binDir, "$name.real")
        val libexecReal = File(libexec, name)
        if (!bin.isFile && !realFile.isFile && !libexecReal.isFile) return

        val wrapper = runCatching { bin.readText() }.getOrNull().orEmpty()
        if (wrapper.contains("RUNE_DPKG_HELPER_LINKER64_WRAP_V2") &&
            (realFile.isFile || libexecReal.isFile)
        ) {
            return
        }

        // NAME.real comes from the first source available: an ELF already in bin (renamed), an ELF
        // libexec copy (copied), then bin/NAME from the zip. If the zip copy isn't an ELF and
        // there is no libexec copy, the helper stays unwrapped.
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
        // The libexec copy is refreshed from NAME.real only when it is missing or not an ELF. An
        // existing ELF copy is kept even if it differs.
        if (realFile.isFile && (!libexecReal.isFile || !fileIsElf(libexecReal))) {
            libexec.mkdirs()
            runCatching {
                realFile.copyTo(libexecReal, overwrite = true)
                Os.chmod(libexecReal.absolutePath, 493)
            }
        }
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

    /**
     * Rebuilds the dpkg wrapper and the apt, apt-get and apt-cache wrappers. dpkg gets --root set
     * to the app data root plus --force-script-chrootless, so maintainer scripts are not run
     * inside a chroot of that root. apt gets every directory option on its command line as well as
     * in apt.conf.
     */
    private fun patchAptWrappers(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val cache = context.cacheDir.absolutePath
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val chrootRoot = "/data/data/com.eldafen.app"
        val dpkgArgs =
            buildString {
                append("--admindir=\"$prefix/var/lib/dpkg\" ")
                append("--root=\"$chrootRoot\" ")
                append("--force-not-root ")
                append("--force-script-chrootless")
            }
        wrapDpkgNoPreload(context, prefix, dpkgArgs)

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

        // Same rename-once rule as the dpkg wrapper: with no NAME.real and no ELF at NAME, the
        // name is skipped. Unlike the dpkg wrapper, this one keeps a caller's LD_PRELOAD and
        // chooses a termux-exec library only when none is set. It then runs the .real ELF through
        // the linker, with the apt options before the user's arguments.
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

    // Keeps the coreutils and applet wrappers under the prefix's bin directory in step with the
    // ELF copies in libexec/rune-bin, which the wrappers run through the system linker.
    private fun ensureCoreutilsLinker64Wrap(context: Context) {
        // Each applet present in bin gets its own copy of the coreutils ELF in libexec. Its bin
        // entry is rewritten when it is a link, is a stale wrapper, lacks LD_PRELOAD, or points at
        // another applet's copy.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val elf = File(libexec, "coreutils")
        if (!elf.isFile) {
            val bootstrapElf = File(prefixDir, "bin/coreutils")
            if (bootstrapElf.isFile) {
                bootstrapElf.copyTo(elf, overwrite = true)
                runCatching { Os.chmod(elf.absolutePath, 493) }
            }
        }
        if (!elf.isFile) return
        for (name in coreutilsApplets) {
            val bin = File(prefixDir, "bin/$name")
            if (!bin.exists()) continue
            val elfForApplet = File(libexec, name)
            ensureCoreutilsLibexecElf(elf, elfForApplet)
            if (!elfForApplet.isFile) continue
            // A link is removed before the rewrite, because writing to it would go through to the
            // link's target.
            val isSymlink = runCatching {
                java.nio.file.Files.isSymbolicLink(bin.toPath())
            }.getOrDefault(false)
            if (isSymlink) {
                bin.delete()
            }
            val content = if (bin.isFile) runCatching { bin.readText() }.getOrDefault("") else ""
            // A wrapper for any other applet that still runs the yes or rm copy, or assigns
            // A="yes", is treated as wrong and rewritten.
            val wrongYesElf = name != "yes" && (
                content.contains("libexec/rune-bin/yes\"") ||
                    content.contains("A=\"yes\"")
            )
            val wrongRmElf = name != "rm" && content.contains("libexec/rune-bin/rm\"")
            val wrongAppletElf = elfForApplet.isFile && content.isNotEmpty() &&
                !content.contains(elfForApplet.absolutePath)
            val needsWrap = isSymlink ||
                (
                    linker64WrapNeedsV4Refresh(content) ||
                    (!content.contains("LD_PRELOAD") || wrongRmElf || wrongYesElf || wrongAppletElf)
                    )
            if (!needsWrap) continue
            writeLinker64BinWrap(
                prefix = prefix,
                bin = bin,
                elf = elfForApplet,
            )
        }
        repairCoreutilsMasterWrap(prefix, prefixDir, libexec, elf)
    }

    /**
     * Replaces every link in bin whose target mentions coreutils, including names that are not in
     * coreutilsApplets, with a wrapper around a copy of the coreutils ELF named after the link.
     */
    private fun ensureCoreutilsSymlinkSweep(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        val coreutilsElf = File(libexec, "coreutils")
        if (!coreutilsElf.isFile) return

        val binDir = File(prefixDir, "bin")
        if (!binDir.isDirectory) return

        for (bin in binDir.listFiles().orEmpty()) {
            if (!java.nio.file.Files.isSymbolicLink(bin.toPath())) continue
            val target = runCatching {
                java.nio.file.Files.readSymbolicLink(bin.toPath()).toString()
            }.getOrNull() ?: continue
            if (!target.contains("coreutils")) continue

            val applet = bin.name
            bin.delete()

            val libexecElf = File(libexec, applet)
            ensureCoreutilsLibexecElf(coreutilsElf, libexecElf)
            if (!libexecElf.isFile) continue

            writeLinker64BinWrap(
                prefix = prefix,
                bin = bin,
                elf = libexecElf,
            )
        }
    }

    /**
     * Rewrites bin/coreutils as a wrapper that runs the libexec coreutils ELF with the arguments
     * unchanged. A link or a missing file is left alone. The rewrite happens when the dispatch
     * marker is absent, or when the text picks an applet through yes, basename or a quoted $0.
     */
    private fun repairCoreutilsMasterWrap(
        prefix: String,
        prefixDir: File,
        libexec: File,
        coreutilsElf: File,
    ) {
        val master = File(prefixDir, "bin/coreutils")
        if (!master.isFile || java.nio.file.Files.isSymbolicLink(master.toPath())) {
            return
        }
        val content = runCatching { master.readText() }.getOrDefault("")
        // The master wrapper must dispatch directly and never by applet name.
        val shouldRepair = content.contains("libexec/rune-bin/yes\"") ||
            content.contains("A=\"yes\"") ||
            content.contains("A=\$(basename") ||
            content.contains("\"\$0\"") ||
            !content.contains("RUNE_COREUTILS_DISPATCH")
        if (!shouldRepair) return

        val elf = if (coreutilsElf.isFile) coreutilsElf else File(libexec, "coreutils")
        if (!elf.isFile) return

        master.writeText(
            """
            #!/system/bin/sh
            # RUNE_COREUTILS_DISPATCH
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
            exec "${'$'}_linker" "${'$'}E" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(master.absolutePath, 493) }
    }

    /**
     * True for empty text, for text without the V4 marker, for text still naming V2 or V3, and for
     * text with an A=" assignment or a quoted $0. writeLinker64BinWrap writes the V4 marker and
     * uses neither form, so a freshly written wrapper returns false here.
     */
    private fun linker64WrapNeedsV4Refresh(content: String): Boolean =
        content.isEmpty() ||
            !content.contains("RUNE_BIN_LINKER64_WRAP_V4") ||
            content.contains("RUNE_BIN_LINKER64_WRAP_V3") ||
            content.contains("RUNE_BIN_LINKER64_WRAP_V2") ||
            content.contains("A=\"") ||
            content.contains("\"\$0\"")

    /**
     * A copy that isn't an ELF, or whose size differs from the coreutils ELF, is deleted and
     * copied again. Size is the only comparison, so a same-sized copy is kept.
     */
    private fun ensureCoreutilsLibexecElf(coreutilsElf: File, libexecElf: File) {
        if (!coreutilsElf.isFile) return
        val coreutilsSize = coreutilsElf.length()
        if (libexecElf.isFile) {
            val shouldReplace = !fileIsElf(libexecElf) || libexecElf.length() != coreutilsSize
            if (shouldReplace) {
                libexecElf.delete()
            }
        }
        if (!libexecElf.isFile) {
            coreutilsElf.copyTo(libexecElf, overwrite = true)
            runCatching { Os.chmod(libexecElf.absolutePath, 493) }
        }
    }

    /**
     * For the applets pkg depends on, an ELF bin entry or a stale wrapper forces a fresh libexec
     * copy. Unlike ensureCoreutilsLinker64Wrap, the existing copy is always deleted first, then
     * copied and wrapped again.
     */
    private fun ensurePkgCriticalCoreutilsRefresh(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val coreutilsElf = File(prefixDir, "libexec/rune-bin/coreutils")
        if (!coreutilsElf.isFile) return
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        for (applet in pkgCriticalApplets) {
            val bin = File(prefixDir, "bin/$applet")
            if (!bin.isFile) continue
            val elf = File(libexec, applet)
            val content = runCatching { bin.readText() }.getOrDefault("")
            val needsWrap = fileIsElf(bin) ||
                linker64WrapNeedsV4Refresh(content)
            if (!needsWrap) continue
            if (elf.isFile) {
                elf.delete()
            }
            ensureCoreutilsLibexecElf(coreutilsElf, elf)
            if (!elf.isFile) continue
            writeLinker64BinWrap(prefix, bin, elf)
        }
    }

    /**
     * Wraps [ and test as separate copies of coreutils. Each wrapper must name its own copy, so a
     * [ wrapper that runs rune-bin/test, or the reverse, is rewritten.
     */
    private fun ensureBracketLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val libexec = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        val containerElf = File(libexec, "coreutils")
        libexec.mkdirs()
        if (!containerElf.isFile) {
            val fromBootstrap = File(RunePaths.prefixDir(context), "bin/coreutils")
            if (fromBootstrap.isFile) {
                fromBootstrap.copyTo(containerElf, overwrite = true)
            }
        }
        for (name in listOf("[", "test")) {
            val elf = File(libexec, name)
            if (!elf.isFile && containerElf.isFile) {
                containerElf.copyTo(elf, overwrite = true)
                runCatching { Os.chmod(elf.absolutePath, 493) }
            }
            val bin = File(RunePaths.prefixDir(context), "bin/$name")
            if (java.nio.file.Files.isSymbolicLink(bin.toPath())) {
                bin.delete()
            }
            val content = runCatching { bin.readText() }.getOrDefault("")
            val wrongAppletElf = when (name) {
                "[" -> content.contains("rune-bin/test\"")
                "test" -> content.contains("rune-bin/[\"")
                else -> false
            }
            val needsWrap = !bin.isFile ||
                fileIsElf(bin) ||
                linker64WrapNeedsV4Refresh(content) ||
                !content.contains("LD_PRELOAD") ||
                wrongAppletElf ||
                !content.contains(elf.absolutePath)
            if (!needsWrap || !elf.isFile) continue
            writeLinker64BinWrap(prefix, bin, elf)
        }
    }

    /**
     * For each standalone tool, finds a real ELF source, keeps the libexec copy in step by size
     * and rewrites bin/NAME when needed. containerSize is -1 when no coreutils copy exists, which
     * turns off the coreutils-size comparisons.
     */
    private fun ensureStandaloneElfLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val containerElf = File(libexec, "coreutils")
        val containerSize = if (containerElf.isFile) containerElf.length() else -1L
        for (name in standaloneElfBins) {
            val elf = File(libexec, name)
            val source = resolveStandaloneElfSource(
                context,
                name,
                elf,
                containerSize,
            ) ?: continue
            if (!elf.isFile || elf.length() != source.length()) {
                source.copyTo(elf, overwrite = true)
                runCatching { Os.chmod(elf.absolutePath, 493) }
            }
            val bin = File(prefixDir, "bin/$name")
            if (!bin.isFile) continue
            val content = runCatching { bin.readText() }.getOrDefault("")
            val wrongFileAppletElf = content.contains("rune-bin/rm\"")
            // A wrapper that names the coreutils copy, or a libexec copy with exactly the
            // coreutils size, is treated as running coreutils in place of the tool.
            val wrongContainer = content.contains("rune-bin/coreutils\"") ||
                (containerSize > 0 && elf.length() == containerSize)
            val needsWrap = fileIsElf(bin) ||
                linker64WrapNeedsV4Refresh(content) ||
                !content.contains("LD_PRELOAD") ||
                wrongFileAppletElf ||
                wrongContainer ||
                !content.contains(elf.absolutePath)
            if (!needsWrap) continue
            writeLinker64BinWrap(prefix, bin, elf)
        }
    }

    /**
     * Copies ELF binaries found in `$PREFIX/bin` into `libexec/rune-bin` and replaces the
     * `bin` entries with linker64 wrappers tagged `RUNE_PKG_ELF_WRAP_V1`.
     */
    private fun ensurePkgInstalledElfLinker64Wrap(context: Context) {
        // Walks bin for package-installed programs, ignoring names ending .real or .bak, names in
        // the skip set, and links. An ELF is copied into libexec when the copy is missing, differs
        // in size or has the coreutils size. A script whose libexec copy is an ELF is only wrapped
        // again. After wrapping, a RUNE_PKG_ELF_WRAP_V1 line is added under the V4 marker, and
        // needsWrap checks for that line.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val binDir = File(prefixDir, "bin")
        val libexec = File(prefixDir, "libexec/rune-bin")
        if (!binDir.isDirectory) {
            return
        }
        libexec.mkdirs()
        val coreutilsLib = File(libexec, "coreutils")
        val coreutilsSize = if (coreutilsLib.isFile) coreutilsLib.length() else -1L
        val wrapSkips = pkgElfWrapSkipNames + standaloneElfBins.toSet() + coreutilsApplets
        binDir.listFiles()?.forEach { bin ->
            val n = bin.name
            if (n.contains('.') && (n.endsWith(".real") || n.endsWith(".bak"))) {
                return@forEach
            }
            if (n in wrapSkips) {
                return@forEach
            }
            if (!bin.isFile || Files.isSymbolicLink(bin.toPath())) {
                return@forEach
            }
            val libexecElf = File(libexec, n)
            when {
                fileIsElf(bin) -> {
                    // refresh a missing, outdated or coreutils-clone copy in libexec
                    if (!libexecElf.isFile || libexecElf.length() != bin.length() ||
                        (coreutilsSize > 0L && libexecElf.length() == coreutilsSize)
                    ) {
                        bin.copyTo(libexecElf, overwrite = true)
                        runCatching { Os.chmod(libexecElf.absolutePath, 493) }
                    }
                }
                libexecElf.isFile && fileIsElf(libexecElf) -> {
                }
                else -> return@forEach
            }
            // A libexec copy with exactly the coreutils size is treated as a coreutils clone and
            // left unwrapped.
            if (coreutilsSize > 0L && libexecElf.length() == coreutilsSize) {
                return@forEach
            }
            val text = runCatching { bin.readText() }.getOrDefault("")
            val needsWrap = fileIsElf(bin) ||
                linker64WrapNeedsV4Refresh(text) ||
                !(
                    text.contains("RUNE_PKG_ELF_WRAP_V1") &&
                        text.contains("LD_PRELOAD") &&
                        text.contains(libexecElf.absolutePath)
                    )
            if (needsWrap) {
                writeLinker64BinWrap(prefix, bin, libexecElf)
                runCatching {
                    val t0 = bin.readText()
                    if (!t0.contains("RUNE_PKG_ELF_WRAP_V1")) {
                        bin.writeText(
                            t0.replace(
                                "# RUNE_BIN_LINKER64_WRAP_V4",
                                "# RUNE_BIN_LINKER64_WRAP_V4\n# RUNE_PKG_ELF_WRAP_V1"
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Returns the first ELF for NAME that is not coreutils-sized. Candidates, in order: bin/NAME,
     * bin/NAME.real, the current libexec copy, the staged .bootstrap-NAME copy, and finally
     * bin/NAME freshly extracted from the zip, which is also saved as the staged copy. A negative
     * coreutilsSize turns the size filter off. The extraction overwrites bin/NAME, and callers
     * wrap it again afterwards.
     */
    private fun resolveStandaloneElfSource(
        context: Context,
        name: String,
        wantElf: File,
        coreutilsSize: Long,
        zipBytes: ByteArray? = null
    ): File? {
        val prefixDir = RunePaths.prefixDir(context)
        val bin = File(prefixDir, "bin/$name")
        val real = File(prefixDir, "bin/$name.real")
        for (cand in listOfNotNull(
            bin.takeIf { it.isFile && fileIsElf(it) },
            real.takeIf { it.isFile && fileIsElf(it) },
            wantElf.takeIf {
                it.isFile &&
                    fileIsElf(it) &&
                    (coreutilsSize < 0L || it.length() != coreutilsSize)
            }
        )) {
            if (coreutilsSize < 0L || cand.length() != coreutilsSize) {
                return cand
            }
        }
        val staging = File(prefixDir, "libexec/rune-bin/.bootstrap-$name")
        if (staging.isFile && fileIsElf(staging) &&
            (coreutilsSize < 0L || staging.length() != coreutilsSize)
        ) {
            return staging
        }
        val bytes = zipBytes ?: loadBootstrapBytes(context)
        extractZipEntries(context, bytes, setOf("bin/$name"))
        val extracted = File(prefixDir, "bin/$name")
        return if (extracted.isFile && fileIsElf(extracted) &&
            (coreutilsSize < 0L || extracted.length() != coreutilsSize)
        ) {
            extracted.copyTo(staging, overwrite = true)
            runCatching { Os.chmod(staging.absolutePath, 493) }
            staging
        } else {
            null
        }
    }

    /**
     * Replaces libexec copies of the standalone binaries that have the size of coreutils
     * with separate ELFs from `$PREFIX/bin/`, the staging copy or a bootstrap.zip extract,
     * and rewrites their linker64 wrappers.
     */
    private fun ensureRepairLibexecCoreutilsClones(context: Context) {
        // Loads the zip once and reuses it for every name. Only libexec copies whose size equals
        // the coreutils ELF are replaced and wrapped again.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        val coreutils = File(libexec, "coreutils")
        if (!libexec.isDirectory || !coreutils.isFile) {
            return
        }
        val coreutilsSize = coreutils.length()
        val zipBytes = loadBootstrapBytes(context)
        for (name in standaloneElfBins) {
            val elf = File(libexec, name)
            if (!elf.isFile || elf.length() != coreutilsSize) {
                continue
            }
            val source = resolveStandaloneElfSource(context, name, elf, coreutilsSize, zipBytes)
                ?: continue
            source.copyTo(elf, overwrite = true)
            runCatching { Os.chmod(elf.absolutePath, 493) }
            val bin = File(prefixDir, "bin/$name")
            if (bin.isFile) {
                writeLinker64BinWrap(prefix, bin, elf)
            }
        }
    }

    /**
     * Makes sure `libexec/rune-bin/gpgv` holds the gpgv ELF and that `bin/gpgv` is a
     * linker64 wrapper pointing at it.
     */
    private fun ensureGpgvLinker64Wrap(context: Context) {
        // The libexec gpgv comes from bin/gpgv while that is still an ELF, and otherwise from the
        // zip. The wrapper is rewritten when its marker, LD_PRELOAD or the libexec path is
        // missing, but only if a libexec copy exists.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val gpgvElf = File(libexec, "gpgv")
        if (!gpgvElf.isFile || !fileIsElf(gpgvElf)) {
            val bootstrapGpgv = File(prefixDir, "bin/gpgv")
            when {
                bootstrapGpgv.isFile && fileIsElf(bootstrapGpgv) -> {
                    bootstrapGpgv.copyTo(gpgvElf, overwrite = true)
                    runCatching { Os.chmod(gpgvElf.absolutePath, 493) }
                }
                else -> {
                    extractZipEntries(context, loadBootstrapBytes(context), setOf("bin/gpgv"))
                    val extracted = File(prefixDir, "bin/gpgv")
                    if (extracted.isFile && fileIsElf(extracted)) {
                        extracted.copyTo(gpgvElf, overwrite = true)
                        runCatching { Os.chmod(gpgvElf.absolutePath, 493) }
                    }
                }
            }
        }
        val bin = File(prefixDir, "bin/gpgv")
        val text = runCatching { bin.readText() }.getOrDefault("")
        val hasCurrentWrap =
            bin.isFile &&
                text.contains("RUNE_BIN_LINKER64_WRAP") &&
                text.contains("LD_PRELOAD") &&
                text.contains(gpgvElf.absolutePath)
        if (gpgvElf.isFile && !hasCurrentWrap) {
            writeLinker64BinWrap(prefix, bin, gpgvElf)
        }
    }

    private fun ensureGpgLinker64Wrap(context: Context) {
        // gpg and two libraries come from app assets, not from the bootstrap. gpg is replaced when
        // missing or under 500,000 bytes, and libksba when missing or under 100,000 bytes.
        // libsqlite3 is replaced only when missing. Asset failures are swallowed.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val gpgElf = File(libexec, "gpg")
        if (!gpgElf.isFile || gpgElf.length() < 500000L) {
            runCatching {
                context.assets.open("rune/gpg-aarch64.elf").use { input ->
                    gpgElf.outputStream().use { out -> input.copyTo(out) }
                }
                Os.chmod(gpgElf.absolutePath, 0b111_101_101)
            }
        }
        val sqlite = File(prefixDir, "lib/libsqlite3.so")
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
        // apt-key is handled after the gpg wrapper exists. The PATH line injected into apt-key
        // puts the prefix bin first, so gpg there resolves to this wrapper.
        ensureGpgvLinker64Wrap(context)
        val bin = File(prefixDir, "bin/gpg")
        val text = runCatching { bin.readText(Charsets.UTF_8) }.getOrNull().orEmpty()
        // Rewrite the wrapper unless it already preloads and points at the current gpg ELF.
        val needsWrap = !(bin.isFile &&
            text.contains("RUNE_BIN_LINKER64_WRAP") &&
            text.contains("LD_PRELOAD") &&
            text.contains(gpgElf.absolutePath))
        if (gpgElf.isFile && needsWrap) writeLinker64BinWrap(prefix, bin, gpgElf)
        ensureAptKeyShebang(context)
        ensureAptKeyScriptPatched(context)
    }

    /**
     * Replaces any other shebang with /system/bin/sh. A file without a shebang is left as it is.
     */
    private fun ensureAptKeyShebang(context: Context) {
        val aptKey = File(RunePaths.prefixDir(context), "bin/apt-key")
        if (!aptKey.isFile) return
        val text = runCatching { aptKey.readText(Charsets.UTF_8) }.getOrNull() ?: return
        val first = text.lineSequence().firstOrNull().orEmpty()
        if (first == "#!/system/bin/sh") return
        if (!first.startsWith("#!")) return
        aptKey.writeText((listOf("#!/system/bin/sh") + text.lines().drop(1)).joinToString("\n") + "\n", Charsets.UTF_8)
        runCatching { Os.chmod(aptKey.absolutePath, 0b111_101_101) }
    }

    /** Patches apt-key for the Rune prefix: system sh shebang, prefix environment and gpg keyring probe. */
    private fun ensureAptKeyScriptPatched(context: Context) {
        // Every edit is written only if the gpg-branch probe marker ends up in the text. An
        // apt-key whose gpg branch doesn't match the regex therefore keeps its original contents.
        // The environment block goes right after the shebang: a PATH with the prefix bin first, a
        // default TMPDIR, and the canonical preload library when it exists.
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
        if (!patched.contains("RUNE_APT_KEY_V2")) {
            patched = patched.trimEnd() + "\n# RUNE_APT_KEY_V2\n"
        }
        // Replace the gpg keyring filetype check with a first-byte probe.
        if (!patched.contains("RUNE_APT_KEY_GPG_MAGIC_V1")) {
            // The probe reads the keyring's first byte as hex and accepts 99, 98 or c6. For any
            // other value it warns and returns 1.
            val gpgMagicBody =
                """# RUNE_APT_KEY_GPG_MAGIC_V1 — head+od; cmp ELF unreliable under apt-get child
	_first=${'$'}(head -c1 "${'$'}1" | od -An -tx1 | tr -d ' ')
	case "${'$'}_first" in 99|98|c6) true ;; *)
	    apt_warn "The key(s) in the keyring ${'$'}1 are ignored as the file has an unsupported filetype."
	    return 1 ;; esac
"""
            // DOT_MATCHES_ALL lets the lazy .*? cross lines, and because it is lazy it stops at
            // the first asc branch. Only the body of the gpg branch is replaced; both boundary
            // lines are kept.
            val gpgBranch = Regex(
                """(\s+if \[ "\${'$'}FILEEXT" = 'gpg' \]; then).*?(\s+elif \[ "\${'$'}FILEEXT" = 'asc' \])""",
                setOf(RegexOption.DOT_MATCHES_ALL),
            )
            patched = gpgBranch.replace(patched) { m ->
                m.groupValues[1] + "\n" + gpgMagicBody + m.groupValues[2]
            }
        }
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
        // Each bad interpreter string is replaced wherever it appears in the text, not only on
        // line one. If line one still isn't the system shell after that, a regex replaces it. The
        // marker is inserted as line two.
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
            val body = text.lineSequence().drop(1).take(8).joinToString("\n")
            // A script whose first eight lines after the shebang contain "import " or "from " is
            // treated as Python and skipped.
            if (body.contains("import ") || body.contains("from ")) return@forEach
            var patched = text
            for (bad in badInterpreters) {
                patched = patched.replace(bad, "#!/system/bin/sh")
            }
            if (!patched.startsWith("#!/system/bin/sh")) {
                patched = Regex("""^#![^\n]*""").replaceFirst(patched, "#!/system/bin/sh")
            }
            if (!patched.contains("RUNE_PREFIX_SHEBANG_V1")) {
                val lines = patched.lines().toMutableList()
                if (lines.isNotEmpty()) {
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

    /**
     * Blank lines and lines starting with # are ignored. A shebang followed by "import sys" gives
     * true; a file made only of comments gives false.
     */
    private fun looksLikePythonScript(text: String): Boolean {
        return text.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .any { it.startsWith("import ") || it.startsWith("from ") }
    }

    /**
     * Names that ensurePythonBinScriptsRunnable must not turn into Python wrappers: .body and
     * .real files, pkg, termux-* names, apt* and dpkg* names, and the ELF skip set.
     */
    private fun isPythonWrapSkipName(name: String): Boolean = when {
        name.contains(".body") -> true
        name.endsWith(".real") -> true
        name == "pkg" || name == "pkg.real" -> true
        name.startsWith("termux-") -> true
        name.startsWith("apt") || name.startsWith("dpkg") -> true
        name in pkgElfWrapSkipNames -> true
        else -> false
    }

    /**
     * When bin/am.body holds a Termux am script, replaces bin/am with a wrapper that runs
     * the body through the system shell with the prefix library path.
     */
    private fun ensureTermuxAmWrapper(context: Context) {
        // Acts only when am.body contains both TERMUX_AM_VERSION and app_process. An existing V1
        // wrapper is kept unless it was turned into a Python wrapper. The new wrapper clears
        // LD_PRELOAD and runs the body with the system shell.
        val dir = File(RunePaths.prefixDir(context), "bin")
        val prefixPath = RunePaths.prefixPath(context)
        val wrapper = File(dir, "am")
        val body = File(dir, "am.body")
        if (!body.isFile) return
        val text = runCatching { body.readText() }.getOrNull().orEmpty()
        if (!text.contains("TERMUX_AM_VERSION") || !text.contains("app_process")) return
        if (wrapper.isFile) {
            val existing = runCatching { wrapper.readText() }.getOrNull().orEmpty()
            if (existing.contains("RUNE_TERMUX_AM_V1") &&
                !existing.contains("RUNE_PYTHON_SCRIPT_V1")
            ) {
                return
            }
        }
        val wrap = """
            #!/system/bin/sh
            # RUNE_TERMUX_AM_V1
            # RUNE_PREFIX_SHEBANG_V1
            PREFIX='$prefixPath'
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            unset LD_PRELOAD
            exec /system/bin/sh "${body.absolutePath}" "${'$'}@"
            """.trimIndent() + "\n"
        wrapper.writeText(wrap)
        runCatching {
            Os.chmod(wrapper.absolutePath, 493)
        }
    }

    /**
     * Restores bin/py3compile.body from the py3compile script inside a cached python deb
     * when the body is missing, is itself a wrapper, or doesn't look like Python, then
     * rewrites bin/py3compile as a wrapper that runs the body with the prefix python3.
     */
    private fun ensurePy3compileBodyRestore(context: Context) {
        // Recovers the py3compile script from a python_*.deb left in the apt archive cache. Debs
        // with "pip" in the name are skipped. The deb is extracted with the prefix dpkg-deb into a
        // scratch directory. The script is looked for at its packaged path, then at the app's own
        // prefix path, then anywhere in the extraction.
        val prefixDir = RunePaths.prefixDir(context)
        val prefixPath = RunePaths.prefixPath(context)
        val bin = File(prefixDir, "bin")
        val body = File(bin, "py3compile.body")
        val needsRestore = !body.isFile ||
            body.readText().contains("RUNE_PYTHON_SCRIPT_V1") ||
            !looksLikePythonScript(body.readText())
        if (!needsRestore) return

        // Remove existing py3compile body files so the restore is clean.
        bin.listFiles()?.forEach { f ->
            if (f.name.startsWith("py3compile") && f.name.contains(".body")) {
                f.delete()
            }
        }

        val archiveDir = File(context.cacheDir, "apt/archives")
        val pythonDeb = archiveDir.listFiles()
            ?.firstOrNull { f ->
                f.isFile && f.name.startsWith("python_") && f.name.endsWith(".deb") &&
                    !f.name.contains("ensurepip") && !f.name.contains("pip")
            } ?: return

        val extractDir = File(context.cacheDir, "rune-py3compile-extract")
        deleteTree(extractDir)
        extractDir.mkdirs()
        val dpkgDeb = File(bin, "dpkg-deb")
        if (!dpkgDeb.isFile) return
        // dpkg-deb is run through /system/bin/sh because wrapDpkgHelperNoPreload writes
        // bin/dpkg-deb as a shell wrapper. A nonzero exit, or 127 when the process can't start,
        // abandons the restore.
        val code = runPrefixCommand(
            context,
            "/system/bin/sh",
            dpkgDeb.absolutePath,
            "-x",
            pythonDeb.absolutePath,
            extractDir.absolutePath
        )
        if (code != 0) {
            deleteTree(extractDir)
            return
        }

        val fromDeb = File(extractDir, "data/data/com.termux/files/usr/bin/py3compile")
        val fromApp = File(
            extractDir,
            "data/data/${context.packageName}/files/usr/bin/py3compile"
        )
        val source = when {
            fromDeb.isFile -> fromDeb
            fromApp.isFile -> fromApp
            else -> extractDir.walkTopDown().firstOrNull { f ->
                f.name == "py3compile" && f.isFile
            }
        } ?: run {
            deleteTree(extractDir)
            return
        }

        val patched = RuneTermuxPaths.patchText(source.readText(), context)
        body.writeText(if (patched.endsWith("\n")) patched else "$patched\n")
        runCatching {
            Os.chmod(body.absolutePath, 493)
        }
        deleteTree(extractDir)

        val wrapper = File(bin, "py3compile")
        // The wrapper is rewritten only if bin/py3compile already exists.
        if (wrapper.isFile) {
            val wrap = """
                #!/system/bin/sh
                # RUNE_PYTHON_SCRIPT_V1
                PREFIX='$prefixPath'
                export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
                unset LD_PRELOAD
                exec "${'$'}PREFIX/bin/python3" "${body.absolutePath}" "${'$'}@"
                """.trimIndent() + "\n"
            wrapper.writeText(wrap)
            runCatching { Os.chmod(wrapper.absolutePath, 493) }
        }
        Log.i(TAG, "Restored py3compile.body from ${pythonDeb.name}")
    }

    /**
     * Moves the Python code of text scripts in bin to a `.body` file and replaces each
     * script with a shell wrapper that runs the body with the prefix python3.
     */
    private fun ensurePythonBinScriptsRunnable(context: Context) {
        // Turns Python text scripts in bin into a .body file plus a sh wrapper that runs prefix
        // python3 on it with LD_PRELOAD cleared, and needs python3 in bin to do anything. Scripts
        // with a wrapper marker, ELFs, links, skip names and text containing [[ are left alone. An
        // existing .body is reused only if it looks like Python. Otherwise the shebang and marker
        // lines are stripped to form the body, so a shebang followed by "import sys" gives a body
        // starting "import sys".
        val prefixDir = RunePaths.prefixDir(context)
        val prefixPath = RunePaths.prefixPath(context)
        val bin = File(prefixDir, "bin")
        val python = File(bin, "python3")
        if (!bin.isDirectory || !python.isFile) return

        bin.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            if (Files.isSymbolicLink(file.toPath())) return@forEach
            if (fileIsElf(file)) return@forEach

            val name = file.name
            if (isPythonWrapSkipName(name)) return@forEach

            val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
            if (text.contains("RUNE_PYTHON_SCRIPT_V1") ||
                text.contains("RUNE_BIN_LINKER64_WRAP") ||
                text.contains("RUNE_PKG_") ||
                text.contains("RUNE_APT_")
            ) {
                return@forEach
            }

            val firstLine = text.lineSequence().firstOrNull().orEmpty()
            val withoutShebang = text.lines()
                .filterNot { it.startsWith("#!") || it == "# RUNE_PREFIX_SHEBANG_V1" }
                .joinToString("\n")
            // "[[" indicates a shell script rather than Python.
            if (withoutShebang.contains("[[")) return@forEach
            val isPythonCandidate = firstLine.contains("python") ||
                looksLikePythonScript(withoutShebang)
            if (!isPythonCandidate) return@forEach

            val body = File("${file.absolutePath}.body")
            val scriptBody = if (body.isFile) {
                body.readText().also { if (!looksLikePythonScript(it)) return@forEach }
            } else {
                val stripped = text.lines()
                    .filterNot {
                        it.startsWith("#!") ||
                            it == "# RUNE_PREFIX_SHEBANG_V1" ||
                            it.contains("RUNE_PYTHON_SCRIPT_V1")
                    }
                    .joinToString("\n")
                    .trimStart()
                if (!looksLikePythonScript(stripped)) return@forEach
                body.writeText(if (stripped.endsWith("\n")) stripped else "$stripped\n")
                runCatching { Os.chmod(body.absolutePath, 493) }
                stripped
            }
            if (!looksLikePythonScript(scriptBody)) return@forEach
            val wrapper = buildString {
                appendLine("#!/system/bin/sh")
                appendLine("# RUNE_PYTHON_SCRIPT_V1")
                appendLine("PREFIX='$prefixPath'")
                appendLine("export LD_LIBRARY_PATH=\"${'$'}PREFIX/lib\"")
                appendLine("unset LD_PRELOAD")
                appendLine("exec \"${'$'}PREFIX/bin/python3\" \"${body.absolutePath}\" \"${'$'}@\"")
            }
            file.writeText(wrapper)
            runCatching { Os.chmod(file.absolutePath, 493) }
        }
    }

    // Among its routines: writing and patching the dpkg maintainer-script hook, the maintainer
    // scripts and the package helper scripts under the prefix.
    private fun ensureDpkgMaintScriptPatchHook(context: Context) {
        // Builds the hook text in Kotlin and rewrites the file only when it differs, so the dpkg
        // wrapper always runs the current version. In the generated _patch_one, a V5 script whose
        // body exists and contains no /data/user/0/ path is skipped. A V5 script whose body still
        // has such a path only gets its body re-patched and its wrapper rewritten. Any other
        // script with a shebang is split into a patched body and a V5 wrapper.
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
            appendLine("test -n \"\$PREFIX\" || exit 0")
            appendLine("INFO=\"\$PREFIX/var/lib/dpkg/info\"")
            // The bridge directory path comes from RuneAptBinaryPatch and is fixed in the text
            // when the hook is built.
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
            appendLine("\tif grep -q 'RUNE_DPKG_MAINT_V5' \"\$f\" 2>/dev/null; then")
            appendLine("\t\tbody=\"\$f.body\"")
            appendLine("\t\tif [ -f \"\$body\" ] && ! grep -q '/data/user/0/' \"\$body\" 2>/dev/null; then")
            appendLine("\t\t\treturn 0")
            appendLine("\t\tfi")
            appendLine("\tfi")
            appendLine("\tfirst=\"\$(head -n 1 \"\$f\" 2>/dev/null || true)\"")
            appendLine("\tcase \"\$first\" in '#!'*) ;; *) return 0 ;; esac")
            appendLine("\tbody=\"\$f.body\"")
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
            appendLine("\tif echo \"\$first\" | grep -q bash || grep -q '\\[\\[' \"\$body\" 2>/dev/null; then")
            // The heredoc delimiter is unquoted, so $PREFIX, $_linker, $BASH_ELF and $body are
            // expanded when the hook writes the wrapper. \$@ comes out as $@, which the wrapper
            // expands at run time. The bash form is chosen when the first line names bash or the
            // body uses [[.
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
            appendLine("\tchmod 755 \"\$f\" \"\$body\" 2>/dev/null || chmod 755 \"\$f\"")
            appendLine("}")
            appendLine()
            // Patches all five maintainer-script types in both the prefix info directory and the
            // bridge directory.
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
            // After patching, every script and body in INFO is copied over its bridge counterpart.
            // Bridge scripts that have no INFO counterpart are then copied into INFO, and both
            // copies are patched, so a script unpacked only under the bridge still gets an INFO
            // copy.
            appendLine("# Bridge ← INFO (dpkg --root exec path)")
            appendLine("for _bf in \"\$INFO\"/*.postinst \"\$INFO\"/*.preinst \"\$INFO\"/*.postrm \"\$INFO\"/*.prerm \"\$INFO\"/*.config \"\$INFO\"/*.body; do")
            appendLine("\t[ -f \"\$_bf\" ] || continue")
            appendLine("\t_bn=\"\${_bf##*/}\"")
            appendLine("\t/system/bin/cp -f \"\$_bf\" \"\$BRIDGE_INFO/\$_bn\"")
            appendLine("\t/system/bin/chmod 755 \"\$BRIDGE_INFO/\$_bn\" 2>/dev/null || true")
            appendLine("done")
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
        if (!hook.isFile || hook.readText() != expected) {
            hook.writeText(expected)
            runCatching { Os.chmod(hook.absolutePath, 493) }
        }
    }

    private fun ensureDpkgMaintainerScriptsRunnable(context: Context) {
        // Kotlin counterpart of the hook, covering only the prefix info directory. A bash ELF is
        // first copied into libexec when bin/bash is an ELF. A V5 wrapper with a body only has its
        // body re-patched. A script with a shebang becomes a body plus a V5 wrapper. A file
        // without a shebang but with a body gets a wrapper around the patched body. Anything else
        // is skipped.
        val PREFIX = RunePaths.prefixDir(context)
        val prefixPath = RunePaths.prefixPath(context)
        val LINKER = "/system/bin/linker64"
        val infoDir = File(PREFIX, "var/lib/dpkg/info")
        if (!infoDir.isDirectory) return

        val bashElf = File(PREFIX, "libexec/rune-bin/bash")
        if (!bashElf.isFile) {
            val bin = File(PREFIX, "bin/bash")
            if (bin.isFile && fileIsElf(bin)) {
                bashElf.parentFile?.mkdirs()
                bin.copyTo(bashElf, overwrite = true)
                runCatching { Os.chmod(bashElf.absolutePath, 493) }
            }
        }

        val maintScriptSuffixes = listOf("postinst", "preinst", "postrm", "prerm", "config")
        for (file in infoDir.listFiles() ?: emptyArray()) {
            if (!file.isFile) continue
            if (maintScriptSuffixes.none { file.name.endsWith(".$it") }) continue
            val text = runCatching { file.readText() }.getOrNull() ?: continue
            val bodyFile = File(file.absolutePath + ".body")
            if (text.contains("RUNE_DPKG_MAINT_V5") && bodyFile.isFile) {
                val patched = patchMaintainerScriptBody(bodyFile.readText(), context)
                if (patched != bodyFile.readText()) {
                    bodyFile.writeText(if (patched.endsWith("\n")) patched else "$patched\n")
                    runCatching { Os.chmod(bodyFile.absolutePath, 493) }
                }
                continue
            }
            if (text.contains("RUNE_DPKG_MAINT_V5")) continue
            val firstLine = text.lineSequence().firstOrNull().orEmpty()
            val body = when {
                firstLine.startsWith("#!") -> {
                    val tail = text.lines().drop(1).joinToString("\n").trimStart()
                    val merged = patchMaintainerScriptBody(tail, context)
                    bodyFile.writeText(if (merged.endsWith("\n")) merged else "$merged\n")
                    runCatching { Os.chmod(bodyFile.absolutePath, 493) }
                    merged
                }
                bodyFile.isFile -> patchMaintainerScriptBody(bodyFile.readText(), context)
                else -> continue
            }
            // bash is chosen when the shebang names bash or the body uses [[, and only if the bash
            // ELF copy exists. Otherwise the wrapper clears LD_PRELOAD and runs the body with the
            // system shell.
            val needsBash = firstLine.contains("bash") || body.contains("[[")
            val wrapper = if (needsBash && bashElf.isFile) {
                """
                #!/system/bin/sh
                # RUNE_DPKG_MAINT_V5
                PREFIX='$prefixPath'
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
     * patchText is applied first, then the current prefix path and the app's files/usr path are
     * both mapped to the short p path under the app data root. A body that mentions PREFIX/bin/x
     * therefore ends up naming the p path followed by /bin/x.
     */
    private fun patchMaintainerScriptBody(text: String, context: Context): String {
        val prefix = RunePaths.prefixPath(context)
        val patch = "/data/data/com.eldafen.app/p"
        return RuneTermuxPaths.patchText(text, context)
            .replace(prefix, patch)
            .replace("/data/data/com.eldafen.app/files/usr", patch)
    }

    private fun ensurePkgScriptsPatched(context: Context) {
        // Every stale prefix literal, including the current prefix path itself, becomes $PREFIX,
        // so these scripts follow whatever PREFIX the caller sets. MIRROR_BASE_DIR is set to
        // ${PREFIX}/etc/termux/mirrors.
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
            for (stale in stalePrefixes) {
                patched = patched.replace(stale, "\$PREFIX")
            }
            patched = patched.replace(Regex("""MIRROR_BASE_DIR="[^"]*"""")) {
                """MIRROR_BASE_DIR="${'$'}{PREFIX}/etc/termux/mirrors""""
            }
            val pkgPathMarker = "# RUNE_PKG_PATHS_V1"
            val pkgPathLine = ": \"\${PREFIX:=$PREFIX}\""
            // In pkg.real, the line after the RUNE_PKG_PATHS_V1 marker pins ': "${PREFIX:=<prefix
            // path>}"', which supplies PREFIX when the caller sets none. An existing PREFIX:= line
            // there is replaced. Otherwise the marker and the line are inserted after "set -eu",
            // or as lines two and three.
            if (name == "pkg.real") {
                val pkgLines = patched.lines().toMutableList()
                val markerIdx = pkgLines.indexOfFirst { it.contains("RUNE_PKG_PATHS_V1") }
                if (markerIdx >= 0) {
                    if (markerIdx + 1 < pkgLines.size && pkgLines[markerIdx + 1].contains("PREFIX:=")) {
                        pkgLines[markerIdx + 1] = pkgPathLine
                    } else {
                        pkgLines.add(markerIdx + 1, pkgPathLine)
                    }
                    patched = pkgLines.joinToString("\n").let { if (it.endsWith("\n")) it else "$it\n" }
                } else {
                    val setEIdx = pkgLines.indexOfFirst { it.trim() == "set -eu" }
                    val insertAt = if (setEIdx >= 0) setEIdx + 1 else 1
                    pkgLines.add(insertAt, pkgPathMarker)
                    pkgLines.add(insertAt + 1, pkgPathLine)
                    patched = pkgLines.joinToString("\n").let { if (it.endsWith("\n")) it else "$it\n" }
                }
            }
            if (patched != text) {
                script.writeText(patched)
                runCatching { Os.chmod(script.absolutePath, 493) }
            }
        }
    }

    /**
     * writeLinker64BinWrap writes this marker. linker64WrapNeedsV4Refresh checks for the same V4
     * text as a literal string, so if this value changes, that literal must change with it, or
     * every wrapper is rewritten on each pass.
     */
    private const val MARKER_LINKER64_WRAP = "RUNE_BIN_LINKER64_WRAP_V4"
    private const val MARKER_NO_PRELOAD    = "RUNE_DPKG_NO_PRELOAD_V1"
    private const val MARKER_PKG_MIRROR_PATHS = "RUNE_PKG_MIRROR_PATHS"
    private const val MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2 = "RUNE_BOOTSTRAP_SECOND_STAGE_V2"

    /**
     * Shared by the update-alternatives wrapper and the audit's freshness check.
     */
    private const val MARKER_UPDATE_ALT_WRAP = "RUNE_UPDATE_ALTERNATIVES_WRAP_V2"

    /** Pins the PREFIX default on the line after the RUNE_PKG_PATHS_V1 marker in pkg.real to this prefix. */
    private fun pinPkgRealPrefixDefault(context: Context) {
        // Only touches a file that already has the marker followed by a PREFIX:= line, and writes
        // nothing when that line already matches. For example, ': "${PREFIX:=$PREFIX}"' becomes ':
        // "${PREFIX:=<prefix path>}"'.
        val prefix = RunePaths.prefixPath(context)
        val script = File(RunePaths.prefixDir(context), "bin/pkg.real")
        if (!script.isFile) return
        val text = runCatching { script.readText() }.getOrNull() ?: return
        val wanted = ": \"\${PREFIX:=$prefix}\""
        val lines = text.lines().toMutableList()
        val pathsIdx = lines.indexOfFirst { it.contains("RUNE_PKG_PATHS_V1") }
        if (pathsIdx < 0) return
        val prefixIdx = pathsIdx + 1
        if (prefixIdx >= lines.size || !lines[prefixIdx].contains("PREFIX:=")) return
        if (lines[prefixIdx] == wanted) return
        lines[prefixIdx] = wanted
        var out = lines.joinToString("\n")
        if (!out.endsWith("\n")) out += "\n"
        script.writeText(out)
        runCatching { Os.chmod(script.absolutePath, 0b111_101_101) }
    }
    /**
     * pkg.real / termux-change-repo must write under Rune PREFIX only.
     * Replaces stale /data/data/com.eldafen.app/files/usr, current prefix and /data/data/com.termux paths with $PREFIX.
     */
    private fun ensurePkgMirrorPaths(context: Context) {
        // Applies the same substitution as ensurePkgScriptsPatched to pkg.real and
        // termux-change-repo, and appends a marker once. The prefix path itself becomes $PREFIX
        // here, including in pkg.real's pinned default, which pinPkgRealPrefixDefault sets back
        // afterwards.
        val prefix = RunePaths.prefixPath(context)
        val bin = File(RunePaths.prefixDir(context), "bin")
        val staleMarkers = listOf(
            "/data/data/com.eldafen.app/files/usr",
            prefix,
            "/data/data/com.termux/files/usr",
        )
        for (name in listOf("pkg.real", "termux-change-repo")) {
            val f = File(bin, name)
            if (!f.isFile) continue
            val text = runCatching { f.readText() }.getOrNull() ?: continue
            var out = text
            out = Regex("""MIRROR_BASE_DIR="[^"]*"""").replace(out) { "MIRROR_BASE_DIR=\"\${PREFIX}/etc/termux/mirrors\"" }
            for (stale in staleMarkers) {
                out = out.replace(stale, "\$PREFIX")
            }
            if (!out.contains(MARKER_PKG_MIRROR_PATHS)) {
                out = out.trimEnd() + "\n# $MARKER_PKG_MIRROR_PATHS\n"
            }
            if (out != text) {
                f.writeText(out)
                runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
            }
        }
    }

    /**
     * Makes the second-stage scripts executable and rewrites the fallback so that it runs
     * the second stage with prefix bash through the system linker and termux-exec preloads.
     */
    private fun ensureTermuxBootstrapExecutable(context: Context) {
        // Gives both scripts mode 0755. If the second-stage lock exists, the fallback profile
        // script is deleted. Otherwise, unless the fallback already has the V2 marker, its shebang
        // becomes /system/bin/sh and its chmod and invocation lines are replaced by a block that
        // runs the second stage with prefix bash through the linker. If either line cannot be
        // found, nothing is written, not even the shebang change.
        val prefixDir = RunePaths.prefixDir(context)
        val prefix = RunePaths.prefixPath(context)
        val secondStage = File(prefixDir, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh")
        val script = File(prefixDir, "etc/profile.d/01-termux-bootstrap-second-stage-fallback.sh")
        listOf(secondStage, script).forEach { f ->
            if (!f.isFile) return@forEach
            runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
        }
        val lock = File(prefixDir, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh.lock")
        if (!secondStage.isFile) return
        if (!script.isFile) return
        if (lock.exists()) {
            // Lock present: the fallback script is removed.
            runCatching { script.delete() }
            return
        }
        var text = runCatching { script.readText() }.getOrNull() ?: ""
        if (text.contains(MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2)) return
        if (!text.startsWith("#!/system/bin/sh")) {
            text = Regex("""^#![^\n]*""").replace(text, "#!/system/bin/sh")
        }
        val stagePath = secondStage.absolutePath
        val newInvoke = listOf(
            "# $MARKER_TERMUX_BOOTSTRAP_SECOND_STAGE_V2",
            "_linker=\"/system/bin/linker64\"",
            "test -x \"\$_linker\" || _linker=\"/system/bin/linker\"",
            "export LD_LIBRARY_PATH=\"$prefix/lib\"",
            "if [ -f \"$prefix/lib/libtermux-exec-linker-ld-preload.so\" ]; then",
            "  export LD_PRELOAD=\"$prefix/lib/libtermux-exec-linker-ld-preload.so\"",
            "elif [ -f \"$prefix/lib/libtermux-exec-ld-preload.so\" ]; then",
            "  export LD_PRELOAD=\"$prefix/lib/libtermux-exec-ld-preload.so\"",
            "fi",
            "\"\$_linker\" \"$prefix/bin/bash\" \"$stagePath\" || exit \$?",
        )
        val lines = text.lines().toMutableList()
        val chmodIdx = lines.indexOfFirst { it.contains("chmod +x") && it.contains("termux-bootstrap-second-stage.sh") }
        val invokeIdx = lines.indexOfFirst {
            val t = it.trimStart()
            t.startsWith("\"") && it.contains("termux-bootstrap-second-stage.sh") && it.contains("|| exit")
        }
        if (chmodIdx >= 0 && invokeIdx >= 0) {
            // The invocation line is removed first, so when it follows the chmod line the chmod
            // index still points at the right line.
            lines.removeAt(invokeIdx)
            lines.removeAt(chmodIdx)
            lines.addAll(chmodIdx, newInvoke)
            var out = lines.joinToString("\n")
            if (!out.endsWith("\n")) out += "\n"
            script.writeText(out)
            runCatching { Os.chmod(script.absolutePath, 0b111_101_101) }
            return
        }
    }

    /** Collapses `|| ||` into `||` in the scripts of the prefix's bin directory. */
    private fun fixDoublePipeInBinWrappers(context: Context) {
        // Any file in bin whose text contains "|| ||" is rewritten and set to 0755. For example,
        // "a || || b" becomes "a || b".
        val binDir = File(RunePaths.prefixDir(context), "bin")
        if (!binDir.isDirectory) return
        binDir.listFiles()?.forEach { f ->
            if (!f.isFile) return@forEach
            val text = runCatching { f.readText() }.getOrNull() ?: return@forEach
            if (!text.contains("|| ||")) return@forEach
            val out = text.replace("|| ||", "||")
            f.writeText(out)
            runCatching { Os.chmod(f.absolutePath, 0b111_101_101) }
        }
    }

    /**
     * The one wrapper shape used for coreutils applets, standalone tools, package ELFs, gpg, gpgv
     * and ischroot. The ELF path is fixed when the wrapper is written. At run time the wrapper
     * picks linker64 or linker, sets the library path and the linker or canonical preload library,
     * and runs the ELF with the original arguments. A chmod failure is ignored.
     */
    private fun writeLinker64BinWrap(prefix: String, bin: File, elf: File) {
        bin.parentFile?.mkdirs()
        bin.writeText(
            """
            #!/system/bin/sh
            # $MARKER_LINKER64_WRAP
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
            exec "${'$'}_linker" "${'$'}E" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(bin.absolutePath, 0b111_101_101) }
    }

    /**
     * Moves the update-alternatives ELF to update-alternatives.real and puts a wrapper in its place
     * that rewrites app paths in the arguments to /p/ and runs the ELF through the system linker.
     */
    private fun ensureUpdateAlternativesWrap(context: Context) {
        // Needs an update-alternatives ELF in bin, as update-alternatives.real, or in libexec;
        // with none of these the wrap is skipped. NAME.real comes from the ELF in bin (renamed),
        // then the libexec copy (copied), then bin/update-alternatives from the zip.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val bin = File(prefixDir, "bin")
        val libexec = File(prefixDir, "libexec/rune-bin")
        val ua = File(bin, "update-alternatives")
        val real = File(bin, "update-alternatives.real")

        if (!ua.isFile && !real.isFile && !File(libexec, "update-alternatives").isFile) return

        val text = runCatching { ua.readText() }.getOrDefault("")
        if (text.contains(MARKER_UPDATE_ALT_WRAP) && real.isFile && fileIsElf(real)) return

        if (!real.isFile || !fileIsElf(real)) {
            when {
                ua.isFile && fileIsElf(ua) -> {
                    if (real.isFile) real.delete()
                    ua.renameTo(real)
                }
                File(libexec, "update-alternatives").isFile && fileIsElf(File(libexec, "update-alternatives")) -> {
                    File(libexec, "update-alternatives").copyTo(real, overwrite = true)
                    runCatching { Os.chmod(real.absolutePath, 0b111_101_101) }
                }
                else -> {
                    val zip = loadBootstrapBytes(context)
                    extractZipEntries(context, zip, setOf("bin/update-alternatives"))
                    val fromZip = File(bin, "update-alternatives")
                    if (fromZip.isFile && fileIsElf(fromZip)) {
                        if (real.isFile) real.delete()
                        fromZip.renameTo(real)
                    } else {
                        Log.w(TAG, "update-alternatives ELF unavailable — skip UA wrap")
                        return
                    }
                }
            }
        }

        val dataRoot = "/data/data/com.eldafen.app"
        val userRoot = "/data/user/0/com.eldafen.app"
        // The wrapper's _rewrite maps absolute arguments onto paths relative to the same data root
        // that the dpkg wrapper passes as --root. A doubled data root is collapsed, and a path
        // under the data root loses that root. Paths under the user root or $PREFIX become /p/...,
        // so $PREFIX/bin/vi becomes /p/bin/vi. The loop shifts each argument off and appends its
        // rewritten form, so after $# rounds the arguments are back in their original order.
        ua.writeText(
            """
            #!/system/bin/sh
            # $MARKER_UPDATE_ALT_WRAP
            # $MARKER_NO_PRELOAD
            set -eu
            PREFIX="${'$'}{TERMUX_PREFIX:-${'$'}PREFIX}"
            test -n "${'$'}PREFIX" || { echo "PREFIX unset" >&2; exit 1; }
            export PATH="${'$'}PREFIX/bin:${'$'}PATH"
            export LD_LIBRARY_PATH="${'$'}PREFIX/lib"
            unset LD_PRELOAD
            _rewrite() {
            	_p="${'$'}1"
            	case "${'$'}_p" in
            		$dataRoot$dataRoot/*) _p="${'$'}{_p#$dataRoot}" ;;
            	esac
            	case "${'$'}_p" in
            		$dataRoot/*) printf '%s' "${'$'}{_p#$dataRoot}" ;;
            		$userRoot/files/usr/*) printf '/p/%s' "${'$'}{_p#$userRoot/files/usr/}" ;;
            		$userRoot/p/*) printf '/p/%s' "${'$'}{_p#$userRoot/p/}" ;;
            		"${'$'}PREFIX"/*) printf '/p/%s' "${'$'}{_p#${'$'}PREFIX/}" ;;
            		*) printf '%s' "${'$'}_p" ;;
            	esac
            }
            _n=${'$'}#
            _i=0
            while [ "${'$'}_i" -lt "${'$'}_n" ]; do
            	_cur="${'$'}1"
            	shift
            	case "${'$'}_cur" in
            		/*|"${'$'}PREFIX"/*)
            			_cur="${'$'}(_rewrite "${'$'}_cur")"
            			;;
            	esac
            	set -- "${'$'}@" "${'$'}_cur"
            	_i=${'$'}((_i + 1))
            done
            _linker="/system/bin/linker64"
            test -x "${'$'}_linker" || _linker="/system/bin/linker"
            exec "${'$'}_linker" "$prefix/bin/update-alternatives.real" "${'$'}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(ua.absolutePath, 0b111_101_101) }
    }

    /**
     * Keeps the ischroot ELF under libexec/rune-bin and wraps bin/ischroot through the system
     * linker; without an ELF, bin/ischroot becomes a stub that exits with 1.
     */
    private fun ensureIschrootWrap(context: Context) {
        // The libexec ELF is taken from the zip only. An ELF already at bin/ischroot is not copied
        // first, and the extraction overwrites bin/ischroot. Without an ELF, bin/ischroot becomes
        // a stub that exits 1, and an existing wrapper is then accepted without the path check.
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val bin = File(prefixDir, "bin/ischroot")
        val ischrootElf = File(prefixDir, "libexec/rune-bin/ischroot")
        if (!ischrootElf.isFile || !fileIsElf(ischrootElf)) {
            extractZipEntries(context, loadBootstrapBytes(context), setOf("bin/ischroot"))
            val fresh = File(prefixDir, "bin/ischroot")
            if (fresh.isFile && fileIsElf(fresh)) {
                fresh.copyTo(ischrootElf, overwrite = true)
                runCatching { Os.chmod(ischrootElf.absolutePath, 0b111_101_101) }
            }
        }
        val content = runCatching { bin.readText() }.getOrDefault("")
        val needsFix = !(bin.isFile &&
            content.contains("RUNE_BIN_LINKER64_WRAP") &&
            content.contains("LD_PRELOAD") &&
            (!ischrootElf.isFile || content.contains(ischrootElf.absolutePath)))
        if (!needsFix) return
        if (ischrootElf.isFile) {
            writeLinker64BinWrap(prefix, bin, ischrootElf)
        } else {
            bin.writeText("#!/system/bin/sh\n# RUNE_ISCHROOT_STUB\nexit 1\n")
            runCatching { Os.chmod(bin.absolutePath, 0b111_101_101) }
        }
    }

    /** apt methods are ELFs; Android PTY shebangs cannot exec them directly → use system linker64. */
    private fun ensureAptMethodLinker64Wrap(context: Context) {
        // Wraps five methods, then points https at http and rsh at ssh. Each alias is created only
        // when its target is a finished V2 wrapper.
        val prefix = RunePaths.prefixPath(context)
        val methodsDir = File(RunePaths.prefixDir(context), "lib/apt/methods")
        val binDir = File(RunePaths.prefixDir(context), "libexec/rune-apt")
        if (!methodsDir.isDirectory) return
        binDir.mkdirs()
        listOf("http", "copy", "file", "store", "ssh").forEach { name ->
            wrapOneAptMethod(prefix, methodsDir, binDir, name)
        }
        linkAptMethodAlias(methodsDir, "https", "http")
        linkAptMethodAlias(methodsDir, "rsh", "ssh")
    }

    /**
     * Replace methods/gpgv with an apt-method proto v1.2 implementation using CLI gpgv.
     */
    private fun ensureGpgvAptMethod(context: Context) {
        // Rewrites methods/gpgv as a shell script that speaks apt's method protocol, unless the
        // script already carries the V2 marker. An ELF gpgv method is copied once into
        // libexec/rune-apt and never overwritten there.
        val prefix = RunePaths.prefixPath(context)
        val methodsDir = File(RunePaths.prefixDir(context), "lib/apt/methods")
        methodsDir.mkdirs()
        val gpgv = File(methodsDir, "gpgv")
        val content = runCatching { gpgv.readText() }.getOrDefault("")
        if (content.contains("RUNE_GPGV_METHOD_V2")) return

        if (gpgv.isFile && fileIsElf(gpgv)) {
            val binDir = File(RunePaths.prefixDir(context), "libexec/rune-apt")
            binDir.mkdirs()
            val real = File(binDir, "gpgv")
            if (!real.isFile) {
                runCatching { gpgv.copyTo(real, overwrite = false) }
            }
        }

        // The script prints its capabilities, then reads messages: 600 runs handle_600, and 601 is
        // read up to the blank line and ignored. handle_600 runs bin/gpgv with every .gpg file in
        // trusted.gpg.d as a keyring. The file passes when GOODSIG or "Good signature" appears and
        // BADSIG does not. The reply is 201 with Signed-By set to termux-autobuilds.gpg or the
        // first key, or 400 with gpgv's exit code.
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

    /**
     * Skips missing names, links, the gpgv method script and existing V2 wrappers. The ELF is
     * moved into libexec/rune-apt once. A non-ELF method with no moved copy is left as it is. The
     * wrapper sets only the library path, with no LD_PRELOAD.
     */
    private fun wrapOneAptMethod(prefix: String, methodsDir: File, binDir: File, name: String) {
        val path = File(methodsDir, name)
        if (!path.exists()) return
        if (Files.isSymbolicLink(path.toPath())) return
        val content = runCatching { path.readText() }.getOrDefault("")
        if (content.contains("RUNE_GPGV_METHOD_V2")) return
        if (content.startsWith("#!/system/bin/sh") && content.contains("RUNE_APT_METHOD_LINKER64_WRAP_V2")) return
        val real = File(binDir, name)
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

    /**
     * The link stores only the bare name, such as https pointing to "http", so it resolves inside
     * the methods directory. An existing alias is replaced, and link errors are ignored.
     */
    private fun linkAptMethodAlias(methodsDir: File, alias: String, canonical: String) {
        val target = File(methodsDir, canonical)
        val link = File(methodsDir, alias)
        if (!target.isFile) return
        val content = runCatching { target.readText() }.getOrDefault("")
        if (!content.startsWith("#!/system/bin/sh") || !content.contains("RUNE_APT_METHOD_LINKER64_WRAP_V2")) return
        runCatching {
            if (link.exists()) link.delete()
            Os.symlink(canonical, link.absolutePath)
        }
    }

    /**
     * Checks in this order: the login script, any name containing .so or ending in .a, the listed
     * extensions, extensionless ELFs directly inside a bin directory, and finally a NUL byte
     * anywhere in the first 4,096 bytes.
     */
    private fun shouldSkipPatch(file: File): Boolean {
        val name = file.name
        if (name == "login") return true
        if (name.contains(".so") || name.endsWith(".a")) return true
        val ext = file.extension.lowercase()
        if (ext in skipPatchExtensions) return true
        if (file.parentFile?.name == "bin" && ext.isEmpty() && fileIsElf(file)) return true
        return fileContainsBinary(file)
    }

    private fun fileContainsBinary(file: File): Boolean {
        // The whole file is read before the first 4,096 bytes are scanned. A file that cannot be
        // read counts as binary and is skipped.
        val head = runCatching { file.readBytes().take(4096) }.getOrElse { return true }
        return head.any { it == 0.toByte() }
    }

    /** True when termux-exec LD_PRELOAD inner block lacks `fi` before termux-login.sh (broken bootstrap). */
    private fun loginLdPreloadBlockBroken(text: String): Boolean {
        // Looks from the first libtermux-exec.so test to the first later mention of
        // termux-login.sh. It returns true when no line consisting only of fi lies between them.
        // Text missing either marker counts as not broken.
        val marker = "libtermux-exec.so\" ]; then"
        val start = text.indexOf(marker)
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
        // Its output must pass loginNeedsRepair, or patchLoginForRune would rewrite it on every
        // pass. It starts with the system shebang, sets LD_PRELOAD before the first mention of
        // motd, closes the preload block with fi before termux-login.sh, and carries every
        // required marker and the exact PS1. It also avoids --norc, a bare exec "$SHELL" and a
        // quoted $@.
        val pre = RunePaths.prefixPath(context)
        val login = RunePaths.loginPath(context)
        login.parentFile?.mkdirs()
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
            	exec "${'$'}_rune_linker" "${'$'}SHELL" --noprofile --rcfile "${'$'}HOME/.bashrc" -i
            else
            	exec "${'$'}_rune_linker" "${'$'}SHELL"
            fi
            """.trimIndent() + "\n"
        )
        runCatching { Os.chmod(login.absolutePath, 0b111_101_101) }
    }

    /**
     * Any single failed check triggers a rewrite. For example, a login whose first LD_PRELOAD
     * comes after the motd block, or one that still execs "$SHELL" directly, returns true.
     */
    private fun loginNeedsRepair(text: String, prefix: String): Boolean {
        if (loginLdPreloadBlockBroken(text)) return true
        if (!text.startsWith("#!/system/bin/sh")) return true
        if (!text.contains("LD_LIBRARY_PATH")) return true
        val preloadIdx = text.indexOf("LD_PRELOAD")
        val motdIdx = text.indexOf("motd")
        if (preloadIdx >= 0 && motdIdx >= 0 && preloadIdx > motdIdx) return true
        if (!text.contains("# RUNE_LINKER64_EXEC")) return true
        if (!text.contains("/system/bin/linker64")) return true
        if (!text.contains("# RUNE_TERMINAL_LOGIN")) return true
        if (!text.contains("# RUNE_PS1_NEON")) return true
        if (!text.contains("# RUNE_PS1_RUNE_DOLLAR")) return true
        if (!text.contains("# RUNE_PS1_LOGIN")) return true
        if (!text.contains("\\[\\e[1;92m\\]rune\\$\\[\\e[0m\\] ")) return true
        if (text.contains("_rune_preload")) return true
        if (text.contains("--norc")) return true
        if (text.contains("exec \"\$SHELL\"")) return true
        if (text.contains("\"$@\"")) return true
        return false
    }

    /**
     * A missing login file is written from scratch. One that exists but cannot be read is left
     * alone.
     */
    private fun patchLoginForRune(context: Context) {
        val login = RunePaths.loginPath(context)
        if (!login.isFile) {
            writeKnownGoodLogin(context)
            return
        }
        val text = runCatching { login.readText() }.getOrElse { return }
        val prefix = RunePaths.prefixPath(context)
        if (loginNeedsRepair(text, prefix)) {
            writeKnownGoodLogin(context)
        }
    }

    /**
     * Public access to fileIsElf for other classes.
     */
    fun fileIsElfPublic(file: File): Boolean = fileIsElf(file)

    /**
     * Reads the whole file, then compares the first four bytes with 0x7F 'E' 'L' 'F'. A file
     * shorter than four bytes, or one that cannot be read, gives false.
     */
    private fun fileIsElf(file: File): Boolean {
        val head = runCatching { file.readBytes().take(4) }.getOrNull() ?: return false
        return head.size == 4 &&
            head[0] == 0x7F.toByte() &&
            head[1] == 'E'.code.toByte() &&
            head[2] == 'L'.code.toByte() &&
            head[3] == 'F'.code.toByte()
    }

    /**
     * Whenever dash exists, bin/sh is replaced with a relative link to "dash", so the link keeps
     * working if the prefix moves. Without dash, sh is left alone.
     */
    private fun ensureShSymlink(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")
        val sh = File(bin, "sh")
        val dash = File(bin, "dash")
        if (!dash.isFile) return
        if (sh.exists()) sh.delete()
        runCatching {
            Files.createSymbolicLink(sh.toPath(), File("dash").toPath())
        }
    }

    /**
     * Creates the apt archive cache that apt.conf and the wrappers point at, plus a termux-am
     * cache directory.
     */
    private fun ensureAptCacheDirs(context: Context) {
        File(context.cacheDir, "apt/archives").mkdirs()
        File(context.cacheDir, "apt").mkdirs()
        File(context.cacheDir, "termux-am").mkdirs()
    }

    /**
     * Starts the second-stage script in a new pseudo-terminal unless its lock file exists. It does
     * not wait for the process. Errors from starting it are swallowed, so only opening /dev/ptmx
     * can throw.
     */
    @Throws(IOException::class)
    private fun runSecondStageIfNeeded(context: Context) {
        val prefixRoot = RunePaths.prefixDir(context)
        val lock = File(prefixRoot, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh.lock")
        if (lock.exists()) return
        val script = File(prefixRoot, "etc/termux/termux-bootstrap/second-stage/termux-bootstrap-second-stage.sh")
        if (!script.isFile) return
        val env = RuneShellEnvironment.buildEnv(context)
        val termFd = ParcelFileDescriptor.open(
            File("/dev/ptmx"),
            ParcelFileDescriptor.MODE_READ_WRITE,
        )
        try {
            TermExec.createSubprocess(
                termFd,
                script.absolutePath,
                prefixRoot.absolutePath,
                arrayOf(script.absolutePath),
                env,
                24,
                80,
            )
        } catch (_: Exception) {
        } finally {
            termFd.close()
        }
    }

    /**
     * Marks etc/bash.bashrc once. When the stock PS1 override line is found, a marker comment is
     * placed above it; otherwise the marker is appended at the end. Either way, a later pass sees
     * the marker and stops.
     */
    private fun patchBashBashrcForRune(context: Context) {
        val bashrc = File(RunePaths.prefixDir(context), "etc/bash.bashrc")
        if (!bashrc.isFile) return
        val text = runCatching { bashrc.readText() }.getOrElse { return }
        if (text.contains("# RUNE_PS1_BASH_BASHRC")) return
        val oldOverride =
            "[[ \"\$PS1\" == '\\s-\\v\\$ ' ]] && PS1='\\[\\e[0;32m\\]\\w\\[\\e[0m\\] \\[\\e[0;97m\\]\\$\\[\\e[0m\\] '"
        val newOverride =
            "# RUNE_PS1_BASH_BASHRC — only apply Termux default when PS1 is still debian stock\n[[ \"\$PS1\" == '\\s-\\v\\$ ' ]] && PS1='\\[\\e[0;32m\\]\\w\\[\\e[0m\\] \\[\\e[0;97m\\]\\$\\[\\e[0m\\] '"
        val patched = when {
            text.contains(oldOverride) -> text.replace(oldOverride, newOverride)
            else -> text.trimEnd() + "\n\n# RUNE_PS1_BASH_BASHRC\n"
        }
        bashrc.writeText(patched)
    }

    /**
     * Returns true when a required marker, the exact PS1, the hash-clear marker or the preload
     * block marker is missing, or when no "2>/dev/null" appears. It also returns true for text
     * containing stty -echo, RUNE_COMPOSE_STTY or a pkg() function. The body written by
     * seedShellProfile passes every check, so a freshly seeded file is not rewritten.
     */
    private fun bashrcNeedsRewrite(existing: String): Boolean = when {
        !existing.contains("RUNE_PS1_NEON") -> true
        !existing.contains("RUNE_PS1_RUNE_DOLLAR") -> true
        existing.contains("RUNE_COMPOSE_STTY") -> true
        existing.contains("stty -echo") -> true
        existing.contains("pkg()") -> true
        existing.contains("rune\\$") && !existing.contains(RUNE_PS1_BASH_VALUE) -> true
        !existing.contains("2>/dev/null") -> true
        else -> {
            !existing.contains(RUNE_PS1_BASH_VALUE) ||
                !existing.contains("RUNE_BASH_HASH_CLEAR") ||
                !existing.contains("RUNE_LD_PRELOAD_V1")
        }
    }

    /**
     * Writes .bashrc in this order: the preload block, a hash reset, sourcing of the prefix
     * bash.bashrc, and the prompt last, so bash.bashrc cannot override the prompt. .profile is
     * created only when absent and is never overwritten.
     */
    private fun seedShellProfile(context: Context, overwrite: Boolean) {
        val home = RunePaths.homeDir(context)
        val bashrc = File(home, ".bashrc")
        val prefix = RunePaths.prefixPath(context)
        val bashrcBody =
            """
            # Rune Terminal — Void Walker shell (b160: bash.bashrc first, PS1 last)
            ${bashrcLdPreloadBlock(prefix)}
            hash -r 2>/dev/null || true
            # RUNE_BASH_HASH_CLEAR
            if [ -r "$prefix/etc/bash.bashrc" ]; then
            	. "$prefix/etc/bash.bashrc" 2>/dev/null || true
            fi
            export PS1='\[\e[1;92m\]rune\$\[\e[0m\] '
            # RUNE_PS1_NEON
            # RUNE_PS1_RUNE_DOLLAR
            """.trimIndent() + "\n"
        val existing = runCatching { bashrc.readText() }.getOrElse { "" }
        if (overwrite || !bashrc.isFile || bashrcNeedsRewrite(existing)) {
            bashrc.writeText(bashrcBody)
        }
        val profile = File(home, ".profile")
        if (!profile.exists()) {
            profile.writeText("# Rune Terminal\n")
        }
    }

    /**
     * Sets 0755 on directories, on anything directly in a bin or libexec directory, on apt
     * methods, .so files, login and .sh files, and on ELFs. Everything else gets 0644. fileIsElf
     * reads each of the remaining files in full. tmp is then created and set to 01777 (1023)
     * through Os.chmod, because setMode cannot set the sticky bit.
     */
    fun chmodPrefixTree(prefix: File) {
        if (!prefix.isDirectory) return
        prefix.walkTopDown().forEach { f ->
            val mode = when {
                f.isDirectory -> 493 // 0o755
                f.parentFile?.name == "bin" -> 493
                f.name.endsWith(".so") -> 493
                f.parentFile?.name == "libexec" -> 493
                f.parentFile?.name == "methods" && f.parentFile?.parentFile?.name == "apt" -> 493
                f.name == "login" -> 493
                f.extension == "sh" -> 493
                fileIsElf(f) -> 493
                else -> 420 // 0o644
            }
            runCatching { setMode(f, mode) }
        }
        File(prefix, "tmp").mkdirs()
        runCatching { Os.chmod(File(prefix, "tmp").absolutePath, 1023) } // 01777
    }

    /**
     * Sets the permission bits of [mode] (e.g. 493 = 0755) with the JDK's file API, which acts on
     * any host; bits above 0777 are left out.
     */
    private fun setMode(file: File, mode: Int) {
        // PosixFilePermission lists owner, group and others, each as read, write, execute, so
        // index i matches bit 256 >> i. For example, 493 (0755) sets bits 256, 128, 64, 32, 8, 4
        // and 1, giving rwxr-xr-x, and 448 (0700) gives rwx------.
        val perms = PosixFilePermission.values().filterIndexed { i, _ -> mode and (256 shr i) != 0 }
        Files.setPosixFilePermissions(file.toPath(), perms.toSet())
    }

    /**
     * Deletes children before their parents. An entry that cannot be deleted is skipped silently,
     * and its parent directories then stay too.
     */
    fun deleteTree(dir: File) {
        if (!dir.exists()) return
        dir.walkBottomUp().forEach { it.delete() }
    }

    /**
     * Recreates each entry of from at the same relative path under to, replacing existing files.
     * Because copyTo copies content, a link ends up at the destination as the contents of what it
     * points to.
     */
    fun copyTree(from: File, to: File) {
        from.walkTopDown().forEach { src ->
            val rel = src.relativeTo(from).path
            val dest = File(to, rel)
            if (src.isDirectory) {
                dest.mkdirs()
            } else {
                dest.parentFile?.mkdirs()
                src.copyTo(dest, overwrite = true)
            }
        }
    }

    /**
     * Runs the command with only the terminal environment from RuneShellEnvironment, in
     * prefix/tmp, with stderr merged into stdout, and blocks until it exits; the output is never
     * read. Each environment entry splits at its first "=", so "A=b=c" maps A to "b=c". An entry
     * with no "=", or starting with one, becomes a key with an empty value. If the process cannot
     * start, the result is 127.
     */
    private fun runPrefixCommand(context: Context, vararg args: String): Int {
        val env = RuneShellEnvironment.buildTerminalEnv(context)
        val envMap = mutableMapOf<String, String>()
        env.forEach { entry ->
            val idx = entry.indexOf('=')
            if (idx <= 0) envMap[entry] = "" else envMap[entry.substring(0, idx)] = entry.substring(idx + 1)
        }
        val pb = ProcessBuilder(*args)
        pb.environment().clear()
        pb.environment().putAll(envMap)
        val tmpDir = File(RunePaths.prefixDir(context), "tmp").apply { mkdirs() }
        pb.directory(tmpDir)
        pb.redirectErrorStream(true)
        return runCatching { pb.start().waitFor() }.getOrDefault(127)
    }
}
