package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

// Keeps the coreutils and applet wrappers under the prefix's bin directory in step with the
// ELF copies in libexec/rune-bin, which the wrappers run through the system linker.
object RuneBootstrapInstaller {

    private val standaloneElfBins = listOf("sed", "grep", "find", "curl", "apt-config")

    private val pkgCriticalApplets = listOf(
        "yes", "tee", "head", "id", "test", "[",
        "mkdir", "sort", "cp", "rm", "chmod", "cmp", "readlink",
        "printf", "echo", "touch", "ln", "mv", "wc", "tr", "cut", "od",
    )

    private fun ensureCoreutilsLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val elf = File(libexec, "coreutils")
        // Seeds the libexec copy from the bootstrap binary the first time. A chmod failure is
        // ignored.
        if (!elf.isFile) {
            val bootstrapElf = File(prefixDir, "bin/coreutils")
            if (bootstrapElf.isFile) {
                bootstrapElf.copyTo(elf, overwrite = true)
                runCatching { Os.chmod(elf.absolutePath, 493) }
            }
        }
        // Without a coreutils ELF, no applet is touched.
        if (!elf.isFile) return
        for (name in coreutilsApplets) {
            val bin = File(prefixDir, "bin/$name")
            // Only applets already present in bin are wrapped; none are created here.
            if (!bin.exists()) continue
            val elfForApplet = File(libexec, name)
            ensureCoreutilsLibexecElf(elf, elfForApplet)
            if (!elfForApplet.isFile) continue
            // A failed link check counts as not a symlink.
            val isSymlink = runCatching {
                java.nio.file.Files.isSymbolicLink(bin.toPath())
            }.getOrDefault(false)
            // The link is removed so the wrapper is written as a regular file at this path, not
            // through the link.
            if (isSymlink) {
                bin.delete()
            }
            // Missing or unreadable wrappers read as empty, which always forces a rewrite.
            val content = if (bin.isFile) runCatching { bin.readText() }.getOrDefault("") else ""
            val wrongYesElf = name != "yes" && (
                content.contains("libexec/rune-bin/yes\"") ||
                    content.contains("A=\"yes\"")
            )
            val wrongRmElf = name != "rm" && content.contains("libexec/rune-bin/rm\"")
            // The wrapper names some other ELF path than this applet's own copy.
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
        // Runs after the applet loop, so the master is only repaired once the coreutils ELF
        // exists.
        repairCoreutilsMasterWrap(prefix, prefixDir, libexec, elf)
    }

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
            // Links to anything other than coreutils are left in place.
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
        // Once the dispatch marker is written and none of the name-based forms remain, later runs
        // leave the master alone.
        if (!shouldRepair) return

        val elf = if (coreutilsElf.isFile) coreutilsElf else File(libexec, "coreutils")
        if (!elf.isFile) return

        // The script runs the ELF through linker64, or through linker when linker64 is not
        // executable. It prefers the linker-variant preload library when one exists.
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
     * A wrapper is rewritten when it is empty, lacks the V4 marker, carries an older marker, or
     * picks its target by applet name ("A=" or "$0").
     */
    private fun linker64WrapNeedsV4Refresh(content: String): Boolean =
        content.isEmpty() ||
            !content.contains("RUNE_BIN_LINKER64_WRAP_V4") ||
            content.contains("RUNE_BIN_LINKER64_WRAP_V3") ||
            content.contains("RUNE_BIN_LINKER64_WRAP_V2") ||
            content.contains("A=\"") ||
            content.contains("\"\$0\"")

    private fun ensureCoreutilsLibexecElf(coreutilsElf: File, libexecElf: File) {
        if (!coreutilsElf.isFile) return
        val coreutilsSize = coreutilsElf.length()
        if (libexecElf.isFile) {
            // Only the ELF header and the length are compared against coreutils. On a mismatch the
            // copy is deleted and made again.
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
            // A bare ELF sitting in bin needs a wrapper as much as an outdated script does.
            val needsWrap = fileIsElf(bin) ||
                linker64WrapNeedsV4Refresh(content)
            if (!needsWrap) continue
            // Every rewrite is paired with a fresh copy from coreutils, never a reused one.
            if (elf.isFile) {
                elf.delete()
            }
            ensureCoreutilsLibexecElf(coreutilsElf, elf)
            if (!elf.isFile) continue
            writeLinker64BinWrap(prefix, bin, elf)
        }
    }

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
        // "[" and "test" each need their own copy. A wrapper pointing at the other's copy counts
        // as wrong.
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
            // A missing bin reads as empty and is caught by the isFile check below.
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
            // No wrapper is written until the libexec copy exists.
            if (!needsWrap || !elf.isFile) continue
            writeLinker64BinWrap(prefix, bin, elf)
        }
    }

    private fun ensureStandaloneElfLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        libexec.mkdirs()
        val containerElf = File(libexec, "coreutils")
        // -1 when coreutils is absent, so the length check below is skipped.
        val containerSize = if (containerElf.isFile) containerElf.length() else -1L
        for (name in standaloneElfBins) {
            val elf = File(libexec, name)
            val source = resolveStandaloneElfSource(
                context,
                name,
                elf,
                containerSize,
            ) ?: continue
            // The copy is refreshed only when it is missing or its length differs from the source.
            if (!elf.isFile || elf.length() != source.length()) {
                source.copyTo(elf, overwrite = true)
                runCatching { Os.chmod(elf.absolutePath, 493) }
            }
            val bin = File(prefixDir, "bin/$name")
            if (!bin.isFile) continue
            val content = runCatching { bin.readText() }.getOrDefault("")
            val wrongFileAppletElf = content.contains("rune-bin/rm\"")
            // A copy the same length as the coreutils ELF is taken to be a coreutils copy rather
            // than the real tool. The check only runs when a coreutils ELF exists.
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

}
