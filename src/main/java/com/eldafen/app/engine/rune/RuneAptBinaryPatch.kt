/*
 * Rewrites legacy /data/data/com.termux paths inside the app's apt and dpkg binaries to app paths
 * of equal length, and builds the symlinks that those rewritten paths need in order to resolve.
 * binaryReplacements turns the legacy list into byte pairs through patchedPathFor. Both patch
 * methods apply these pairs in place and record a marker version, so a repeat call with the same
 * version does nothing. ensureCompatSymlinks supplies the short p and ph links that the padded
 * prefixes point at. The hybrid bridge recreates the legacy usr tree below the data root by
 * symlinking into the app prefix, with maintainer scripts and an ischroot stub copied or linked
 * beside it.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.nio.file.Files

object RuneAptBinaryPatch {

    /**
     * Same byte length as the Termux usr prefix it replaces inside patched binaries; the repeated
     * slashes pad the data root's `p` link to that length.
     */
    const val PATCH_PREFIX = "/data/data/com.eldafen.app////p"
    /**
     * 32 bytes, the same as /data/data/com.termux/files/home, so the home path can be swapped
     * without moving any later bytes in a binary.
     */
    const val PATCH_HOME = "/data/data/com.eldafen.app////ph"
    /**
     * Used as a literal root for the bridge and the ischroot link, independent of the data dir the
     * Context reports.
     */
    const val PATCH_DATA_ROOT = "/data/data/com.eldafen.app"

    /**
     * Every entry must map through patchedPathFor to a string of equal length, or
     * binaryReplacements throws.
     */
    private val LEGACY_STRINGS = listOf(
        "/data/data/com.termux/cache/apt",
        "/data/data/com.termux/files/home",
        "/data/data/com.termux/files/usr/bin",
        "/data/data/com.termux/files/usr/bin/apt-key",
        "/data/data/com.termux/files/usr/bin/bash",
        "/data/data/com.termux/files/usr/bin/bzip2",
        "/data/data/com.termux/files/usr/bin/df",
        "/data/data/com.termux/files/usr/bin/dmesg",
        "/data/data/com.termux/files/usr/bin/dpkg",
        "/data/data/com.termux/files/usr/bin/gzip",
        "/data/data/com.termux/files/usr/bin/ionice",
        "/data/data/com.termux/files/usr/bin/login",
        "/data/data/com.termux/files/usr/bin/lz4",
        "/data/data/com.termux/files/usr/bin/lzma",
        "/data/data/com.termux/files/usr/bin/sh",
        "/data/data/com.termux/files/usr/bin/xz",
        "/data/data/com.termux/files/usr/bin/zstd",
        "/data/data/com.termux/files/usr/etc/apt",
        "/data/data/com.termux/files/usr/etc/dpkg",
        "/data/data/com.termux/files/usr/lib",
        "/data/data/com.termux/files/usr/lib/apt/apt-report-mirror-failure",
        "/data/data/com.termux/files/usr/lib/apt/methods",
        "/data/data/com.termux/files/usr/lib/apt/planners",
        "/data/data/com.termux/files/usr/lib/apt/solvers",
        "/data/data/com.termux/files/usr/tmp",
        "/data/data/com.termux/files/usr/tmp/",
        "/data/data/com.termux/files/usr/var/lib/apt",
        "/data/data/com.termux/files/usr/var/log/apt",
    )

    /**
     * For example, "/data/data/com.termux/files/usr/bin/dpkg" becomes
     * "/data/data/com.eldafen.app////p/bin/dpkg", 40 bytes in both.
     */
    fun patchedPathFor(legacy: String): String = when {
        // Both usr prefixes are 31 bytes, so any suffix after them keeps the total length
        // unchanged.
        legacy.startsWith("/data/data/com.termux/files/usr") ->
            legacy.replace("/data/data/com.termux/files/usr", PATCH_PREFIX)
        legacy == "/data/data/com.termux/files/home" -> PATCH_HOME
        // Also 31 bytes, so the apt cache path maps to the bare padded prefix rather than to a
        // cache subpath.
        legacy == "/data/data/com.termux/cache/apt" -> PATCH_PREFIX
        else -> legacy
    }

    /**
     * Ordered longest-first ASCII replacements (same byte length).
     */
    fun binaryReplacements(): List<Pair<ByteArray, ByteArray>> =
        LEGACY_STRINGS
            .sortedByDescending { it.length }
            .map { legacy ->
                val patched = patchedPathFor(legacy)
                // Equal length keeps every offset in the patched binary valid; a mismatch throws
                // IllegalArgumentException before any byte is written.
                require(patched.length == legacy.length) {
                    "apt path length mismatch: $legacy (${legacy.length}) -> $patched (${patched.length})"
                }
                legacy.toByteArray(Charsets.US_ASCII) to patched.toByteArray(Charsets.US_ASCII)
            }

    /**
     * Link targets are relative, so they resolve against the data dir; when that dir is
     * /data/data/com.eldafen.app, the repeated slashes in PATCH_PREFIX count as one and the path
     * reaches files/usr through p.
     */
    fun ensureCompatSymlinks(context: Context) {
        val data = File(context.applicationInfo.dataDir)
        linkIfNeeded(File(data, "p"), "files/usr")
        linkIfNeeded(File(data, "ph"), "files/home")
    }

    /**
     * Resolves to /data/data/com.eldafen.app/data/data/com.termux/files/usr, the Termux usr
     * path nested under the app data root.
     */
    fun bridgeUsrDir(): File =
        File(PATCH_DATA_ROOT, "data/data/com.termux/files/usr")

    /**
     * A real directory, not a link, so copied scripts can carry their own execute mode.
     */
    fun bridgeDpkgInfoDir(): File =
        File(bridgeUsrDir(), "var/lib/dpkg/info")

    /**
     * Builds a usr bridge at the Termux usr path below the app data root.
     *
     * Top-level entries of the app prefix (except `var` and dot files) are symlinked into
     * [bridgeUsrDir]. `var` is rebuilt as a real directory whose entries are symlinked, except
     * `lib/dpkg/info`, which stays a real directory ([bridgeDpkgInfoDir]) so maintainer scripts
     * can be copied there with execute permission.
     */
    fun ensureTermuxUsrHybridBridge(context: Context) {
        val appUsr = RunePaths.prefixDir(context)
        val bridgeUsr = bridgeUsrDir()
        bridgeUsr.parentFile?.mkdirs()
        // A symlink at the bridge path is removed so a real directory can be built there; an
        // existing real directory is kept and its entries updated in place.
        if (bridgeUsr.exists() && Files.isSymbolicLink(bridgeUsr.toPath())) {
            bridgeUsr.delete()
        }
        if (!bridgeUsr.isDirectory) bridgeUsr.mkdirs()

        // listFiles returns null when the prefix is missing or unreadable, and then no top-level
        // links are made.
        appUsr.listFiles()?.forEach { child ->
            if (child.name == "var" || child.name.startsWith(".")) return@forEach
            linkIfNeeded(File(bridgeUsr, child.name), child.absolutePath)
        }

        val bridgeVar = File(bridgeUsr, "var")
        bridgeVar.mkdirs()
        val appVar = File(appUsr, "var")
        // var is rebuilt one level down so lib can be split further; every other var entry becomes
        // a direct link.
        appVar.listFiles()?.forEach { vChild ->
            when (vChild.name) {
                "lib" -> {
                    val bridgeLib = File(bridgeVar, "lib")
                    bridgeLib.mkdirs()
                    vChild.listFiles()?.forEach { lChild ->
                        if (lChild.name == "dpkg" && lChild.isDirectory) return@forEach
                        linkIfNeeded(File(bridgeLib, lChild.name), lChild.absolutePath)
                    }
                    val appDpkg = File(vChild, "dpkg")
                    if (appDpkg.isDirectory) {
                        val bridgeDpkg = File(bridgeLib, "dpkg")
                        bridgeDpkg.mkdirs()
                        appDpkg.listFiles()?.forEach { dChild ->
                            if (dChild.name == "info") return@forEach
                            linkIfNeeded(File(bridgeDpkg, dChild.name), dChild.absolutePath)
                        }
                        // info is never linked; syncDpkgMaintainerBridgeExecutors fills it.
                        File(bridgeDpkg, "info").mkdirs()
                    }
                }
                else -> linkIfNeeded(File(bridgeVar, vChild.name), vChild.absolutePath)
            }
        }

        // The marker name starts with a dot; it is written once and left unchanged on later calls.
        val marker = File(bridgeUsr, ".$USR_HYBRID_MARKER")
        if (!marker.isFile) marker.writeText("v1\n")

        // Runs after the tree is built, so each bridge build also refreshes the copied scripts.
        syncDpkgMaintainerBridgeExecutors(context)
    }

    const val USR_HYBRID_MARKER = "RUNE_USR_HYBRID_BRIDGE_V1"

    /**
     * Copy maintainer scripts to Termux info path and chmod 755.
     */
    fun syncDpkgMaintainerBridgeExecutors(context: Context) {
        val appInfo = File(RunePaths.prefixDir(context), "var/lib/dpkg/info")
        val bridgeInfo = bridgeDpkgInfoDir()
        bridgeInfo.mkdirs()
        // bridgeInfo is created even when the app has no dpkg info directory yet.
        if (!appInfo.isDirectory) return
        val maintSuffixes = listOf(".postinst", ".preinst", ".postrm", ".prerm", ".config")
        appInfo.listFiles()?.forEach { src ->
            if (!src.isFile) return@forEach
            val name = src.name
            // Only these suffixes or .body qualify; for example foo.postinst is copied and
            // foo.list is not.
            val isMaint = maintSuffixes.any { name.endsWith(it) } ||
                name.endsWith(".body")
            if (!isMaint) return@forEach
            val dst = File(bridgeInfo, name)
            // Each copy overwrites the previous one; a failed copy or chmod is swallowed, so the
            // remaining files are still processed.
            runCatching {
                src.copyTo(dst, overwrite = true)
                // 0b111_101_101 is octal 755: owner rwx, group and others r-x.
                Os.chmod(dst.absolutePath, 0b111_101_101)
            }
        }
    }

    /**
     * Only delegates to the hybrid bridge builder.
     */
    fun ensureTermuxUsrSymlink(context: Context) {
        ensureTermuxUsrHybridBridge(context)
    }

    /**
     * Ensures an `ischroot` stub (always exits 1) in the app prefix and links `usr/bin/ischroot`
     * below each data root to it.
     */
    fun ensureAppUsrBinIschroot(context: Context) {
        val appIschroot = File(RunePaths.prefixDir(context), "bin/ischroot")
        // An existing file is never overwritten, so the stub is written at most once.
        if (!appIschroot.isFile) {
            appIschroot.parentFile?.mkdirs()
            appIschroot.writeText(
                """#!/system/bin/sh
                |# RUNE_ISCHROOT_STUB
                |exit 1
                |""".trimMargin(),
            )
            runCatching { Os.chmod(appIschroot.absolutePath, 0b111_101_101) }
        }
        val appIschrootTarget = appIschroot.absolutePath
        // The set drops the second root when the app data dir equals PATCH_DATA_ROOT, so the same
        // link is not made twice.
        listOf(
            File(context.applicationInfo.dataDir),
            File(PATCH_DATA_ROOT),
        ).toSet().forEach { dataRoot ->
            linkUsrBinIschroot(dataRoot, appIschrootTarget)
        }
        // Written once as a version marker; this method never reads it.
        File(RunePaths.prefixDir(context), ".rune-app-usr-ischroot-v1").apply {
            if (!isFile) writeText("v1\n")
        }
    }

    private fun linkUsrBinIschroot(dataRoot: File, appIschrootTarget: String) {
        // No link is made if the stub could not be written.
        if (!File(appIschrootTarget).isFile) return
        val usrBin = File(dataRoot, "usr/bin")
        usrBin.mkdirs()
        val link = File(usrBin, "ischroot")
        val targetCanon = canonicalPathOrSelf(appIschrootTarget)
        // An existing link is kept only when it resolves canonically to the target and that file
        // exists; anything else is deleted and relinked.
        if (link.exists() && Files.isSymbolicLink(link.toPath())) {
            val current = runCatching {
                Files.readSymbolicLink(link.toPath()).toString()
            }.getOrNull()
            val currentCanon = current?.let { canonicalPathOrSelf(it) }
            if (currentCanon == targetCanon && File(currentCanon).isFile) return
        }
        // Delete and symlink failures are swallowed, leaving whatever is on disk.
        runCatching { Files.deleteIfExists(link.toPath()) }
        runCatching { Os.symlink(appIschrootTarget, link.absolutePath) }
    }

    /**
     * Falls back to the raw string when canonicalization throws.
     */
    private fun canonicalPathOrSelf(path: String): String =
        runCatching { File(path).canonicalPath }.getOrDefault(path)

    /**
     * The match is on the raw link text, unlike linkUsrBinIschroot, so a link whose target is
     * written differently is replaced even if it points to the same place.
     */
    private fun linkIfNeeded(link: File, target: String) {
        if (link.exists()) {
            if (Files.isSymbolicLink(link.toPath())) {
                val current = runCatching {
                    Files.readSymbolicLink(link.toPath()).toString()
                }.getOrNull()
                if (current == target) return
            }
            // A non-link entry, or a link to another target, is removed before relinking.
            link.delete()
        }
        runCatching { Os.symlink(target, link.absolutePath) }
    }

    /**
     * Patch `libapt-pkg.so` in the app prefix so legacy `/data/data/com.termux` paths are
     * replaced by their same-length app paths.
     *
     * @return true when the file was rewritten.
     */
    fun patchLibAptPkgIfNeeded(context: Context, markerVersion: String): Boolean {
        val lib = File(RunePaths.prefixDir(context), "lib/libapt-pkg.so")
        if (!lib.isFile) return false
        // The marker holds the version as plain text, compared after trimming.
        val marker = File(RunePaths.prefixDir(context), ".libapt-pkg-patched")
        // Already patched for this marker version.
        if (marker.isFile && marker.readText().trim() == markerVersion) return false

        // The whole file is patched in memory; its size never changes because every pair has equal
        // length.
        val data = lib.readBytes()
        var applied = 0
        // Pairs come longest first, so .../usr/bin/dpkg (40 bytes) is replaced whole before
        // .../usr/bin (35 bytes) can rewrite its start and stop it from matching; each occurrence
        // counts once, under its most specific entry.
        for ((old, replacement) in binaryReplacements()) {
            var cursor = 0
            while (true) {
                val hit = data.indexOf(old, cursor)
                // The search resumes after the replaced bytes, so matches never overlap; two
                // copies of one path give applied = 2 for that pair.
                if (hit < 0) break
                replacement.forEachIndexed { i, b -> data[hit + i] = b }
                applied++
                cursor = hit + old.size
            }
        }
        // With nothing to replace, the marker is still written, so a later call with this version
        // skips the scan.
        if (applied == 0) {
            if (!marker.isFile || marker.readText().trim() != markerVersion) {
                marker.writeText(markerVersion)
            }
            return false
        }
        // The marker is written only after the bytes are saved, so if that write fails the next
        // call tries again.
        lib.writeBytes(data)
        marker.writeText(markerVersion)
        return true
    }

    /**
     * Patch the real dpkg binary (`bin/dpkg.real`) so the underlying Termux package manager
     * reads APT state from Rune-owned paths instead of `/data/data/com.termux/files/usr/...`.
     *
     * @return true when the file was rewritten.
     */
    fun patchDpkgRealIfNeeded(context: Context, markerVersion: String): Boolean {
        val dpkgReal = File(RunePaths.prefixDir(context), "bin/dpkg.real")
        if (!dpkgReal.isFile) return false
        val marker = File(RunePaths.prefixDir(context), ".dpkg-real-patched")
        // Same scheme as libapt-pkg.so, with its own marker file so each binary tracks its version
        // separately.
        if (marker.isFile && marker.readText().trim() == markerVersion) return false

        val data = dpkgReal.readBytes()
        var applied = 0
        for ((old, replacement) in binaryReplacements()) {
            var cursor = 0
            while (true) {
                val hit = data.indexOf(old, cursor)
                if (hit < 0) break
                replacement.forEachIndexed { i, b -> data[hit + i] = b }
                applied++
                cursor = hit + old.size
            }
        }
        if (applied == 0) {
            if (!marker.isFile || marker.readText().trim() != markerVersion) {
                marker.writeText(markerVersion)
            }
            return false
        }
        dpkgReal.writeBytes(data)
        // Sets mode 755 after the rewrite; a chmod failure is ignored and the method still returns
        // true.
        runCatching { Os.chmod(dpkgReal.absolutePath, 0b111_101_101) }
        marker.writeText(markerVersion)
        return true
    }

    private fun ByteArray.indexOf(needle: ByteArray, startAt: Int): Int {
        // An empty needle, or a start at or past the end, finds nothing.
        if (needle.isEmpty() || startAt >= size) return -1
        // The range stops at size - needle.size so i + j stays in bounds; a needle longer than the
        // array gives an empty range and -1.
        outer@ for (i in startAt..(size - needle.size)) {
            for (j in needle.indices) {
                if (this[i + j] != needle[j]) continue@outer
            }
            return i
        }
        return -1
    }
}
