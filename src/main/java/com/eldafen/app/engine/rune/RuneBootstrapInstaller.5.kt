package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import android.util.Log
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {
    // dpkg helper tools that must be ELF-free shell wrappers carrying a linker64 wrap marker.
    private val dpkgHelperBins = listOf(
        "dpkg-split", "dpkg-deb", "dpkg-query", "dpkg-trigger",
    )

    /**
     * Each check rereads the file it audits and reruns only the repairs tied to the marker that is
     * missing. Unreadable files are read as empty text.
     */
    private fun ensurePkgRegressionAudit(context: Context) {
        RunePaths.prefixPath(context)
        val bin = File(RunePaths.prefixDir(context), "bin")

        val pkgReal = File(bin, "pkg.real")
        if (pkgReal.isFile) {
            val text = pkgReal.runCatching { readText() }.getOrNull().orEmpty()
            // Python-wrapped if the marker is present; otherwise fall back to a structural heuristic.
            val isPy = text.contains("RUNE_PYTHON_SCRIPT_V1") ||
                (text.contains("exec ") && text.contains("python3") && text.contains("pkg.real"))
            // Once the python wrap is found, the full pkg.real chain runs. The PREFIX pin runs
            // last here, as it does alone in the branch below.
            if (isPy) {
                Log.w("RuneBootstrap", "REGRESSION: pkg.real python-wrapped — restoring")
                ensurePkgRealRestore(context)
                ensurePkgRealPreload(context)
                ensurePkgScriptsPatched(context)
                ensurePkgMirrorCurl(context)
                ensurePkgMirrorPaths(context)
                pinPkgRealPrefixDefault(context)
            } else if (text.contains(": \"\${PREFIX:=\$PREFIX}\"")) {
                // A default of ${PREFIX:=$PREFIX} refers to itself and sets nothing useful when
                // PREFIX is unset, so only the pin is redone.
                Log.w("RuneBootstrap", "REGRESSION: pkg.real PREFIX rot — re-pinning")
                pinPkgRealPrefixDefault(context)
            }
        }

        val dpkg = File(bin, "dpkg")
        if (dpkg.isFile) {
            // Empty or unreadable text fails all four marker checks, so the wrappers are
            // refreshed.
            val text = dpkg.runCatching { readText() }.getOrNull().orEmpty()
            // The current dpkg wrapper must carry all four of these markers.
            val dpkgOk = text.contains("--force-script-chrootless") &&
                text.contains("RUNE_DPKG_NO_PRELOAD_V1") &&
                text.contains("RUNE_DPKG_MAINT_HOOK_V1") &&
                text.contains("RUNE_DPKG_CONFIGURE_RETRY_V1")
            if (!dpkgOk) {
                Log.w("RuneBootstrap", "REGRESSION: dpkg wrapper missing chrootless/no-preload/hook/retry — refreshing")
                ensureAptWrappers(context)
                ensureDpkgMaintScriptPatchHook(context)
            }
        }

        val maintHook = File(RunePaths.prefixDir(context), "libexec/rune-patch-dpkg-maint.sh")
        if (!maintHook.isFile) {
            Log.w("RuneBootstrap", "REGRESSION: dpkg maint hook missing — writing V2")
            ensureDpkgMaintScriptPatchHook(context)
            RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
        } else {
            val hookSrc = maintHook.runCatching { readText() }.getOrNull().orEmpty()
            // One missing marker out of the three is enough to rewrite the hook. The bridge
            // executors are resynced after every hook write.
            if (!hookSrc.contains("RUNE_DPKG_BRIDGE_SYNC_V1") ||
                !hookSrc.contains("RUNE_DPKG_MAINT_HOOK_V2") ||
                !hookSrc.contains("RUNE_DPKG_MAINT_NO_BASENAME_V1")
            ) {
                Log.w("RuneBootstrap", "REGRESSION: dpkg maint hook stale (need V2 + bridge + no-basename) — refreshing")
                ensureDpkgMaintScriptPatchHook(context)
                RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
            }
        }

        // A missing helper is not flagged. An ELF binary always is. A script passes with either
        // the V1 or the V2 wrap marker.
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
            Log.w("RuneBootstrap", "REGRESSION: dpkg helper missing linker64 wrap — refreshing")
            ensureDpkgHelperLinker64Wrap(context)
        }

        // ── update-alternatives wrapper regression audit ─────────────────────
        val ua = File(bin, "update-alternatives")
        val uaReal = File(bin, "update-alternatives.real")
        val uaLibexec = File(RunePaths.prefixDir(context), "libexec/rune-bin/update-alternatives")
        // The check is skipped only when none of the three paths exist. A missing
        // update-alternatives.real counts as broken.
        val uaAnyPresent = ua.isFile || uaReal.isFile || uaLibexec.isFile
        if (uaAnyPresent) {
            val uaText = ua.runCatching { readText() }.getOrNull().orEmpty()
            val uaRealOk = uaReal.isFile && fileIsElf(uaReal)
            // Re-run if wrap marker absent OR .real is not a valid ELF.
            if (!uaText.contains("RUNE_UPDATE_ALTERNATIVES_WRAP_V1") || !uaRealOk) {
                Log.w("RuneBootstrap", "REGRESSION: update-alternatives missing root-relative wrap/ELF — refreshing")
                ensureUpdateAlternativesWrap(context)
            }
        }

        // ── py3compile body regression audit ─────────────────
        // Restore when the body is missing, Python-wrapped, or no longer looks like a Python script.
        val py3Body = File(bin, "py3compile.body")
        // A missing body is restored. An unreadable one yields null, fails both content tests and
        // is left as it is.
        if (!py3Body.isFile ||
            py3Body.runCatching { readText() }.getOrNull()
                ?.contains("RUNE_PYTHON_SCRIPT_V1") == true ||
            py3Body.runCatching { readText() }.getOrNull()
                ?.let { !looksLikePythonScript(it) } == true
        ) {
            Log.w("RuneBootstrap", "REGRESSION: py3compile.body missing or corrupt — restoring")
            ensurePy3compileBodyRestore(context)
        }

        // Postinst scripts patched by an older maintainer-script version are upgraded to V5.
        val dpkgInfoDir = File(RunePaths.prefixDir(context), "var/lib/dpkg/info")
        // Only postinst files that already carry a RUNE_DPKG_MAINT_ marker other than V5 trigger
        // the upgrade. Unmarked ones do not. A null listFiles counts as nothing to fix.
        val needsMaintScriptRefix = dpkgInfoDir.isDirectory &&
            (dpkgInfoDir.listFiles()?.any { f ->
                f.isFile && f.name.endsWith(".postinst") &&
                    f.runCatching { readText() }.getOrNull().orEmpty()
                        .let { t -> t.contains("RUNE_DPKG_MAINT_") && !t.contains("RUNE_DPKG_MAINT_V5") }
            } == true)
        if (needsMaintScriptRefix) {
            Log.w("RuneBootstrap", "REGRESSION: stale postinst V3/V4 — upgrading to V5")
            ensureDpkgMaintainerScriptsRunnable(context)
        }

        val bridgeUsr = RuneAptBinaryPatch.bridgeUsrDir()
        val hybridMarker = File(bridgeUsr, ".RUNE_USR_HYBRID_BRIDGE_V1")
        // A symlinked bridge is rebuilt even if the marker resolves through it. A hybrid bridge
        // still gets its executors resynced on every audit.
        if (!hybridMarker.isFile || Files.isSymbolicLink(bridgeUsr.toPath())) {
            Log.w("RuneBootstrap", "REGRESSION: termux usr bridge not hybrid — refreshing Layer K bridge")
            RuneAptBinaryPatch.ensureTermuxUsrHybridBridge(context)
        } else {
            RuneAptBinaryPatch.syncDpkgMaintainerBridgeExecutors(context)
        }

        val gitHttps = File(RunePaths.prefixDir(context), "libexec/git-core/git-remote-https")
        // exists() follows the link, so a dangling symlink skips this branch and goes to the
        // executable check.
        if (gitHttps.exists() && Files.isSymbolicLink(gitHttps.toPath())) {
            Log.w("RuneBootstrap", "REGRESSION: git-remote-https still symlink — re-running git pipeline")
            RuneGitInstaller.ensureGitPipeline(context)
        } else if (!RuneGitInstaller.gitRemoteHttpsExecutable(context)) {
            Log.w("RuneBootstrap", "REGRESSION: git-remote-https not executable — fixing git helpers")
            RuneGitInstaller.ensureGitHelperExecutables(context)
        }

        if (!RuneSshInstaller.sshConfigPatched(context)) {
            Log.w("RuneBootstrap", "REGRESSION: ssh_config still has com.termux paths — re-running ssh pipeline")
            RuneSshInstaller.ensureSshPipeline(context)
        }

        val am = File(bin, "am")
        if (am.isFile) {
            val text = am.runCatching { readText() }.getOrNull().orEmpty()
            if (text.contains("RUNE_PYTHON_SCRIPT_V1")) {
                Log.w("RuneBootstrap", "REGRESSION: bin/am python-wrapped — restoring termux-am shell wrapper")
                ensureTermuxAmWrapper(context)
            }
        }
    }

    private fun ensureCoreutilsLibexecSeed(context: Context) {
        val libexecBin = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        libexecBin.mkdirs()
        val dest = File(libexecBin, "coreutils")
        // An existing copy is never replaced. The seed is copied only when the destination is
        // absent.
        if (dest.isFile) return
        val seed = File(RunePaths.prefixDir(context), "bin/coreutils")
        if (!seed.isFile) return
        seed.copyTo(dest, overwrite = true)
        // 0b111_101_101 is 0755 (rwxr-xr-x). A chmod failure is swallowed.
        dest.runCatching { Os.chmod(absolutePath, 0b111_101_101) }
    }

    private fun ensureAptWrappers(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")
        // One stale wrapper out of the four repatches the whole set. Absent files do not force a
        // patch, but empty or unreadable ones do.
        val needsWrap = listOf("apt", "apt-get", "apt-cache", "dpkg").any { name ->
            val f = File(bin, name)
            if (!f.isFile) false
            else {
                if (fileIsElf(f)) true
                else {
                    val t = f.runCatching { readText() }.getOrDefault("")
                    if (t.isEmpty()) true
                    else if (name == "dpkg") {
                        // This dpkg test needs the shebang and --root=, but not the hook or retry
                        // markers that the audit checks.
                        !(t.startsWith("#!/system/bin/sh") &&
                            t.contains("RUNE_DPKG_NO_PRELOAD_V1") &&
                            t.contains("--root=") &&
                            t.contains("--force-script-chrootless"))
                    } else {
                        // An apt-family wrapper must contain every one of these strings to be
                        // kept.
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

}
