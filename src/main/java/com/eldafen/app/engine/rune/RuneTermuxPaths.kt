/*
 * Maps fixed legacy install paths to this app's own prefix, home, files, cache and data
 * directories, and rewrites text so that extracted files point at those real locations.
 */
package com.eldafen.app.engine.rune

import android.content.Context

/**
 * Replaces embedded Termux build paths so an extracted bundle works under
 * Void Walker's data directory.
 */
object RuneTermuxPaths {

    const val LEGACY_PREFIX = "/data/data/com.termux/files/usr"
    const val LEGACY_HOME = "/data/data/com.termux/files/home"
    const val LEGACY_FILES = "/data/data/com.termux/files"
    const val LEGACY_DATA = "/data/data/com.termux"
    const val LEGACY_CACHE = "/data/data/com.termux/cache"

    fun replacements(context: Context): List<Pair<String, String>> {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val files = context.filesDir.absolutePath
        val cache = context.cacheDir.absolutePath
        val dataDir = context.applicationInfo.dataDir
        // Order matters because each later legacy string is a prefix of earlier ones:
        // /data/data/com.termux/files/usr/bin becomes prefix + /bin here, but would become dataDir
        // + /files/usr/bin if LEGACY_DATA were applied first.
        return listOf(
            LEGACY_PREFIX to prefix,
            LEGACY_HOME to home,
            LEGACY_FILES to files,
            LEGACY_CACHE to cache,
            LEGACY_DATA to dataDir,
        )
    }

    fun patchText(text: String, context: Context): String {
        var out = text
        for ((from, to) in replacements(context)) {
            // Each replacement runs on the result of the previous one.
            out = out.replace(from, to)
        }
        return out
    }

    fun termuxExecPreload(context: Context): String? {
        val lib = RunePaths.termuxExecPreload(context)
        // Null when the preload library file does not exist.
        return if (lib.isFile) lib.absolutePath else null
    }
}
