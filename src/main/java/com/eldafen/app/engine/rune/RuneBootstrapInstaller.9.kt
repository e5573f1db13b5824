package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.nio.file.Files

object RuneBootstrapInstaller {

    private val standaloneElfBins = listOf("sed", "grep", "find", "curl", "apt-config")

    /**
     * Copies ELF binaries found in `$PREFIX/bin` into `libexec/rune-bin` and replaces the
     * `bin` entries with linker64 wrappers tagged `RUNE_PKG_ELF_WRAP_V1`.
     */
    private fun ensurePkgInstalledElfLinker64Wrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val binDir = File(prefixDir, "bin")
        val libexec = File(prefixDir, "libexec/rune-bin")
        if (!binDir.isDirectory) {
            return
        }
        libexec.mkdirs()
        val coreutilsLib = File(libexec, "coreutils")
        // Stays -1 when no coreutils copy exists, which turns off every coreutils-size comparison
        // below.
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
            // Symlinks are skipped so their targets are never copied or overwritten.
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
                        // 493 is octal 0755, so the copy is owner-writable and executable by
                        // everyone; a chmod failure is ignored.
                        runCatching { Os.chmod(libexecElf.absolutePath, 493) }
                    }
                }
                // bin is already a script, but libexec holds an ELF, so only the wrapper text is
                // checked; with no ELF on either side there is nothing to wrap.
                libexecElf.isFile && fileIsElf(libexecElf) -> {
                }
                else -> return@forEach
            }
            // A libexec copy with the exact coreutils size is treated as a coreutils clone, so no
            // wrapper is pointed at it.
            if (coreutilsSize > 0L && libexecElf.length() == coreutilsSize) {
                return@forEach
            }
            // An unreadable file yields empty text, which lacks the tag and so forces a rewrite.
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
                // If the written wrapper lacks the V1 tag, it is added after the V4 marker line so
                // the check above matches on the next pass.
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
        // Candidates are tried in order: bin, bin.real, then the current libexec file. The first
        // one that does not have the coreutils size wins.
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
        // A staging copy from an earlier run avoids extracting from the zip again.
        val staging = File(prefixDir, "libexec/rune-bin/.bootstrap-$name")
        if (staging.isFile && fileIsElf(staging) &&
            (coreutilsSize < 0L || staging.length() != coreutilsSize)
        ) {
            return staging
        }
        val bytes = zipBytes ?: loadBootstrapBytes(context)
        // Extraction writes the raw ELF over bin/$name, replacing any wrapper there.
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
        val prefix = RunePaths.prefixPath(context)
        val prefixDir = RunePaths.prefixDir(context)
        val libexec = File(prefixDir, "libexec/rune-bin")
        val coreutils = File(libexec, "coreutils")
        if (!libexec.isDirectory || !coreutils.isFile) {
            return
        }
        val coreutilsSize = coreutils.length()
        // The zip bytes are read once and shared by every name in the loop.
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
            // bin may now hold the freshly extracted ELF, so its wrapper is rewritten.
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
                    // This overwrites bin/gpgv with the ELF; its text then lacks the wrap markers,
                    // so a wrapper is written below.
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
        // Matching the bare marker prefix accepts a wrapper of any version.
        val hasCurrentWrap =
            bin.isFile &&
                text.contains("RUNE_BIN_LINKER64_WRAP") &&
                text.contains("LD_PRELOAD") &&
                text.contains(gpgvElf.absolutePath)
        if (gpgvElf.isFile && !hasCurrentWrap) {
            writeLinker64BinWrap(prefix, bin, gpgvElf)
        }
    }
}
