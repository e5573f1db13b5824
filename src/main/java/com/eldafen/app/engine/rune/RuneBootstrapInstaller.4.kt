package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

object RuneBootstrapInstaller {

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
        val etcApt = File(RunePaths.prefixDir(context), "etc/apt")
        val sourcesDir = File(etcApt, "sources.list.d")
        etcApt.mkdirs()
        sourcesDir.mkdirs()

        val mainMirror = "https://packages-cf.termux.dev/apt/termux-main"
        val staleMirrors = listOf("mirror.mephi", "termux.org", "grimler.se")
        val mainTarget = "deb [trusted=yes] $mainMirror stable main\n"

        val mainList = File(etcApt, "sources.list")
        val current = runCatching { mainList.readText() }.getOrDefault("")
        val mainOk = current.contains("packages-cf.termux.dev") &&
            !current.contains("signed-by") &&
            current.contains("[trusted=yes]")
        // Rewrite unless the main mirror is already set and no stale mirror remains.
        if (!mainOk || staleMirrors.any { current.contains(it) }) {
            mainList.writeText(mainTarget)
        }

        val x11Active = File(sourcesDir, "x11.list")
        val x11Disabled = File(sourcesDir, "x11.list.disabled")
        if (x11Active.isFile && !x11Disabled.isFile) {
            runCatching { x11Active.renameTo(x11Disabled) }
        } else if (x11Active.isFile) {
            runCatching { x11Active.delete() }
        }

        val termuxDir = File(RunePaths.prefixDir(context), "etc/termux")
        termuxDir.mkdirs()
        val chosenMirrors = File(termuxDir, "chosen_mirrors")
        val defaultMirror = File(termuxDir, "mirrors/default")
        if (defaultMirror.isFile) {
            runCatching {
                if (chosenMirrors.exists()) chosenMirrors.delete()
                val rel = defaultMirror.relativeTo(termuxDir).path.replace('\\', '/')
                Os.symlink(rel, chosenMirrors.absolutePath)
            }
        }
    }

    private fun ensureTlsCerts(context: Context) {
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
        ensurePkgRegressionAudit(context)
    }
}
