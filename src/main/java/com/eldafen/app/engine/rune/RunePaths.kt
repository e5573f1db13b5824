package com.eldafen.app.engine.rune

import android.content.Context
import android.os.Build
import java.io.File

/**
 * Where Rune keeps its Linux userland on Android.
 */
object RunePaths {
    /** Linux prefix directory name under filesDir. */
    const val PREFIX_NAME = "usr"

    /** Legacy prefix directory name. */
    const val LEGACY_PREFIX_NAME = "rune-prefix"
    const val STAGING_NAME = "rune-staging"
    const val HOME_NAME = "home"

    fun prefixDir(context: Context): File = File(context.filesDir, PREFIX_NAME)
    fun stagingDir(context: Context): File = File(context.filesDir, STAGING_NAME)

    /**
     * This absolute string is interpolated into generated shell scripts by the installers.
     */
    fun prefixPath(context: Context): String = prefixDir(context).absolutePath

    fun bashPath(context: Context): File = File(prefixDir(context), "bin/bash")

    /**
     * Installed only means bin/bash is a regular file. It is not checked for being ELF or
     * executable.
     */
    fun isInstalled(context: Context): Boolean = bashPath(context).isFile

    /** Agent HOME, created if missing. */
    fun homeDir(context: Context): File =
        File(context.filesDir, HOME_NAME).apply { mkdirs() }

    fun loginPath(context: Context): File = File(prefixDir(context), "bin/login")

    fun dashPath(context: Context): File = File(prefixDir(context), "bin/dash")

    /** usr/bin/sh. */
    fun shPath(context: Context): File {
        val base = prefixDir(context)
        return File(base, "bin/sh")
    }

    /**
     * Termux exec preload; Android 14+ prefers linker-ld-preload, otherwise the plain one.
     * Falls back to the linker preload path even if it does not exist.
     */
    fun termuxExecPreload(context: Context): File {
        val lib = File(prefixDir(context), "lib")
        val linker = File(lib, "libtermux-exec-linker-ld-preload.so")
        val compat = File(lib, "libtermux-exec-ld-preload.so")
        val direct = File(lib, "libtermux-exec-direct-ld-preload.so")
        return when {
            // From API 34 (UPSIDE_DOWN_CAKE) the linker preload wins when present. Below that, the
            // plain one is tried first. The final branch returns a path that may not exist, so
            // callers must check isFile.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && linker.isFile -> linker
            compat.isFile -> compat
            linker.isFile -> linker
            direct.isFile -> direct
            else -> linker
        }
    }

    /** Linker-based exec preload only; null if missing. */
    fun termuxExecLinkerPreload(context: Context): File? {
        val lib = File(prefixDir(context), "lib")
        val linker = File(lib, "libtermux-exec-linker-ld-preload.so")
        return if (linker.isFile) linker else null
    }

    fun aptCacheDir(context: Context): File =
        File(context.cacheDir, "apt").apply { mkdirs() }
}
