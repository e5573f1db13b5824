/*
 * Collects candidate files from a fixed list of external-storage folders and from a MediaStore
 * query, then scores each one for threat indicators and reports the ones that pass. scan first
 * fills one visited set from both sources, capped at MAX_FILES. It then scores, filters and sorts
 * that set and picks an access note. scanActionable reruns scan and narrows its findings. Sealed
 * paths and hashes are loaded from the app config store once per scan and passed into scoreFile,
 * so each finding can be marked sealed or sealable.
 */
package com.eldafen.app.engine.seraphim

import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.SeraphimFileFinding
import com.eldafen.app.data.SeraphimRisk
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest
import java.util.Locale

/**
 * Storage scan for threat-indicative files (APK, scripts, native libs, suspicious names).
 */
class SeraphimFileScanner(private val context: Context) {

    /**
     * filesScanned counts every collected file, not only reported findings. rootsTried lists every
     * candidate root, while rootsReadable holds only those that existed and were either listable
     * or a plain file.
     */
    data class ScanReport(
        val findings: List<SeraphimFileFinding>,
        val filesScanned: Int,
        val rootsTried: List<String>,
        val rootsReadable: List<String>,
        val truncated: Boolean,
        val needsAllFilesAccess: Boolean = false,
        val accessNote: String = ""
    )

    fun scan(): ScanReport {
        val sealed = sealedFilePaths()
        val sealedByHash = sealedFileHashes()
        val hasAll = SeraphimStorageAccess.canScanPublicTrees(context)
        val roots = candidateRoots()
        /**
         * A linked set drops files reached twice, for example through overlapping roots or the
         * MediaStore pass, and keeps discovery order, so the earliest roots fill the cap first.
         */
        val visited = LinkedHashSet<File>()
        var truncated = false
        val rootsReadable = mutableListOf<String>()

        for (root in roots) {
            if (!root.exists()) continue
            val listing = root.listFiles()
            // A null listing means the directory could not be read or is not a directory. Plain
            // files are still accepted as a single entry.
            if (listing == null && !root.isFile) continue
            rootsReadable += root.absolutePath
            val sizeBefore = visited.size
            if (root.isFile) visited += root else walk(root, 0, MAX_DEPTH, visited)
            // The cap is checked after each root, so a root that fills the set stops the loop and
            // marks the report truncated.
            if (visited.size >= MAX_FILES) {
                truncated = true
                break
            }
            if (visited.size == sizeBefore && root.isDirectory && listing != null) {
                listing.size
            }
        }

        // MediaStore fallback — finds APKs in Download when File API is restricted
        if (visited.size < MAX_FILES) {
            // MediaStore results go into the same set, so paths already found by the walk are not
            // counted again.
            queryMediaStoreCandidates().forEach { file ->
                if (visited.size >= MAX_FILES) {
                    truncated = true
                    return@forEach
                }
                visited += file
            }
        }

        /**
         * Only non-empty readable files are scored. scoreFile keeps low-scoring files whose
         * extension is in INTERESTING_EXT, so this filter removes those below MIN_REPORT_SCORE
         * unless they are sealed.
         */
        val findings = visited.asSequence()
            .filter { it.isFile && it.canRead() && it.length() > 0 }
            .mapNotNull { file ->
                scoreFile(file, sealed, sealedByHash)
            }
            .filter { it.riskScore >= MIN_REPORT_SCORE || it.sealed }
            .sortedWith(FileNameTiebreakComparator(FileRiskScoreDescendingComparator()))
            .toList()

        /**
         * Branches are checked in order. Missing all-files access wins over the empty-roots
         * message, so the third branch can only fire when access is granted.
         */
        val note = when {
            !hasAll && visited.isEmpty() ->
                "All files access OFF — cannot list Downloads (grant to scan APKs)"
            !hasAll ->
                "Partial access — enable All files for full Downloads walk"
            rootsReadable.isEmpty() && visited.isEmpty() ->
                "No readable storage roots"
            else -> SeraphimStorageAccess.accessSummary(context)
        }

        return ScanReport(
            findings = findings,
            filesScanned = visited.size,
            rootsTried = roots.map { it.absolutePath },
            rootsReadable = rootsReadable,
            truncated = truncated,
            needsAllFilesAccess = !hasAll,
            accessNote = note
        )
    }

    /** Actionable or sealed findings only; falls back to the top 24 findings when none qualify. */
    fun scanActionable(): ScanReport {
        val report = scan()
        // With MIN_ACTIONABLE at 22, a report whose only findings score 18 and 15 has no
        // actionable entries. Both are then returned through the fallback, which takes the first
        // 24 of the sorted findings.
        val actionable = report.findings.filter { it.riskScore >= MIN_ACTIONABLE || it.sealed }
        return report.copy(findings = actionable.ifEmpty { report.findings.take(24) })
    }

    /**
     * Any exception in the query makes runCatching return an empty list, so files gathered before
     * the failure are dropped too.
     */
    private fun queryMediaStoreCandidates(): List<File> {
        val out = mutableListOf<File>()
        return runCatching {
            val uri = MediaStore.Files.getContentUri("external")
            val projection = arrayOf(
                MediaStore.Files.FileColumns.DATA,
                MediaStore.Files.FileColumns.DISPLAY_NAME,
                MediaStore.Files.FileColumns.SIZE
            )
            // The five LIKE placeholders bind by position to the five args: three folder
            // substrings matched on DATA, then two suffixes matched on DISPLAY_NAME. Rows are
            // sorted newest first.
            val selection = buildString {
                append(MediaStore.Files.FileColumns.DATA).append(" LIKE ? OR ")
                append(MediaStore.Files.FileColumns.DATA).append(" LIKE ? OR ")
                append(MediaStore.Files.FileColumns.DATA).append(" LIKE ? OR ")
                append(MediaStore.Files.FileColumns.DISPLAY_NAME).append(" LIKE ? OR ")
                append(MediaStore.Files.FileColumns.DISPLAY_NAME).append(" LIKE ?")
            }
            val args = arrayOf(
                "%/Download/%", "%/Downloads/%", "%/Documents/%",
                "%.apk", "%.sh"
            )
            context.contentResolver.query(
                uri, projection, selection, args,
                "${MediaStore.Files.FileColumns.DATE_MODIFIED} DESC"
            )?.use { c ->
                val pathIdx = c.getColumnIndex(MediaStore.Files.FileColumns.DATA)
                // Without a DATA column the use block exits early and the result stays empty.
                if (pathIdx < 0) return@use
                var n = 0
                // n counts only rows that resolve to an existing file, so at most 200 files are
                // added. Null paths and missing files are skipped without counting.
                while (c.moveToNext() && n < 200) {
                    val p = c.getString(pathIdx) ?: continue
                    val f = File(p)
                    if (f.isFile && f.exists()) {
                        out += f
                        n++
                    }
                }
            }
            out
        }.getOrElse { emptyList() }
    }

    /**
     * Only config entries with status "SEALED" that are files count, and blank paths are removed.
     * This function and sealedFileHashes each load the config separately.
     */
    private fun sealedFilePaths(): Set<String> =
        EldaFenApp.instance.configStore.load()
            .abyss_entries
            .filter { it.status == "SEALED" && it.isFile }
            .map { it.path }
            .filter { it.isNotBlank() }
            .toSet()

    private fun sealedFileHashes(): Set<String> =
        EldaFenApp.instance.configStore.load()
            .abyss_entries
            .filter { it.status == "SEALED" && it.isFile }
            .mapNotNull { it.sha256.lowercase(Locale.US).takeIf { h -> h.isNotBlank() } }
            .toSet()

    private fun candidateRoots(): List<File> {
        // mutableSetOf keeps insertion order and drops duplicate paths. The public directories
        // come first, and their files fill the cap before the other folders.
        val out = mutableSetOf<File>()
        fun add(f: File?) {
            if (f != null) out += f
        }

        add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS))
        add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS))
        add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM))

        val storage = Environment.getExternalStorageDirectory()
        if (storage != null) {
            add(File(storage, "Download"))
            add(File(storage, "Downloads"))
            add(File(storage, "Documents"))
            add(File(storage, "APKs"))
            add(File(storage, "apk"))
            add(File(storage, "Telegram"))
            add(File(storage, "WhatsApp/Media/WhatsApp Documents"))
            add(File(storage, "Android/data"))
        }

        context.getExternalFilesDir(null)?.let { ext ->
            ext.parentFile?.parentFile
        }

        return out.toList()
    }

    /**
     * The root is walked at depth 0, and a directory is listed only while depth ≤ maxDepth. With
     * MAX_DEPTH 3, files are collected down to root/a/b/c/file. The size checks stop the walk
     * mid-listing once the cap is reached.
     */
    private fun walk(dir: File, depth: Int, maxDepth: Int, out: MutableCollection<File>) {
        if (out.size >= MAX_FILES) return
        if (depth > maxDepth) return
        val kids = dir.listFiles() ?: return
        for (kid in kids) {
            if (out.size >= MAX_FILES) return
            if (kid.isFile) {
                out += kid
                continue
            }
            // Non-directories, such as unreadable entries, and dot-prefixed folders are skipped
            // before recursion.
            if (!kid.isDirectory || kid.name.startsWith(".")) continue
            // Cache and thumbnail folder names are matched case-insensitively and never descended
            // into.
            when (kid.name.lowercase(Locale.US)) {
                "cache", ".thumbnails", "thumbnails" -> continue
            }
            walk(kid, depth + 1, maxDepth, out)
        }
    }

    /**
     * The score is additive across all rules and clamped at the end. Returns null when the file is
     * excluded or scores too low for an uninteresting extension.
     */
    private fun scoreFile(file: File, sealed: Set<String>, sealedByHash: Set<String>): SeraphimFileFinding? {
        val name = file.name
        val path = file.absolutePath
        val ext = extensionOf(name)
        val size = file.length()
        var score = 0
        val reasons = mutableListOf<String>()
        var sha = ""

        val nameLower = name.lowercase(Locale.US)
        val pathLower = path.lowercase(Locale.US)

        // These names and paths are dropped before any scoring, even if they are sealed.
        if (isTrustedLabArtifact(nameLower, pathLower)) return null

        // At most one extension branch applies, and unmatched extensions add nothing.
        when (ext) {
            in setOf("dex", "jar") -> {
                score += 38
                reasons += "Dalvik / Java bytecode ($ext)"
            }
            "so" -> {
                score += 28
                reasons += "Native library ($ext)"
            }
            in setOf("apk", "apks", "xapk", "apkm") -> {
                score += 42
                reasons += "Installable package ($ext)"
            }
            "exe", "msi", "dll", "scr", "bat", "cmd", "ps1", "vbs" -> {
                score += 55
                reasons += "Windows executable / script ($ext) on phone storage"
            }
            "7z", "zip", "rar" -> {
                score += 14
                reasons += "Archive — may hide payloads"
            }
            "sh" -> {
                score += 22
                reasons += "Shell script"
            }
            "js" -> {
                score += 12
                reasons += "JavaScript payload risk"
            }
            "html", "htm" -> {
                score += 8
                reasons += "HTML (phishing bait possible)"
            }
        }

        // This stacks with the extension score: a name ending ".pdf.apk" gets 42 + 30 = 72.
        if (DOUBLE_EXT.any { nameLower.endsWith(it) }) {
            score += 30
            reasons += "Double extension disguise"
        }

        // Every matching needle adds its points. A longer needle that contains a shorter one
        // scores both, and a match in any parent folder name counts as well.
        NAME_HITS.forEach { (needle, points, reason) ->
            if (nameLower.contains(needle) || pathLower.contains(needle)) {
                score += points
                reasons += reason
            }
        }

        // The else-if means a Downloads path never also earns the messaging-folder points.
        if (pathLower.contains("/download")) {
            score += 6
            reasons += "In Downloads"
        } else if (pathLower.contains("whatsapp") || pathLower.contains("telegram")) {
            score += 8
            reasons += "Messaging drop folder"
        }

        // 40,960 bytes is 40 KiB. Zero-length files never reach this point.
        if (ext in setOf("apk", "apks", "xapk") && size in 1..40_960) {
            score += 10
            reasons += "Tiny installable package"
        }
        if (ext in setOf("apk", "apks") && size > 200 * 1024 * 1024) {
            score += 4
            reasons += "Very large APK"
        }

        // Hashing only happens for files of at most 48 MiB that already score 12 or more. Other
        // files keep an empty sha and can only be matched as sealed by path.
        if (size in 1..MAX_HASH_BYTES && score >= 12) {
            sha256Hex(file)?.let { digest ->
                sha = digest
                SeraphimKnownBad.matchHash(digest)?.let { hit ->
                    score += hit.points
                    reasons += hit.reason
                }
            }
        }

        // For example, 42 + 30 + 80 = 152 is clamped to 100.
        score = score.coerceIn(0, 100)

        // A ".txt" file in Downloads scoring 6 returns null here, but a ".zip" scoring 6 continues
        // and is filtered later in scan.
        if (score < MIN_REPORT_SCORE && ext !in INTERESTING_EXT) return null

        // The blank check keeps an unhashed file from matching by hash.
        val inAbyss = path in sealed || sha.lowercase(Locale.US).let { it.isNotBlank() && it in sealedByHash }
        val risk = SeraphimRisk.fromScore(score)
        return SeraphimFileFinding(
            path = path,
            name = name,
            sizeBytes = size,
            riskScore = score,
            risk = risk,
            reasons = if (reasons.isEmpty()) listOf("Scanned file") else reasons.distinct().take(6),
            sha256 = sha,
            extension = ext,
            sealed = inAbyss,
            sealable = !inAbyss && score >= MIN_SEAL_SCORE
        )
    }

    private fun extensionOf(name: String): String {
        val i = name.lastIndexOf('.')
        // "a.tar.gz" gives "gz", "file." and "noext" give "", and ".bashrc" gives "bashrc".
        return if (i < 0 || i == name.lastIndex) "" else name.substring(i + 1).lowercase(Locale.US)
    }

    private fun isTrustedLabArtifact(nameLower: String, pathLower: String): Boolean {
        val labPrefixes = listOf(
            "forge-termux", "forge-phone", "rune-apt", "rune-pkg",
            "void-walker", "eldafen"
        )
        // Matches are by name prefix, by path folder, or by a ".sh" name containing "forge-". Each
        // input is already lowercased by the caller.
        if (labPrefixes.any { nameLower.startsWith(it) }) return true
        if (pathLower.contains("/void-walker/") || pathLower.contains("/eldafen/")) return true
        if (nameLower.endsWith(".sh") && nameLower.contains("forge-")) return true
        return false
    }

    /**
     * The file is streamed in 8 KiB chunks. Any I/O failure returns null, leaving the finding
     * without a hash.
     */
    private fun sha256Hex(file: File): String? = runCatching {
        val md = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream.
                if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, 64 characters in total.
        md.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /**
     * MAX_FILES caps the walk and MediaStore pass together. The three score thresholds rise in
     * order: report (14), actionable (22), sealable (28).
     */
    companion object {
        private const val MAX_FILES = 450
        private const val MAX_DEPTH = 3
        private const val MAX_HASH_BYTES = 48L * 1024 * 1024
        private const val MIN_REPORT_SCORE = 14
        private const val MIN_ACTIONABLE = 22
        private const val MIN_SEAL_SCORE = 28
        private val INTERESTING_EXT = setOf(
            "apk", "apks", "xapk", "apkm", "dex", "jar", "so",
            "exe", "msi", "dll", "scr", "bat", "cmd", "ps1", "vbs",
            "sh", "js", "html", "htm", "zip", "rar", "7z"
        )
        private val DOUBLE_EXT = listOf(
            ".pdf.apk", ".jpg.apk", ".png.apk", ".mp4.apk", ".txt.apk",
            ".doc.apk", ".docx.apk", ".pdf.exe", ".jpg.exe"
        )
        private val NAME_HITS = listOf(
            Triple("onestart", 70, "Matches OneStart / adware foothold pattern"),
            Triple("onestartbar", 75, "Matches OneStartBar adware pattern"),
            Triple("onestartautolaunch", 80, "Matches OneStart auto-launch foothold"),
            Triple("keylogger", 80, "Name matches keylogger pattern"),
            Triple("spyapp", 70, "Name matches spy pattern"),
            Triple("rat.client", 85, "Name matches RAT pattern"),
            Triple("crack", 35, "Crack / piracy drop naming"),
            Triple("warez", 40, "Warez naming"),
            Triple("malware", 60, "Explicit malware naming"),
            Triple("trojan", 65, "Trojan naming"),
            Triple("hacktool", 50, "Hacktool naming"),
            Triple("payload", 40, "Payload naming"),
            Triple("dropper", 55, "Dropper naming"),
            Triple("update_signed", 25, "Suspicious update package naming"),
            Triple("installer_unsigned", 30, "Unsigned installer naming")
        )
    }
}
