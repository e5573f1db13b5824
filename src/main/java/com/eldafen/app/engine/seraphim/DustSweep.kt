/*
 * Finds reclaimable space in two places and removes whatever a caller selects from it. scan sizes
 * the app's own cache and temp directories and lists top-level .apk, .apks and .xapk files in
 * public download folders, returning items sorted largest first. sweep takes a chosen subset of
 * those items, re-checks each path against its own rules before touching it, and reports freed
 * bytes and counts. sweepVwCacheOnly chains the two for cache items alone, and the object keeps no
 * state between calls.
 */
package com.eldafen.app.engine.seraphim

import android.content.Context
import android.os.Environment
import android.util.Log
import com.eldafen.app.data.TripEventLogger
import java.io.File
import java.util.Locale

/**
 * Seraphim · Dust Sweep — clear Void Walker's own temp / cache files and spot leftover
 * install packages (.apk/.apks/.xapk) in public Download / Downloads.
 *
 * Safety:
 * - VW_CACHE: empties directories under the app's own storage only; never deletes the cache root itself.
 * - LEFTOVER_APK: only the given package files inside Download folders are deleted.
 * - Every sweep of a non-empty selection is logged to TripEventLogger.
 */
object DustSweep {

    private const val TAG = "DustSweep"
    /**
     * Passed as the first argument to TripEventLogger.logHit, so every sweep entry is filed under
     * this label.
     */
    const val CANARY = "Seraphim · Dust Sweep"

    enum class Kind { VW_CACHE, LEFTOVER_APK }

    /**
     * id is "vw:" or "apk:" followed by the path's hashCode as unsigned hex, so a hashCode of -1
     * gives "vw:ffffffff"; sizeBytes is the size measured at scan time.
     */
    data class DustItem(
        val id: String,
        val kind: Kind,
        val label: String,
        val path: String,
        val sizeBytes: Long,
        val detail: String
    )

    /**
     * rootsChecked counts every root that existed, or existed and was readable, including roots
     * that produced no items.
     */
    data class ScanReport(
        val items: List<DustItem>,
        val vwCacheBytes: Long,
        val leftoverApkBytes: Long,
        val rootsChecked: Int
    ) {
        val totalBytes: Long get() = vwCacheBytes + leftoverApkBytes
        val vwCount: Int get() = items.count { it.kind == Kind.VW_CACHE }
        val apkCount: Int get() = items.count { it.kind == Kind.LEFTOVER_APK }
    }

    data class SweepResult(
        val ok: Boolean,
        val message: String,
        val freedBytes: Long = 0L,
        val deletedCount: Int = 0,
        val failedCount: Int = 0
    )

    // ── SCAN ──────────────────────────────────────────────────────────────

    fun scan(context: Context): ScanReport {
        /**
         * Only non-empty roots and non-empty package files become items.
         */
        val items = ArrayList<DustItem>()
        var vwBytes = 0L
        var apkBytes = 0L
        var roots = 0

        // 1) Void Walker internal + external cache / temp
        val vwRoots = listOfNotNull(
            context.cacheDir,
            context.codeCacheDir,
            context.externalCacheDir,
            context.getExternalFilesDir("cache"),
            context.getExternalFilesDir("tmp"),
            File(context.filesDir, "tmp"),
            File(context.cacheDir, "image_cache"),
            File(context.cacheDir, "http-cache"),
            File(context.cacheDir, "WebView")
        ).distinctBy { it.absolutePath }
            // A root inside another listed root is already in that root's size, so it is dropped.
            .let { all -> all.filterNot { r -> all.any { r.absolutePath.startsWith(it.absolutePath + File.separator) } } }

        for (root in vwRoots) {
            if (!root.exists()) continue
            // Counted before the size test, so an existing but empty cache root still adds to
            // rootsChecked.
            roots++
            val size = dirSize(root)
            if (size <= 0L) continue
            vwBytes += size
            val id = "vw:${root.absolutePath.hashCode().toUInt().toString(16)}"
            val label = friendlyVwLabel(root, context)
            items.add(
                DustItem(
                    id = id,
                    kind = Kind.VW_CACHE,
                    label = label,
                    path = root.absolutePath,
                    sizeBytes = size,
                    detail = "Void Walker app cache — safe to clear"
                )
            )
        }

        // 2) Leftover install packages in public Download (readable roots only)
        val downloadRoots = listOfNotNull(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            File(Environment.getExternalStorageDirectory(), "Download"),
            File(Environment.getExternalStorageDirectory(), "Downloads")
        ).distinctBy { it.absolutePath }

        /**
         * Only the direct children of each download folder are examined; subfolders are not
         * searched.
         */
        for (dlRoot in downloadRoots) {
            if (!dlRoot.exists() || !dlRoot.canRead()) continue
            roots++
            val children = dlRoot.listFiles() ?: continue
            for (f in children) {
                if (!f.isFile || !f.canRead()) continue
                val name = f.name
                val lower = name.lowercase(Locale.US)
                val isPkg = lower.endsWith(".apk") || lower.endsWith(".apks") || lower.endsWith(".xapk")
                if (!isPkg) continue
                val size = f.length()
                // A zero-length package is skipped and adds nothing to apkBytes.
                if (size <= 0L) continue
                apkBytes += size
                val id = "apk:${f.absolutePath.hashCode().toUInt().toString(16)}"
                items.add(
                    DustItem(
                        id = id,
                        kind = Kind.LEFTOVER_APK,
                        label = f.name,
                        path = f.absolutePath,
                        sizeBytes = size,
                        detail = "Leftover install package in Downloads — confirm before delete"
                    )
                )
            }
        }

        /**
         * Largest items come first, and items of equal size are ordered by label.
         */
        items.sortWith(compareByDescending<DustItem> { it.sizeBytes }.thenBy { it.label })
        return ScanReport(items, vwBytes, apkBytes, roots)
    }

    // ── SWEEP ─────────────────────────────────────────────────────────────

    fun sweep(context: Context, items: List<DustItem>): SweepResult {
        // Nothing is logged for an empty selection, and ok is false.
        if (items.isEmpty()) {
            return SweepResult(false, "Nothing selected to sweep")
        }

        var freed = 0L
        var deleted = 0
        var failed = 0
        val notes = ArrayList<String>()

        for (item in items) {
            when (item.kind) {
                Kind.VW_CACHE -> {
                    // Items can be built outside scan, so each path is checked again here; a
                    // rejected item counts as failed and nothing is deleted.
                    val root = File(item.path)
                    if (!isUnderAppStorage(context, root)) {
                        failed++
                        notes.add("Blocked (not VW storage): ${item.label}")
                        continue
                    }
                    // Measured right before and after clearing; a partial clear adds nothing to
                    // freed and counts as one failure.
                    val before = dirSize(root)
                    val ok = clearDirContents(root)
                    if (ok) {
                        val after = dirSize(root)
                        // Clamped at zero so that growth between the two measurements can never
                        // lower the freed total.
                        val gained = (before - after).coerceAtLeast(0L)
                        freed += gained
                        // For cache items, deleted counts whole directories, not the files inside
                        // them.
                        deleted++
                    } else {
                        failed++
                    }
                }
                Kind.LEFTOVER_APK -> {
                    val f = File(item.path)
                    if (!isSafeDownloadApk(f)) {
                        failed++
                        notes.add("Blocked unsafe path: ${item.label}")
                        continue
                    }
                    // Read before deleting, because length() of a removed file returns 0.
                    val size = f.length()
                    val ok = runCatching { f.delete() }.getOrDefault(false)
                    // A file that is already gone counts as cleared, even when delete() returned
                    // false.
                    if (ok || !f.exists()) {
                        freed += size
                        deleted++
                    } else {
                        failed++
                    }
                }
            }
        }

        val msg = buildString {
            append("Dust Sweep — freed ${formatBytes(freed)}")
            append(" · $deleted cleared")
            if (failed > 0) append(" · $failed failed")
            // Only the first two notes are shown, for example "Dust Sweep — freed 1.5 MB · 3
            // cleared · 1 failed · Blocked unsafe path: old.apk".
            if (notes.isNotEmpty()) append(" · ${notes.take(2).joinToString("; ")}")
        }

        // Counts the selected items per kind, such as {VW_CACHE=2, LEFTOVER_APK=1}, and not the
        // deletion outcomes.
        val kinds = items.groupBy { it.kind }.mapValues { it.value.size }
        TripEventLogger.logHit(
            CANARY,
            "SWEEP deleted=$deleted failed=$failed freed=$freed kinds=$kinds",
            "live"
        )
        Log.i(TAG, msg)
        return SweepResult(
            ok = deleted > 0 || failed == 0,
            message = msg,
            freedBytes = freed,
            deletedCount = deleted,
            failedCount = failed
        )
    }

    /** Sweep only Void Walker own cache (no Download packages). */
    fun sweepVwCacheOnly(context: Context): SweepResult {
        // Rescans so that sizes are current; if no cache root has content, the list is empty and
        // sweep returns "Nothing selected to sweep" without logging.
        val report = scan(context)
        val cacheItems = report.items.filter { it.kind == Kind.VW_CACHE }
        return sweep(context, cacheItems)
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private fun friendlyVwLabel(root: File, context: Context): String {
        val path = root.absolutePath
        // Conditions are tested in order and the first match wins: exact matches with the known
        // cache directories come first, then substring checks on the path.
        return when {
            path == context.cacheDir.absolutePath -> "App cache"
            path == context.codeCacheDir.absolutePath -> "Code cache"
            path == context.externalCacheDir?.absolutePath -> "External cache"
            path.contains("WebView") -> "WebView cache"
            path.contains("http") -> "HTTP cache"
            path.contains("image") -> "Image cache"
            else -> "Temp · ${root.name}"
        }
    }

    private fun isUnderAppStorage(context: Context, file: File): Boolean {
        // The canonical path resolves symlinks and ".." segments, so a path that leads out of app
        // storage through them is caught; the absolute path is used if resolution throws.
        val abs = try { file.canonicalPath } catch (_: Exception) { file.absolutePath }
        val anchors = listOfNotNull(
            context.cacheDir,
            context.codeCacheDir,
            context.filesDir,
            context.externalCacheDir,
            context.getExternalFilesDir(null)
        ).map { try { it.canonicalPath } catch (_: Exception) { it.absolutePath } }
        // Requiring the separator after the anchor stops a sibling such as ".../cache2" from
        // matching the anchor ".../cache".
        return anchors.any { anchor ->
            abs == anchor || abs.startsWith(anchor + File.separator)
        }
    }

    private fun isSafeDownloadApk(f: File): Boolean {
        if (!f.isFile) return false
        val name = f.name.lowercase(Locale.US)
        if (!name.endsWith(".apk") && !name.endsWith(".apks") && !name.endsWith(".xapk")) return false
        // Lowercased so that folders such as "/Download" match the lowercase root names below.
        val abs = (try { f.canonicalPath } catch (_: Exception) { f.absolutePath }).lowercase(Locale.US)
        val okRoots = listOf("/download", "/downloads")
        // Any path segment that contains "/download" or "/downloads" is accepted, not only the
        // top-level public folder.
        if (okRoots.none { abs.contains(it) }) return false
        if (abs.contains("/android/data/") && !abs.contains("download")) return false
        if (abs.startsWith("/system") || abs.startsWith("/vendor") || abs.startsWith("/data/app")) return false
        return true
    }

    /**
     * Walks the tree breadth-first using the deque as a queue, and stops after 50,000 directories,
     * so a larger tree is under-counted.
     */
    private fun dirSize(dir: File): Long {
        if (!dir.exists()) return 0L
        if (dir.isFile) return dir.length()
        var total = 0L
        val stack = ArrayDeque<File>()
        stack.add(dir)
        var n = 0
        while (stack.isNotEmpty() && n < 50_000) {
            n++
            val cur = stack.removeFirst()
            // An unlistable directory adds nothing and does not stop the walk.
            val kids = cur.listFiles() ?: continue
            for (k in kids) {
                if (k.isFile) total += k.length()
                else if (k.isDirectory) stack.add(k)
            }
        }
        return total
    }

    private fun clearDirContents(dir: File): Boolean {
        if (!dir.exists() || !dir.isDirectory) return false
        var ok = true
        // A directory that cannot be listed is treated as already empty.
        val kids = dir.listFiles() ?: return true
        for (k in kids) {
            // The delete call comes before && so that every child is still attempted after an
            // earlier failure.
            ok = deleteRecursivelySafe(k) && ok
        }
        return ok
    }

    private fun deleteRecursivelySafe(f: File): Boolean {
        if (f.isDirectory) {
            // The children's results are ignored; a child that remains makes the parent's delete
            // fail, and that failure is what gets reported.
            f.listFiles()?.forEach { deleteRecursivelySafe(it) }
        }
        // If delete throws, success is judged by whether the file is gone.
        return runCatching { f.delete() }.getOrDefault(!f.exists())
    }

    fun formatBytes(bytes: Long): String = when {
        bytes < 1_024L -> "$bytes B"
        // Kilobytes use integer division, so 1,500 bytes gives "1 KB"; the larger units show
        // decimals, so 1,572,864 bytes gives "1.5 MB".
        bytes < 1_048_576L -> "${bytes / 1_024} KB"
        bytes < 1_073_741_824L -> String.format(Locale.US, "%.1f MB", bytes / 1_048_576.0)
        else -> String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824.0)
    }
}
