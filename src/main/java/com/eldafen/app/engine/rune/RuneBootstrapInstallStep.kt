package com.eldafen.app.engine.rune

import android.content.Context

internal suspend fun runBootstrapInstall(
    context: Context,
    onProgress: (BootstrapProgress) -> Unit,
): Result<Unit> = runCatching {
    // If already installed, this returns success without any progress callbacks.
    if (RunePaths.isInstalled(context)) {
        return@runCatching
    }
    val prefix = RunePaths.prefixDir(context)
    val staging = RunePaths.stagingDir(context)
    onProgress(BootstrapProgress("Preparing Rune Core", 5))
    RuneBootstrapInstaller.migrateLegacyLayout(context)
    RuneBootstrapInstaller.deleteTree(staging)
    RuneBootstrapInstaller.deleteTree(prefix)
    RunePaths.homeDir(context)
    staging.mkdirs()
    prefix.mkdirs()

    onProgress(BootstrapProgress("Unpacking Rune Core", 15))
    // A null result throws here, and runCatching turns it into a failed Result.
    val bytes = RuneBootstrapInstaller.loadBootstrapBytes(context)
        ?: error("Rune Core bootstrap missing from app package")

    onProgress(BootstrapProgress("Extracting", 40))
    RuneBootstrapInstaller.extractBootstrap(context, staging, bytes)

    onProgress(BootstrapProgress("Finalizing", 85))
    // When the rename fails, the staged tree is copied into the prefix and staging is removed, so
    // no staging copy remains on either path.
    if (!staging.renameTo(prefix)) {
        RuneBootstrapInstaller.copyTree(staging, prefix)
        RuneBootstrapInstaller.deleteTree(staging)
    }
    RuneBootstrapInstaller.chmodPrefixTree(prefix)
    onProgress(BootstrapProgress("Ready", 100))
}
