/*
 * Shrinks a video file into one or more H.264 MP4 parts sized for MMS by re-encoding it with
 * Media3 Transformer at falling heights and bitrates. prepareSendableParts drives the flow. It
 * probes size and duration, then tries time-sliced parts, a single re-encode and a silent 240p
 * pass, in an order chosen by clip length and size. It returns an empty list when no result fits
 * under HARD_MMS_VIDEO_BYTES. Every encode goes through runTransformer, which blocks the caller
 * while startTransformer runs the export on a looper thread and reports back through a latch and
 * atomic holders. firstFrameJpeg and targetBytesForSend are separate helpers for the send path.
 */
package com.eldafen.app.engine.callgate

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.effect.Presentation
import androidx.media3.transformer.Composition
import androidx.media3.transformer.DefaultEncoderFactory
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.ExportException
import androidx.media3.transformer.ExportResult
import androidx.media3.transformer.Transformer
import androidx.media3.transformer.VideoEncoderSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference

/**
 * On-device MP4 compression for [CallGateMms] so video can be sent as a standard MMS video attachment.
 *
 * **Strategy:**
 * 1. Try **one** file under [targetMaxBytes] (default **1,100,000** bytes).
 * 2. If still too large (or a clip over 14s / 2.5 MB), split into **≤ 8s segments** and compress **each**
 *    segment until it fits under [HARD_MMS_VIDEO_BYTES] (~1.45 MB).
 * 3. As a last resort, a 240p pass without audio is tried.
 * 4. An empty result lets the caller fall back to a photo.
 */
object CallGateVideoCompress {
    private const val TAG = "VoidVideoCompress"

    /** Target for a **single** MMS part. */
    const val DEFAULT_MMS_TARGET_BYTES: Long = 1_100_000L

    /** Hard cap per MMS video part. */
    const val HARD_MMS_VIDEO_BYTES: Long = 1_450_000L

    /** Length of one video slice. */
    const val SEGMENT_MS: Long = 8_000L

    /** Safety cap on segment count. */
    const val MAX_SEGMENTS = 8

    /**
     * One prepared attachment. partIndex is zero-based and partCount is the number of parts in the
     * send. When alreadySmall is true, file is the caller's input itself rather than a new file.
     */
    data class Result(
        val file: File,
        val mime: String = "video/mp4",
        val originalBytes: Long,
        val compressedBytes: Long,
        val heightUsed: Int,
        val alreadySmall: Boolean,
        val partIndex: Int = 0,
        val partCount: Int = 1,
        val sha256Short: String = "",
    ) {
        /**
         * Clamped at zero, so a re-encode that came out larger than its source never reports
         * negative savings.
         */
        val savedBytes: Long get() = (originalBytes - compressedBytes).coerceAtLeast(0L)
        val isSegmented: Boolean get() = partCount > 1

        val summary: String
            get() {
                val core =
                    if (alreadySmall) {
                        "Video ready · ${mb(compressedBytes)} MB"
                    } else {
                        "Compressed for text · ${mb(originalBytes)} MB → ${mb(compressedBytes)} MB (${heightUsed}p) · anyone can play"
                    }
                if (!isSegmented) return core
                // partIndex is zero-based, so the second of three parts reads "part 2/3".
                return "$core · part ${partIndex + 1}/$partCount"
            }

        /**
         * Divides by 1,048,576, so 1,100,000 bytes shows as "1.0" and 1,450,000 bytes as "1.4".
         */
        private fun mb(b: Long) = String.format("%.1f", b / (1024.0 * 1024.0))
    }

    /**
     * Primary send prep: ordered MP4 parts (1..n) each under MMS budget.
     */
    fun prepareSendableParts(
        context: Context,
        input: File,
        targetMaxBytes: Long = DEFAULT_MMS_TARGET_BYTES,
    ): List<Result> {
        // Missing or empty input yields no parts, which the caller handles the same way as a total
        // failure.
        if (!input.exists() || input.length() <= 0L) return emptyList()
        val originalBytes = input.length()
        val probeSha = sha256Short(input)
        // An unknown duration becomes 0, which later shuts off every slicing path because slices
        // need a known length.
        val durationMs = probeDurationMs(input) ?: 0L
        Log.i(TAG, "prepareSendableParts bytes=$originalBytes sha=$probeSha durationMs=$durationMs target=$targetMaxBytes")

        // Long or heavy clips try slicing first. A 20 s clip or a 3,000,000-byte file sets this,
        // while a 10 s, 2,000,000-byte file goes straight to the single attempt.
        val preferSegments =
            durationMs > 14_000L ||
                originalBytes > 2_500_000L

        if (preferSegments && durationMs > 0L) {
            val segs = buildSegments(context, input, durationMs, originalBytes, targetMaxBytes)
            if (segs.isNotEmpty()) {
                Log.i(TAG, "preferSegments OK count=${segs.size}")
                return segs
            }
            Log.w(TAG, "preferSegments empty — try single aggressive")
        }

        // Single-part attempt
        val single = compressForMms(context, input, targetMaxBytes, aggressive = preferSegments)
        // A single file is accepted up to the hard cap, not only up to targetMaxBytes, because
        // compressForMms can return a best-effort file above the target.
        if (single != null && single.file.length() <= HARD_MMS_VIDEO_BYTES) {
            val h = sha256Short(single.file)
            Log.i(TAG, "single OK bytes=${single.file.length()} sha=$h")
            return listOf(
                single.copy(
                    partIndex = 0,
                    partCount = 1,
                    sha256Short = h,
                ),
            )
        }
        if (single != null) {
            Log.w(TAG, "single still over hard ${single.file.length()} > $HARD_MMS_VIDEO_BYTES — try segments")
        } else {
            Log.w(TAG, "single compress failed — try segments")
        }

        // Reached after a failed or oversized single attempt. Without a duration, the slicing math
        // has nothing to divide.
        if (durationMs <= 0L) {
            Log.w(TAG, "no duration metadata — cannot segment")
            return emptyList()
        }
        // Also reached by short, light clips that skipped slicing earlier but whose single encode
        // still did not fit.
        val segs = buildSegments(context, input, durationMs, originalBytes, targetMaxBytes)
        if (segs.isNotEmpty()) return segs

        Log.w(TAG, "segments empty — nuclear 240p pass")
        // Last video attempt: the whole clip at 240p and 120 kbps with no audio. Its result still
        // has to pass the hard cap.
        val nuclear = compressNuclear(context, input, originalBytes)
        if (nuclear != null && nuclear.file.length() <= HARD_MMS_VIDEO_BYTES) {
            return listOf(nuclear.copy(partIndex = 0, partCount = 1))
        }
        Log.w(TAG, "all video paths failed — caller may photo-fallback")
        return emptyList()
    }

    /**
     * Cuts the clip into consecutive SEGMENT_MS windows and encodes each one separately. It keeps
     * only the windows whose output fits under HARD_MMS_VIDEO_BYTES.
     */
    private fun buildSegments(
        context: Context,
        input: File,
        durationMs: Long,
        originalBytes: Long,
        targetMaxBytes: Long,
    ): List<Result> {
        // Ceiling division, then capped. 20,000 ms gives (20,000 + 7,999) / 8,000 = 3 slices, and
        // anything over 64,000 ms still gives 8, so only the first 64 s are covered.
        val segCount =
            ((durationMs + SEGMENT_MS - 1L) / SEGMENT_MS).toInt().coerceIn(1, MAX_SEGMENTS)
        Log.i(TAG, "segment path durationMs=$durationMs segs=$segCount segMs=$SEGMENT_MS")
        val parts = mutableListOf<Result>()
        val app = context.applicationContext
        for (i in 0 until segCount) {
            val start = i * SEGMENT_MS
            // The last window is cut at the clip end, so 20,000 ms yields 0–8,000, 8,000–16,000
            // and 16,000–20,000.
            val end = minOf(durationMs, start + SEGMENT_MS)
            // A tail under 400 ms ends the loop. For 16,300 ms the third window is 16,000–16,300,
            // only 300 ms, so two slices remain.
            if (end - start < 400) break
            val seg =
                compressSegmentForMms(
                    app,
                    input,
                    startMs = start,
                    endMs = end,
                    targetMaxBytes = targetMaxBytes,
                    originalBytes = originalBytes,
                )
            // A slice whose encodes all failed is skipped, which leaves a time gap between the
            // parts that remain.
            if (seg == null) continue
            if (seg.file.length() > HARD_MMS_VIDEO_BYTES) {
                Log.w(TAG, "seg $i still ${seg.file.length()} — drop this slice")
                // The oversized slice file is removed so rejected attempts do not pile up in the
                // output directory.
                if (seg.file != input) seg.file.delete()
                continue
            }
            val h = sha256Short(seg.file)
            // partCount is a placeholder here, because the number of kept slices is known only
            // after the loop.
            parts.add(
                seg.copy(
                    partIndex = parts.size,
                    partCount = -1,
                    sha256Short = h,
                ),
            )
            Log.i(TAG, "seg ok i=$i bytes=${seg.file.length()} sha=$h range=$start-$end")
        }
        if (parts.isEmpty()) {
            Log.w(TAG, "segment path produced 0 parts")
            return emptyList()
        }
        val n = parts.size
        // Restamps every part with its final position and the kept count. Three kept slices read
        // 0/3, 1/3 and 2/3 even if a middle window was dropped.
        return parts.mapIndexed { idx, r -> r.copy(partIndex = idx, partCount = n) }
    }

    /**
     * Single-file compress returning one [Result].
     * Prefer [prepareSendableParts] for sends.
     */
    fun compressForMms(
        context: Context,
        input: File,
        targetMaxBytes: Long = DEFAULT_MMS_TARGET_BYTES,
        aggressive: Boolean = false,
    ): Result? {
        // Returns null, not an empty Result, for missing or empty input.
        if (!input.exists() || input.length() <= 0L) return null
        val originalBytes = input.length()
        // Files already within target are returned as-is: the Result points at the input file and
        // no encode runs.
        if (originalBytes <= targetMaxBytes) {
            return Result(
                file = input,
                originalBytes = originalBytes,
                compressedBytes = originalBytes,
                heightUsed = probeHeight(input) ?: 0,
                alreadySmall = true,
                sha256Short = sha256Short(input),
            )
        }
        val ctx = context.applicationContext
        // Falls back to internal app storage when external app storage is unavailable. The other
        // methods that write output choose their directory the same way.
        val outDir = ctx.getExternalFilesDir("mms_compress") ?: File(ctx.filesDir, "mms_compress")
        outDir.mkdirs()

        // Aggressive mode starts at 480, so at most three encodes run instead of five.
        val heights =
            if (aggressive) {
                intArrayOf(480, 360, 240)
            } else {
                intArrayOf(720, 540, 480, 360, 240)
            }
        var best: File? = null
        // Used only if some encode succeeds, and it is overwritten with the height of each
        // successful output.
        var bestHeight = heights.last()
        for (h in heights) {
            val bitrate = bitrateForHeight(h, aggressive)
            // The timestamp, height and bitrate in the name keep successive attempts from
            // overwriting each other.
            val out = File(outDir, "cmp_${System.currentTimeMillis()}_${h}_$bitrate.mp4")
            val ok = runTransformer(ctx, input, out, heightPx = h, bitrateOverride = bitrate)
            if (ok && out.exists() && out.length() > 0L) {
                // Keeps one finished candidate on disk: the previous, higher-resolution output is
                // removed once a newer one succeeds.
                if (best?.exists() == true && best != input) best.delete()
                best = out
                bestHeight = h
                Log.i(TAG, "compress h=$h br=$bitrate → ${out.length()} B (target=$targetMaxBytes)")
                // The first height whose output fits wins, so the result is the highest tried
                // resolution under target.
                if (out.length() <= targetMaxBytes) {
                    return Result(
                        file = out,
                        originalBytes = originalBytes,
                        compressedBytes = out.length(),
                        heightUsed = h,
                        alreadySmall = false,
                        sha256Short = sha256Short(out),
                    )
                }
            } else {
                out.delete()
            }
        }
        val b = best
        // If nothing reached the target, the last successful output is still returned when it is
        // smaller than the original. prepareSendableParts then checks it against the hard cap.
        if (b != null && b.exists() && b.length() < originalBytes) {
            Log.w(TAG, "still over target but smaller: ${b.length()} < $originalBytes")
            return Result(
                file = b,
                originalBytes = originalBytes,
                compressedBytes = b.length(),
                heightUsed = bestHeight,
                alreadySmall = false,
                sha256Short = sha256Short(b),
            )
        }
        // Null means every encode failed or none of them shrank the file.
        return null
    }

    /**
     * Encodes the whole clip once at 240p and 120 kbps without audio. It returns null if the
     * export fails or writes nothing, and leaves the size check against the cap to the caller.
     */
    private fun compressNuclear(
        context: Context,
        input: File,
        originalBytes: Long,
    ): Result? {
        val ctx = context.applicationContext
        val outDir = ctx.getExternalFilesDir("mms_compress") ?: File(ctx.filesDir, "mms_compress")
        outDir.mkdirs()
        val out = File(outDir, "nuc_${System.currentTimeMillis()}.mp4")
        val ok = runTransformer(ctx, input, out, heightPx = 240, bitrateOverride = 120000, removeAudio = true)
        if (ok && out.exists() && out.length() > 0L) {
            Log.i(TAG, "nuclear → ${out.length()} B")
            return Result(
                file = out,
                originalBytes = originalBytes,
                compressedBytes = out.length(),
                heightUsed = 240,
                alreadySmall = false,
                sha256Short = sha256Short(out),
            )
        }
        out.delete()
        return null
    }

    /**
     * Encodes one time window using a fixed three-step ladder. It returns the first output under
     * targetMaxBytes, or else the last successful output, and does not enforce the hard cap
     * itself.
     */
    private fun compressSegmentForMms(
        context: Context,
        input: File,
        startMs: Long,
        endMs: Long,
        targetMaxBytes: Long,
        originalBytes: Long,
    ): Result? {
        val outDir = context.getExternalFilesDir("mms_compress") ?: File(context.filesDir, "mms_compress")
        outDir.mkdirs()
        // removeAudio is tied to bitrate in the loop, so only the final 240p/120 kbps step drops
        // the audio track.
        val ladder =
            listOf(
                360 to 220_000,
                240 to 160_000,
                240 to 120_000,
            )
        var best: File? = null
        var bestH = 240
        for ((h, br) in ladder) {
            val out = File(outDir, "seg_${System.currentTimeMillis()}_${startMs}_${h}_$br.mp4")
            val ok =
                runTransformer(
                    context,
                    input,
                    out,
                    heightPx = h,
                    bitrateOverride = br,
                    clipStartMs = startMs,
                    clipEndMs = endMs,
                    removeAudio = br <= 140_000,
                )
            if (ok && out.exists() && out.length() > 0L) {
                // Deletes the previous candidate so each window keeps one file on disk.
                best?.delete()
                best = out
                bestH = h
                Log.i(TAG, "seg h=$h br=$br range=$startMs-$endMs → ${out.length()} B")
                if (out.length() <= targetMaxBytes) {
                    return Result(
                        file = out,
                        originalBytes = originalBytes,
                        compressedBytes = out.length(),
                        heightUsed = h,
                        alreadySmall = false,
                        sha256Short = sha256Short(out),
                    )
                }
            } else {
                out.delete()
            }
        }
        // Null only when all three encodes failed.
        val b = best ?: return null
        return Result(
            file = b,
            originalBytes = originalBytes,
            compressedBytes = b.length(),
            heightUsed = bestH,
            alreadySmall = false,
            sha256Short = sha256Short(b),
        )
    }

    /**
     * Maps a target height to a video bitrate. For example, 360 gives 200,000 in aggressive mode
     * and 260,000 otherwise, and anything below 360 gets the lowest tier.
     */
    private fun bitrateForHeight(height: Int, aggressive: Boolean): Int =
        if (aggressive) {
            when {
                height >= 480 -> 280_000
                height >= 360 -> 200_000
                else -> 140_000
            }
        } else {
            when {
                height >= 720 -> 650_000
                height >= 540 -> 480_000
                height >= 480 -> 380_000
                height >= 360 -> 260_000
                else -> 160_000
            }
        }

    /**
     * Derives a size target from the carrier MMS limit. A 1,000,000-byte limit gives 850,000, a
     * 2,000,000-byte limit gives 1,700,000 capped to 1,450,000, and limits above 2,000,000 use
     * HARD_MMS_VIDEO_BYTES directly.
     */
    fun targetBytesForSend(context: Context): Long {
        val carrierLimit = CallGateMms.carrierMmsMaxBytes(context)
        return when {
            carrierLimit in 500_001L..2_000_000L ->
                (carrierLimit * 85L / 100L).coerceAtMost(HARD_MMS_VIDEO_BYTES)
            carrierLimit <= 2_000_000L -> DEFAULT_MMS_TARGET_BYTES
            else -> HARD_MMS_VIDEO_BYTES
        }
    }

    /**
     * Grabs the first frame as a JPEG of at most 1280 px on its long side, aiming for 400,000
     * bytes, for use as a still image. Any exception is logged and yields null.
     */
    fun firstFrameJpeg(context: Context, video: File): File? {
        if (!video.exists()) return null
        return runCatching {
            val r = MediaMetadataRetriever()
            try {
                r.setDataSource(video.absolutePath)
                // Prefers the sync frame nearest time zero, then any representative frame. With
                // neither, the whole call returns null.
                val bmp =
                    r.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        ?: r.getFrameAtTime()
                        ?: return@runCatching null
                val outDir = context.getExternalFilesDir("mms_compress") ?: File(context.filesDir, "mms_compress")
                outDir.mkdirs()
                val out = File(outDir, "frame_${System.currentTimeMillis()}.jpg")
                val maxSide = 1280
                val w = bmp.width.coerceAtLeast(1)
                val h = bmp.height.coerceAtLeast(1)
                // scale is the long side divided by 1280. A 1920x1080 frame gives 1.5 and becomes
                // 1280x720, while frames up to 1344 px keep their size because of the 1.05 margin.
                val scale = maxOf(w, h).toFloat() / maxSide
                val scaled =
                    if (scale > 1.05f) {
                        // The source bitmap is recycled once a distinct scaled copy exists.
                        Bitmap.createScaledBitmap(bmp, (w / scale).toInt().coerceAtLeast(1), (h / scale).toInt().coerceAtLeast(1), true)
                            .also { if (it !== bmp) bmp.recycle() }
                    } else {
                        bmp
                    }
                // Quality steps through 85, 75, 65, 55 and 45. The first encode at or under
                // 400,000 bytes is written, and the encode at 45 is written regardless because
                // quality then drops to 35.
                var quality = 85
                while (true) {
                    val bos = ByteArrayOutputStream()
                    scaled.compress(Bitmap.CompressFormat.JPEG, quality, bos)
                    val bytes = bos.toByteArray()
                    quality -= 10
                    if (bytes.size <= 400_000 || quality <= 40) {
                        out.writeBytes(bytes)
                        break
                    }
                }
                // Recycles whichever bitmap is still live; the source was already recycled if
                // scaling made a copy.
                if (scaled !== bmp) scaled.recycle() else bmp.recycle()
                if (out.length() > 0L) out else null
            } finally {
                // Release is wrapped so a failure there cannot replace the result or the exception
                // already in flight.
                runCatching { r.release() }
            }
        }.getOrElse {
            Log.w(TAG, "firstFrameJpeg failed", it)
            null
        }
    }

    /**
     * Reads the stored height metadata. Any failure or non-numeric value yields null.
     */
    private fun probeHeight(file: File): Int? =
        runCatching {
            MediaMetadataRetriever().use { r ->
                r.setDataSource(file.absolutePath)
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)?.toIntOrNull()
            }
        }.getOrNull()

    /**
     * Returns null for unreadable files and for durations of zero or less, so callers can treat
     * null as unknown.
     */
    fun probeDurationMs(file: File): Long? =
        runCatching {
            MediaMetadataRetriever().use { r ->
                r.setDataSource(file.absolutePath)
                r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
            }
        }.getOrNull().takeIf { it != null && it > 0L }

    /**
     * Streams the file in 64 KB chunks and returns the first 12 hex characters of its SHA-256, or
     * "?" if reading fails. It serves as a short label for logs and Result.
     */
    fun sha256Short(file: File): String =
        runCatching {
            val md = MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(65536)
                while (true) {
                    val n = input.read(buf)
                    if (n <= 0) break
                    md.update(buf, 0, n)
                }
            }
            // Each byte becomes two lowercase hex digits, so 12 characters cover the first 6
            // digest bytes.
            md.digest().joinToString("") { "%02x".format(it) }.take(12)
        }.getOrElse { "?" }

    /**
     * Runs one Transformer export synchronously. The calling thread blocks on a latch while the
     * export is built, started and reported on a fresh HandlerThread. It returns true only when
     * the export completed and left a non-empty output file.
     */
    private fun runTransformer(
        context: Context,
        input: File,
        output: File,
        heightPx: Int,
        bitrateOverride: Int = 400_000,
        clipStartMs: Long = 0L,
        clipEndMs: Long = -1L,
        removeAudio: Boolean = false,
    ): Boolean {
        // A Transformer is used from the thread whose looper it is built on, and its listener
        // calls arrive there, so each export gets its own looper thread.
        val thread = HandlerThread("void-video-compress")
        thread.start()
        val latch = CountDownLatch(1)
        // Atomic holders let the looper thread hand its outcome to the waiting caller.
        val success = AtomicReference(false)
        val err = AtomicReference<String?>(null)
        // The running export, so a timed-out wait can cancel it on its own thread.
        val running = AtomicReference<Transformer?>(null)

        val handler = Handler(thread.looper)
        handler.post {
            startTransformer(context, bitrateOverride, removeAudio, input, clipEndMs, clipStartMs, heightPx, output, err, latch, success, running)
        }

        // Clipped segments get 2 minutes and whole-file encodes get 4 before the attempt is given
        // up.
        val waitMin = if (clipEndMs > clipStartMs) 2L else 4L
        val completed = latch.await(waitMin, TimeUnit.MINUTES)
        // cancel is posted to the looper thread because the Transformer must be touched there. It
        // is posted before quitSafely so the message still runs.
        if (!completed) handler.post { running.get()?.cancel() }
        // quitSafely lets messages already queued, including a posted cancel, run before the
        // looper stops.
        thread.quitSafely()
        // On timeout the export is cancelled, the partial output is deleted and the attempt
        // counts as failed.
        if (!completed) {
            Log.w(TAG, "compress timed out h=$heightPx br=$bitrateOverride start=$clipStartMs end=$clipEndMs")
            // Waits for the thread to finish the cancel before the partial file is deleted.
            thread.join()
            output.delete()
            return false
        }
        // An error from the listener or from a failed start discards whatever was written.
        if (err.get() != null) {
            output.delete()
            return false
        }
        val ok = success.get() && output.exists() && output.length() > 0L
        if (ok) {
            Log.i(TAG, "transformer done h=$heightPx br=$bitrateOverride bytes=${output.length()} removeAudio=$removeAudio")
        }
        return ok
    }

    /**
     * Builds and starts the export on the looper thread. The latch is counted down through
     * onCompleted, onError or the catch block.
     */
    private fun startTransformer(
        context: Context,
        bitrateOverride: Int,
        removeAudio: Boolean,
        input: File,
        clipEndMs: Long,
        clipStartMs: Long,
        heightPx: Int,
        output: File,
        err: AtomicReference<String?>,
        latch: CountDownLatch,
        success: AtomicReference<Boolean>,
        running: AtomicReference<Transformer?>,
    ) {
        try {
            // Releases the waiting caller once the export finishes or fails.
            val listener =
                object : Transformer.Listener {
                    override fun onCompleted(composition: Composition, exportResult: ExportResult) {
                        success.set(true)
                        latch.countDown()
                    }

                    override fun onError(
                        composition: Composition,
                        exportResult: ExportResult,
                        exportException: ExportException,
                    ) {
                        err.set(exportException.message)
                        Log.w(TAG, "transformer error h=$heightPx br=$bitrateOverride start=$clipStartMs end=$clipEndMs", exportException)
                        latch.countDown()
                    }
                }
            // The requested bitrate is clamped to 80,000–2,000,000 bps, so every ladder value in
            // this object passes through unchanged.
            val encoderFactory =
                DefaultEncoderFactory.Builder(context)
                    .setRequestedVideoEncoderSettings(
                        VideoEncoderSettings.Builder()
                            .setBitrate(bitrateOverride.coerceIn(80_000, 2_000_000))
                            .build(),
                    )
                    .build()

            val transformerBuilder =
                Transformer.Builder(context)
                    .setVideoMimeType(MimeTypes.VIDEO_H264)
                    .setEncoderFactory(encoderFactory)
                    .addListener(listener)
            // When audio is kept, AAC is requested. Audio removal itself is set separately on the
            // edited item.
            if (!removeAudio) {
                transformerBuilder.setAudioMimeType(MimeTypes.AUDIO_AAC)
            }
            val transformer = transformerBuilder.build()
            // Published before start so a timed-out caller's posted cancel can reach it.
            running.set(transformer)

            val mediaItem =
                MediaItem.Builder()
                    .setUri(Uri.fromFile(input))
                    .apply {
                        // The default clipEndMs of -1 fails this check, so whole-file encodes use
                        // no clipping.
                        if (clipEndMs > clipStartMs && clipStartMs >= 0L) {
                            setClippingConfiguration(
                                MediaItem.ClippingConfiguration.Builder()
                                    .setStartPositionMs(clipStartMs)
                                    .setEndPositionMs(clipEndMs)
                                    .build(),
                            )
                        }
                    }
                    .build()
            // Presentation scales to the given height and keeps the aspect ratio, so a 1920x1080
            // input at 360 becomes 640x360.
            val effects =
                Effects(
                    emptyList(),
                    listOf(Presentation.createForHeight(heightPx)),
                )
            val edited =
                EditedMediaItem.Builder(mediaItem)
                    .setEffects(effects)
                    .apply {
                        if (removeAudio) setRemoveAudio(true)
                    }
                    .build()
            val composition = Composition.Builder(EditedMediaItemSequence.Builder(edited).build()).build()

            // A stale file at the output path is cleared before the export writes to it.
            if (output.exists()) output.delete()
            transformer.start(composition, output.absolutePath)
        } catch (t: Throwable) {
            // Throwables from building or starting become an error result, so the waiting caller
            // wakes at once instead of timing out.
            err.set(t.message)
            Log.w(TAG, "transformer start failed h=$heightPx br=$bitrateOverride", t)
            latch.countDown()
        }
    }
}
