package com.eldafen.app.engine.rune

import android.content.Context
import android.os.ParcelFileDescriptor
import android.system.Os
import android.util.Log
import jackpal.androidterm.TermExec
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {

    /**
     * Stored in the ready marker and compared on every call, so changing this value forces a full
     * reconfigure on installs already set up. It is also passed to the dpkg and libapt patch
     * steps.
     */
    private const val MIRROR_STAMP = "termux-mirror-v7"

    private const val TAG = "RuneBootstrap"
    private const val MIRROR_READY_MARKER = ".termux-mirror-ready"
    /**
     * Keeps concurrent callers from running a full configure and the fast path over the same
     * prefix at once.
     */
    private val configureLock = Any()

    private val termuxExecLibNames =
        listOf(
            "libtermux-exec-direct-ld-preload.so",
            "libtermux-exec-linker-ld-preload.so",
            "libtermux-exec-ld-preload.so",
            "libtermux-exec_nos_c_tre.so",
        )
    private val termuxExecBinNames =
        listOf(
            "termux-exec-ld-preload-lib",
            "termux-exec-system-linker-exec",
        )

    fun ensurePrefixConfigured(context: Context) {
        val app = context.applicationContext
        // Runs before the install check and outside the lock, so a leftover legacy layout is wiped
        // even when nothing is installed yet.
        migrateLegacyLayout(app)
        if (!RunePaths.isInstalled(app)) return
        synchronized(configureLock) {
            val marker = File(RunePaths.prefixDir(app), MIRROR_READY_MARKER)
            // A missing marker, or one holding an older stamp, falls through to the full mirror
            // configure.
            val ok = marker.isFile && marker.readText().trim() == MIRROR_STAMP
            if (!ok) {
                marker.parentFile?.mkdirs()
                try {
                    configureTermuxMirror(app)
                    // The stamp is written only after every configure step returns without
                    // throwing.
                    marker.writeText(MIRROR_STAMP)
                } catch (e: Exception) {
                    Log.w(TAG, "Termux mirror configure failed: ${e.message}")
                    // Dropping the marker on failure means the next call retries the full
                    // configure instead of taking the fast path.
                    runCatching { marker.delete() }
                }
                // Runs whether or not configure succeeded, so partly extracted files still get
                // their permissions.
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
        // A prefix holding the old marker but not the new one is wiped. Once the new marker
        // exists, this check never wipes again.
        val needsWipe =
            legacyPrefix.isDirectory ||
                (mirrorUsr.isDirectory && oldMarker.isFile && !File(mirrorUsr, MIRROR_READY_MARKER).isFile)
        if (!needsWipe) return

        Log.i(TAG, "Migrating legacy prefix → Termux mirror (files/usr + files/home)")
        deleteTree(legacyPrefix)
        deleteTree(File(files, "rune-staging"))
        deleteTree(mirrorUsr)
        deleteTree(RunePaths.homeDir(context))
        // Remove leftover entries in the app data dir.
        val dataDir = File(context.applicationInfo.dataDir)
        // File.delete removes only files and empty directories, and any failure here is ignored.
        runCatching { File(dataDir, "p").delete() }
        runCatching { File(dataDir, "ph").delete() }
        runCatching {
            File("/data/data/com.eldafen.app/data/data/com.termux/files/usr").delete()
        }
    }

    /** Fast path when bootstrap already installed — re-apply cheap fixes only. */
    private fun maintainTermuxMirror(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        // The fast path never reloads the bootstrap zip; it only reapplies steps that are cheap
        // when already done.
        chmodPrefixTree(prefixDir)
        ensureTermuxExecSetup(context)
        patchLoginForRune(context)
        patchBashBashrcForRune(context)
        // Unlike the full configure, this keeps a profile the user may have edited.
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

    private fun ensureDpkgLayout(context: Context) {
        val prefixDir = RunePaths.prefixDir(context)
        // mkdirs does nothing for directories that already exist, so repeating this on every start
        // is harmless.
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
        val zipBytes = loadBootstrapBytes(context)
        restoreCorruptedNativeLibsIfNeeded(context, zipBytes)
        restoreTermuxLoginFilesIfNeeded(context, zipBytes)
        // Must run before ensureTermuxExecSetup, which returns early unless the setup script and
        // direct library exist.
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
        seedShellProfile(context, overwrite = true)
        RuneAptBinaryPatch.ensureCompatSymlinks(context)
        ensureDpkgLayout(context)
        RuneAptBinaryPatch.patchDpkgRealIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.patchLibAptPkgIfNeeded(context, MIRROR_STAMP)
        RuneAptBinaryPatch.ensureTermuxUsrSymlink(context)
        RuneAptBinaryPatch.ensureAppUsrBinIschroot(context)
    }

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

    private fun ensureTermuxExecLibs(context: Context) {
        val libDir = File(RunePaths.prefixDir(context), "lib")
        // If any one name is missing, the whole group is extracted again.
        val missingLibs = termuxExecLibNames.any { name -> !File(libDir, name).isFile }
        val binDir = File(RunePaths.prefixDir(context), "bin")
        val missingBins = termuxExecBinNames.any { name -> !File(binDir, name).isFile }
        if (!missingLibs && !missingBins) return
        // With no bootstrap zip, nothing is extracted and permissions are left as they are.
        val zipBytes = loadBootstrapBytes(context) ?: return
        if (missingLibs) {
            // Matches by prefix, so every libtermux-exec library in the zip is restored, not only
            // the listed ones.
            extractZipEntries(context, zipBytes) { name -> name.startsWith("lib/libtermux-exec") }
        }
        if (missingBins) {
            extractZipEntries(
                context,
                zipBytes,
                termuxExecBinNames.map { "bin/$it" }.toSet(),
            )
            // The extracted scripts are rewritten with the same path patching that is applied to
            // other prefix files.
            termuxExecBinNames.forEach { binName ->
                val f = File(binDir, binName)
                if (!f.isFile) return@forEach
                val txt = runCatching { f.readText() }.getOrNull() ?: return@forEach
                val patched = RuneTermuxPaths.patchText(txt, context)
                if (patched != txt) f.writeText(patched)
            }
        }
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
        val source =
            when {
                // The linker variant is preferred; if neither library exists the canonical file is
                // left alone.
                linker.isFile -> linker
                direct.isFile -> direct
                else -> return
            }
        runCatching {
            // Files.copy without REPLACE_EXISTING throws if the target exists, so the old copy is
            // deleted first.
            if (canonical.isFile) canonical.delete()
            Files.copy(source.toPath(), canonical.toPath())
            // 420 is octal 0644. Any failure in this block is swallowed, leaving the canonical
            // file possibly absent.
            Os.chmod(canonical.absolutePath, 420)
        }
    }

    /**
     * Sets up [lib/libtermux-exec-ld-preload.so] once (tracked by a marker file), either via the
     * upstream setup script or by copying the linker/direct library into place.
     */
    private fun ensureTermuxExecSetup(context: Context) {
        val prefix = RunePaths.prefixDir(context)
        val setupBin = File(prefix, "bin/termux-exec-ld-preload-lib")
        val canonical = File(prefix, "lib/libtermux-exec-ld-preload.so")
        val direct = File(prefix, "lib/libtermux-exec-direct-ld-preload.so")
        // Both the setup script and the direct library are required before anything here runs.
        if (!setupBin.canExecute() || !direct.isFile) return

        val marker = File(prefix, ".termux-exec-ld-preload-setup")
        val linker = File(prefix, "lib/libtermux-exec-linker-ld-preload.so")
        // Deleting the canonical library makes this run again even when the marker is present.
        if (marker.isFile && marker.readText().trim() == "setup" && canonical.isFile) return

        // Neither preload variant present: run the upstream setup script with a timeout.
        if (!linker.isFile && !direct.isFile) {
            val env =
                RuneShellEnvironment.buildSetupEnv(context)
                    .filter { !it.startsWith("LD_PRELOAD=") }
                    .toTypedArray()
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
                    waiter.join(3000L)
                    if (waiter.isAlive) {
                        Log.w(TAG, "termux-exec setup timed out — killing and applying fallback")
                        runCatching { TermExec.sendSignal(-pid, 9) }
                        applyTermuxExecPreloadFallback(canonical, direct, linker)
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, "termux-exec setup failed: ${e.message}")
                applyTermuxExecPreloadFallback(canonical, direct, linker)
            } finally {
                termFd.close()
            }
            if (canonical.isFile) marker.writeText("setup")
            return
        }

        applyTermuxExecPreloadFallback(canonical, direct, linker)
        // The marker is written only when the copy produced the canonical file, so a failed copy
        // is retried next time.
        if (canonical.isFile) marker.writeText("setup")
    }

    private fun configurePrefixSlow(context: Context) {
        configureTermuxMirror(context)
    }

}
