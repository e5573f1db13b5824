/*
 * Links shared-storage folders into a storage directory under the home directory, so shell tools
 * can reach paths such as storage/downloads. ensure drives the work: it resolves the external
 * root, builds a name-to-target map, and creates or repairs each symlink. It then writes a marker
 * file with the results and the permission state, and places a shell script in the prefix bin
 * directory that can rebuild the same links later. Nothing runs until RunePaths reports an
 * installation, and repeat calls leave links that already point at the right target untouched.
 */
package com.eldafen.app.engine.rune

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import android.system.Os
import android.util.Log
import androidx.core.content.ContextCompat
import java.io.File

/**
 * Creates ~/storage symlinks under Rune HOME (Termux-compatible).
 */
object RuneStorageSetup {

    /**
     * Written as the first line of the marker file and also found in the generated script;
     * installSetupScript rewrites only a script that lacks this text, so changing the value forces
     * the script to be regenerated.
     */
    const val MARKER = "RUNE_STORAGE_V1"

    private const val TAG = "RuneStorage"
    private const val MARKER_FILE = ".rune-storage-ready"

    fun ensure(context: Context) {
        // Returns before creating anything, so no storage directory or marker file appears without
        // an installation.
        if (!RunePaths.isInstalled(context)) return

        val home = RunePaths.homeDir(context)
        val storage = File(home, "storage")
        storage.mkdirs()

        val external = primaryExternalRoot()
        val links = linkMap(external)
        // Counts only the linkMap entries, at most seven; the app link below is attempted but
        // never added to ok.
        var ok = 0
        for ((name, target) in links) {
            if (ensureSymlink(File(storage, name), target)) ok++
        }
        // Skipped when getExternalFilesDir returns null, as it does when shared storage is
        // unavailable.
        context.getExternalFilesDir(null)?.let { appExt ->
            ensureSymlink(File(storage, "app"), appExt)
        }

        val markerBody = buildString {
            appendLine(MARKER)
            appendLine("ok=$ok")
            appendLine("external=${external.absolutePath}")
            // Probes through the shared link, so false means either the link is missing or the
            // external root cannot be read.
            appendLine("can_read_shared=${canRead(File(storage, "shared"))}")
            appendLine("permission=${permissionState(context)}")
        }
        // Overwritten on every call, so it reflects only the latest run.
        File(home, MARKER_FILE).writeText(markerBody)

        installSetupScript(context)

        Log.i(TAG, "storage links ok=$ok external=${external.absolutePath}")
    }

    /**
     * All-files access takes precedence: on Android 11 and later, granting it yields manage_all
     * regardless of runtime permissions.
     */
    fun permissionState(context: Context): String {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            android.os.Environment.isExternalStorageManager()
        ) {
            return "manage_all"
        }
        return if (hasLegacyOrMediaRead(context)) "media_or_legacy" else "limited"
    }

    private fun hasLegacyOrMediaRead(context: Context): Boolean {
        // From Android 13, image-read permission is checked in place of READ_EXTERNAL_STORAGE, so
        // holding only audio or video access yields false.
        val perm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED
    }

    private fun primaryExternalRoot(): File {
        val emulated = File("/storage/emulated/0")
        if (emulated.isDirectory) return emulated
        Environment.getExternalStorageDirectory()?.let { if (it.isDirectory) return it }
        // Falls back to the emulated path even when it is not a directory, so callers always get a
        // File, though links to it may dangle.
        return emulated
    }

    private fun linkMap(external: File): Map<String, File> {
        // The ordered map fixes the order in which links are created; these defaults stay whenever
        // the public-directory lookup below returns null.
        val map = linkedMapOf<String, File>(
            "shared" to external,
            "downloads" to File(external, "Download"),
            "dcim" to File(external, "DCIM"),
            "pictures" to File(external, "Pictures"),
            "music" to File(external, "Music"),
            "movies" to File(external, "Movies"),
            "documents" to File(external, "Documents"),
        )
        listOf(
            "downloads" to Environment.DIRECTORY_DOWNLOADS,
            "dcim" to Environment.DIRECTORY_DCIM,
            "pictures" to Environment.DIRECTORY_PICTURES,
            "music" to Environment.DIRECTORY_MUSIC,
            "movies" to Environment.DIRECTORY_MOVIES,
            "documents" to Environment.DIRECTORY_DOCUMENTS,
        ).forEach { (name, type) ->
            @Suppress("DEPRECATION")
            val publicDir = Environment.getExternalStoragePublicDirectory(type)
            if (publicDir != null) {
                // Replacing an existing key keeps its position, and shared is not in this list, so
                // it always points at the external root.
                map[name] = publicDir
            }
        }
        return map
    }

    /** Symlink path=link pointing at target (same as `ln -sfn target link` in the shell). */
    private fun ensureSymlink(link: File, target: File): Boolean {
        return try {
            val want = target.absolutePath
            // Null when the link is absent or is not a symlink; a match on the absolute target
            // path makes the call return true without changes.
            val havePath = runCatching { Os.readlink(link.absolutePath) }.getOrNull()
            if (havePath == want) return true
            // exists follows the link and is false for a dangling symlink, so the isSymlink check
            // is needed to remove those as well.
            if (link.exists() || link.isSymlink()) {
                // A failed delete aborts only if something still occupies the path.
                if (!link.delete() && link.exists()) return false
            }
            link.parentFile?.mkdirs()
            // Os.symlink throws ErrnoException on failure, and the catch turns that into false
            // with a warning.
            Os.symlink(want, link.absolutePath)
            true
        } catch (e: Exception) {
            Log.w(TAG, "symlink ${link.name} -> ${target.absolutePath}: ${e.message}")
            false
        }
    }

    /**
     * readlink fails on regular files, directories and missing paths, so success alone identifies
     * a symlink.
     */
    private fun File.isSymlink(): Boolean = runCatching {
        Os.readlink(absolutePath)
        true
    }.getOrDefault(false)

    /**
     * exists follows the symlink; list is tried when canRead is false, and any exception counts as
     * unreadable.
     */
    private fun canRead(dir: File): Boolean =
        runCatching { dir.exists() && (dir.canRead() || dir.list() != null) }.getOrDefault(false)

    private fun installSetupScript(context: Context) {
        val bin = File(RunePaths.prefixDir(context), "bin")
        // Without a prefix bin directory, neither the script nor the alias is created.
        if (!bin.isDirectory) return
        val script = File(bin, "termux-setup-storage")
        val home = RunePaths.homeDir(context).absolutePath
        val body = buildString {
            appendLine("#!/system/bin/sh")
            appendLine("# RUNE_STORAGE_V1 - recreate ~/storage links")
            appendLine("HOME_DIR=\"$home\"")
            appendLine("ST=\"\$HOME_DIR/storage\"")
            // The script fixes the emulated root and makes no app link, so it can differ from what
            // ensure created after a primaryExternalRoot fallback.
            appendLine("EXT=\"/storage/emulated/0\"")
            appendLine("mkdir -p \"\$ST\" || true")
            appendLine("ln -sfn \"\$EXT\" \"\$ST/shared\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/Download\" \"\$ST/downloads\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/DCIM\" \"\$ST/dcim\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/Pictures\" \"\$ST/pictures\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/Music\" \"\$ST/music\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/Movies\" \"\$ST/movies\" 2>/dev/null || true")
            appendLine("ln -sfn \"\$EXT/Documents\" \"\$ST/documents\" 2>/dev/null || true")
            appendLine("echo \"Rune storage -> \$ST\"")
            appendLine("ls -la \"\$ST\" 2>/dev/null || true")
            appendLine("if [ ! -r \"\$ST/shared\" ]; then")
            appendLine("  echo \"NOTE: Settings > Apps > Void Walker > grant All files access\"")
            appendLine("  echo \"Then re-run: termux-setup-storage\"")
            appendLine("else")
            appendLine("  echo \"OK: try ls ~/storage/shared\"")
            appendLine("fi")
            appendLine("# RUNE_STORAGE_V1")
        }
        // A script that already contains the marker is kept as it is, along with the home path it
        // was written with.
        if (!script.isFile || !script.readText().contains(MARKER)) {
            script.writeText(body)
        }
        // Sets the executable bit for all users, and does so even when the script was not
        // rewritten.
        script.setExecutable(true, false)
        val alias = File(bin, "rune-setup-storage")
        // An existing alias is never replaced, and a failure to create one is ignored.
        if (!alias.exists()) {
            runCatching { Os.symlink(script.absolutePath, alias.absolutePath) }
        }
    }
}
