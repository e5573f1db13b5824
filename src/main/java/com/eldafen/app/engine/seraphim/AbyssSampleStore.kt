/*
 * Keeps one vault sample per entry id as "<id>.bin", written under the no-backup directory and
 * looked up there first, then in an older files-directory location. Every write goes through
 * AbyssVaultCrypto stream encryption, either from a real source file or from a short text record
 * of the sealed entry. Readers tell the two apart by the plaintext prefix
 * "VOID_WALKER_ABYSS_SAMPLE", which readPlainHead extracts for both hasBinarySample and
 * restoreToPath. destroy overwrites the file in three passes, deletes it along with any copy in
 * the other location, and then destroys the entry key.
 */
package com.eldafen.app.engine.seraphim

import android.content.Context
import android.media.MediaScannerConnection
import android.util.Log
import com.eldafen.app.data.AbyssEntry
import java.io.ByteArrayInputStream
import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom
import java.time.Instant

/**
 * Vault sample blobs:
 * - Each blob is encrypted with a per-entry key in Android Keystore.
 * - Burn = multi-pass file wipe + delete + destroy key.
 */
object AbyssSampleStore {

    private const val TAG = "AbyssSampleStore"
    private const val DIR = "abyss"

    /**
     * mkdirs is harmless when the directory already exists, so every caller can use this to get
     * the path without checking first.
     */
    fun root(context: Context): File {
        val dir = File(context.noBackupFilesDir, DIR)
        dir.mkdirs()
        return dir
    }

    private fun legacyRoot(context: Context): File = File(context.filesDir, DIR)

    /**
     * The primary path is returned when neither copy exists, so new files always land under
     * noBackupFilesDir. A sample present only in filesDir/abyss still resolves to the legacy file.
     */
    fun sampleFile(context: Context, entryId: String): File {
        val primary = File(root(context), "$entryId.bin")
        if (primary.exists()) return primary
        val legacy = File(legacyRoot(context), "$entryId.bin")
        if (legacy.exists()) return legacy
        return primary
    }

    /**
     * Any failure is swallowed. The empty ".nomedia" marker is written to the legacy directory
     * only if that directory already exists.
     */
    private fun ensureNomedia(context: Context) {
        runCatching {
            File(root(context), ".nomedia").writeText("")
            val legacy = legacyRoot(context)
            if (legacy.exists()) File(legacy, ".nomedia").writeText("")
        }
    }

    fun hasBinarySample(context: Context, entryId: String): Boolean {
        val f = sampleFile(context, entryId)
        // Files shorter than 64 bytes count as having no sample.
        if (!f.exists() || f.length() < 64) return false
        val header = ByteArray(4)
        // If the read fails, the header stays zeroed and the check goes on with it.
        runCatching { f.inputStream().use { it.read(header) } }
        if (AbyssVaultCrypto.isEncryptedBlob(header)) {
            // Metadata-only seals are small, so a large encrypted blob holds a real binary.
            if (f.length() > 8192) return true
            // The 24-byte marker fits inside the 48 decrypted bytes. A failed decryption yields
            // null, which is reported as no binary.
            val plain = readPlainHead(context, entryId, f, maxBytes = 48) ?: return false
            return !plain.startsWith("VOID_WALKER_ABYSS_SAMPLE")
        }
        // Unencrypted blobs are inspected directly for the same marker.
        val plain = readPlainHead(context, entryId, f, maxBytes = 48) ?: return false
        return !plain.startsWith("VOID_WALKER_ABYSS_SAMPLE")
    }

    /**
     * This builds a one-field-per-line text record, with reasons joined by "|". Errors are only
     * logged, so callers cannot tell whether the write succeeded.
     */
    fun writeSealSample(context: Context, entry: AbyssEntry) {
        val body = buildString {
            appendLine("VOID_WALKER_ABYSS_SAMPLE")
            appendLine("id=${entry.id}")
            appendLine("package=${entry.package_name}")
            appendLine("label=${entry.label}")
            appendLine("score=${entry.risk_score}")
            appendLine("sealed_at=${entry.sealed_at}")
            appendLine("reasons=${entry.reasons.joinToString("|")}")
            appendLine("written=${Instant.now()}")
            appendLine("encrypted=AES-GCM-Keystore")
        }.toByteArray(Charsets.UTF_8)
        runCatching {
            writeEncrypted(context, entry.id, body)
            ensureNomedia(context)
        }.onFailure { Log.w(TAG, "writeSealSample failed", it) }
    }

    /** Copy a real file into the vault, encrypted at rest with a per-entry key. */
    fun writeFileSample(context: Context, entryId: String, source: File): Boolean {
        // This always targets the primary directory and replaces any existing blob there. It
        // returns true only if the output exceeds 16 bytes, and false on any exception.
        return runCatching {
            val dest = File(root(context), "$entryId.bin")
            source.inputStream().use { input ->
                dest.outputStream().use { output ->
                    AbyssVaultCrypto.encryptStream(entryId, input, output)
                }
            }
            ensureNomedia(context)
            dest.exists() && dest.length() > 16L
        }.onFailure { Log.w(TAG, "writeFileSample failed", it) }
            .getOrDefault(false)
    }

    fun restoreToPath(context: Context, entryId: String, destPath: String): RestoreResult {
        if (destPath.isBlank()) {
            return RestoreResult(false, "No original path recorded")
        }
        val sample = sampleFile(context, entryId)
        if (!sample.exists() || sample.length() <= 0) {
            return RestoreResult(false, "No vault sample to restore (already burned?)")
        }
        // Null here covers both a read error and a failed decryption.
        val meta = readPlainHead(context, entryId, sample, 48)
            ?: return RestoreResult(false, "Could not read vault sample (key missing?)")
        if (meta.startsWith("VOID_WALKER_ABYSS_SAMPLE")) {
            return RestoreResult(false, "Metadata-only seal (file was too large) — cannot restore binary")
        }
        val dest = File(destPath)
        return runCatching {
            dest.parentFile?.mkdirs()
            // An existing non-empty file is never overwritten. For example, with "/x/report.pdf"
            // present, it tries "report_restored.pdf", then "report_restored_2.pdf", and so on.
            // trimEnd removes the dangling dot when there is no extension, turning "notes" into
            // "notes_restored". An existing empty file is overwritten in place.
            val target = if (dest.exists() && dest.length() > 0) {
                var n = 1
                var candidate = File(dest.parentFile, "${dest.nameWithoutExtension}_restored.${dest.extension}".trimEnd('.'))
                while (candidate.exists() && candidate.length() > 0) {
                    n++
                    candidate = File(dest.parentFile, "${dest.nameWithoutExtension}_restored_$n.${dest.extension}".trimEnd('.'))
                }
                candidate
            } else dest
            // Exceptions from decryption reach getOrElse below, and their message becomes the
            // failure text.
            decryptSampleToFile(context, entryId, sample, target)
            if (target.exists() && target.length() > 0) {
                // This asks the media scanner to index the restored file. Scan errors are ignored.
                runCatching { MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), null, null) }
                RestoreResult(true, "Restored ${target.length()} bytes", target.length(), target.absolutePath)
            } else {
                RestoreResult(false, "Write failed at ${target.absolutePath}")
            }
        }.getOrElse { RestoreResult(false, it.message ?: "restore failed") }
    }

    /** Wipe encrypted bytes, delete file, destroy key. */
    fun destroy(context: Context, entryId: String): Boolean {
        val f = sampleFile(context, entryId)
        var fileGone = true
        if (f.exists()) {
            fileGone = runCatching {
                // The overwrite length is clamped to between 1 byte and 4 MiB. A 10 MiB file has
                // only its first 4 MiB overwritten, and an empty file gets one byte written.
                val len = f.length().coerceAtLeast(1L).coerceAtMost(4L * 1024 * 1024)
                val rnd = SecureRandom()
                RandomAccessFile(f, "rw").use { raf ->
                    overwrite(raf, len) { rnd.nextBytes(it) }
                    overwrite(raf, len) { it.fill(0) }
                    overwrite(raf, len) { it.fill(0xFF.toByte()) }
                    raf.fd.sync()
                }
                f.delete()
                // This also removes any copy in the other directory, ignoring failure there. The
                // result reflects only the file found by sampleFile.
                val alt = if (f.parentFile?.absolutePath == root(context).absolutePath)
                    File(legacyRoot(context), "$entryId.bin") else File(root(context), "$entryId.bin")
                if (alt.exists()) runCatching { alt.delete() }
                !f.exists()
            }.getOrDefault(false)
        }
        // The key is destroyed even if no file existed or the wipe failed. Only the file outcome
        // is returned.
        AbyssVaultCrypto.destroyKey(entryId)
        return fileGone
    }

    private fun writeEncrypted(context: Context, entryId: String, plain: ByteArray) {
        val dest = File(root(context), "$entryId.bin")
        dest.outputStream().use { out ->
            AbyssVaultCrypto.encryptStream(entryId, ByteArrayInputStream(plain), out)
        }
    }

    /**
     * Encrypted blobs are decrypted whole in memory and then cut to maxBytes. Any exception, or a
     * null from decryptBytes, gives null.
     */
    private fun readPlainHead(context: Context, entryId: String, file: File, maxBytes: Int): String? {
        return runCatching {
            val header = ByteArray(4)
            file.inputStream().use { it.read(header) }
            if (AbyssVaultCrypto.isEncryptedBlob(header)) {
                val plain = AbyssVaultCrypto.decryptBytes(entryId, file.readBytes()) ?: return@runCatching null
                String(plain, 0, minOf(maxBytes, plain.size), Charsets.UTF_8)
            } else {
                file.inputStream().use { inp ->
                    val buf = ByteArray(maxBytes)
                    val n = inp.read(buf)
                    // A single read may return fewer than maxBytes. A result of 0 or -1 gives an
                    // empty string.
                    if (n <= 0) "" else String(buf, 0, n, Charsets.UTF_8)
                }
            }
        }.getOrNull()
    }

    /**
     * Nothing is caught here, so errors propagate to restoreToPath. Unencrypted samples are copied
     * byte for byte.
     */
    private fun decryptSampleToFile(context: Context, entryId: String, sample: File, target: File) {
        val header = ByteArray(4)
        sample.inputStream().use { it.read(header) }
        if (AbyssVaultCrypto.isEncryptedBlob(header)) {
            sample.inputStream().use { inp ->
                target.outputStream().use { out -> AbyssVaultCrypto.decryptStream(entryId, inp, out) }
            }
        } else {
            sample.inputStream().use { inp -> target.outputStream().use { out -> inp.copyTo(out) } }
        }
    }

    /**
     * Writing always starts at offset 0. For a length of 20000, the chunks are 8192, 8192 and
     * 3616. fill runs before every chunk, so the random pass writes fresh bytes each time.
     */
    private fun overwrite(raf: RandomAccessFile, len: Long, fill: (ByteArray) -> Unit) {
        raf.seek(0)
        val buf = ByteArray(8192)
        var w = 0L
        while (w < len) {
            val n = minOf(buf.size.toLong(), len - w).toInt()
            fill(buf)
            raf.write(buf, 0, n)
            w += n
        }
    }

    /**
     * bytesWritten and path are set only on a successful restore and keep their defaults
     * otherwise.
     */
    data class RestoreResult(
        val ok: Boolean,
        val message: String,
        val bytesWritten: Long = 0,
        val path: String = "",
    )
}
