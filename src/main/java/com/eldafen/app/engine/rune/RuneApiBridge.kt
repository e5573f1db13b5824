/*
 * Carries out notification, clipboard and share requests from the Rune shell, which arrive as file
 * paths written by the shell shims. Each entry point that takes a path first checks it with
 * isPermittedPath, then reads the request data from files and calls the matching Android service.
 * Clipboard text is mirrored into a cache file under the Rune home so shell scripts can read it
 * back without going through ClipboardManager. Every notification uses one channel, which
 * showNotification creates on demand before posting.
 */
package com.eldafen.app.engine.rune

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.notify.VoidShadeNotifications
import java.io.File

/**
 * Implements Termux:API-style notifications, clipboard and share via Void Walker intents
 * and a clipboard cache file readable from the shell.
 */
object RuneApiBridge {

    private const val TAG = "RuneApiBridge"
    const val CHANNEL_ID = "rune_api"
    /**
     * Used as the notification id whenever no id string is given, so id-less notifications replace
     * one another.
     */
    private const val NOTIFICATION_ID_BASE = 2100
    private const val CLIPBOARD_CACHE_NAME = "clipboard.cache"

    /**
     * Creating a channel that already exists only updates its name, so this can run before every
     * post.
     */
    fun ensureChannel(context: Context) {
        val mgr = context.getSystemService(NotificationManager::class.java)
        mgr.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Rune API", NotificationManager.IMPORTANCE_DEFAULT),
        )
    }

    fun showNotification(
        context: Context,
        title: String,
        content: String,
        id: String?,
        ongoing: Boolean,
    ) {
        ensureChannel(context)
        val openRune = Intent(context, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_OPEN_TAB, MainActivity.TAB_RUNE_TERMINAL)
            // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and delivers
            // the tab extra through onNewIntent instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // Request code 0 is shared by every notification, so FLAG_UPDATE_CURRENT makes them all
        // reuse one PendingIntent; FLAG_IMMUTABLE is required on Android 12 and later.
        val pending = PendingIntent.getActivity(
            context,
            0,
            openRune,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Masking the hash to 15 bits keeps ids in 0..32767; for example, id "a" hashes to 97 and
        // stays 97. The same id string always gives the same number, so posting with it again
        // replaces the earlier notification.
        val notificationId = id?.hashCode()?.and(0x7fff) ?: NOTIFICATION_ID_BASE
        // A blank title falls back to "Rune" for display, while the log line below still prints
        // the raw title.
        val t = title.ifBlank { "Rune" }
        // Ongoing notifications cannot be swiped away and stay after a tap; the others dismiss
        // themselves when tapped.
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setContentIntent(pending)
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
        val notification = VoidShadeNotifications.brand(context, builder, t, content, content, "VOID WALKER · RUNE", 0xFFBF5AF2.toInt()).build()
        context.getSystemService(NotificationManager::class.java)
            .notify(notificationId, notification)
        Log.i(TAG, "Notification id=$notificationId title=$title")
    }

    fun showNotificationFromDir(context: Context, dirPath: String) {
        val dir = File(dirPath)
        // The path check comes before the directory test, so rejected paths are never probed.
        if (!isPermittedPath(context, dir)) {
            Log.w(TAG, "Notification dir outside Rune filesystem: $dirPath")
            return
        }
        if (!dir.isDirectory) {
            Log.w(TAG, "Notification dir missing: $dirPath")
            return
        }
        // Reads the layout the notification shim writes. A missing title or content file becomes
        // an empty string, and a blank or missing id becomes null, which selects
        // NOTIFICATION_ID_BASE.
        val title = File(dir, "title").takeIf { it.isFile }?.readText().orEmpty()
        val content = File(dir, "content").takeIf { it.isFile }?.readText().orEmpty()
        val id = File(dir, "id").takeIf { it.isFile }?.readText()?.takeIf { it.isNotBlank() }
        // Only the presence of the ongoing file matters; its contents are not read.
        val ongoing = File(dir, "ongoing").isFile
        showNotification(context, title, content, id, ongoing)
    }

    /**
     * This is also the CACHE path that the clipboard-get shim polls, so both must change together.
     * The parent directory is created on each call so callers can write at once.
     */
    fun clipboardCacheFile(context: Context): File =
        File(RunePaths.homeDir(context), ".rune-api/$CLIPBOARD_CACHE_NAME").apply {
            parentFile?.mkdirs()
        }

    fun setClipboard(context: Context, text: String) {
        // The cache is written before ClipboardManager is touched, and clipboard errors are
        // swallowed by runCatching, so the shell copy is updated even if the system clipboard call
        // fails.
        val cache = clipboardCacheFile(context)
        cache.writeText(text, Charsets.UTF_8)
        runCatching {
            val cm = context.getSystemService(ClipboardManager::class.java)
            cm?.setPrimaryClip(ClipData.newPlainText("rune", text))
        }
        Log.i(TAG, "Clipboard set (${text.length} chars)")
    }

    fun setClipboardFromFile(context: Context, filePath: String) {
        val source = File(filePath)
        if (!isPermittedPath(context, source)) {
            Log.w(TAG, "Clipboard source outside Rune filesystem: $filePath")
            return
        }
        // An unreadable source yields an empty string, which still overwrites both the cache and
        // the system clipboard.
        val text = runCatching { source.readText() }.getOrDefault("")
        setClipboard(context, text)
    }

    fun getClipboardToFile(context: Context, outPath: String) {
        if (!isPermittedPath(context, File(outPath))) {
            Log.w(TAG, "Clipboard target outside Rune filesystem: $outPath")
            return
        }
        val cache = clipboardCacheFile(context)
        // The cache takes precedence whenever it exists, so the system clipboard is read here only
        // while no text has been set through setClipboard.
        val text = if (cache.isFile) {
            cache.readText()
        } else {
            val cm = context.getSystemService(ClipboardManager::class.java)
            cm?.primaryClip?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
        }
        val out = File(outPath).apply {
            parentFile?.mkdirs()
            // A trailing newline is appended; the shim's $(cat ...) strips trailing newlines
            // before printf adds one back, so the shell sees exactly one.
            writeText(text + "\n", Charsets.UTF_8)
        }
        Log.i(TAG, "Clipboard exported (${text.length} chars) -> ${out.absolutePath}")
    }

    fun share(context: Context, filePath: String, action: String, title: String?) {
        val file = File(filePath)
        if (!isPermittedPath(context, file)) {
            Log.w(TAG, "Share file outside Rune filesystem: $filePath")
            return
        }
        if (!file.isFile) {
            Log.w(TAG, "Share file missing: $filePath")
            return
        }
        // Matching ignores case, so "VIEW" maps to ACTION_VIEW; "send" and any unrecognised word
        // fall through to ACTION_SEND.
        val normalized = action.lowercase()
        val shareAction = when (normalized) {
            "view" -> Intent.ACTION_VIEW
            "edit" -> Intent.ACTION_EDIT
            else -> Intent.ACTION_SEND
        }
        // Lazy, so FileProvider, which throws for files outside its configured paths, is consulted
        // only for view and edit. The authority must match the provider declared in the manifest.
        val uri by lazy { FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file) }
        val intent = Intent(shareAction).apply {
            // SEND shares the file contents inline as EXTRA_TEXT with type text/plain, while view
            // and edit pass a content URI typed by file extension.
            type = if (shareAction == Intent.ACTION_SEND) "text/plain" else guessMime(file)
            putExtra(Intent.EXTRA_SUBJECT, title ?: file.name)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            if (shareAction == Intent.ACTION_SEND) {
                putExtra(Intent.EXTRA_TEXT, file.readText())
            } else {
                setDataAndType(uri, guessMime(file))
                putExtra(Intent.EXTRA_STREAM, uri)
            }
        }
        // The chooser is the intent actually started, so it needs its own NEW_TASK flag because
        // the context here need not be an Activity.
        context.startActivity(
            Intent.createChooser(intent, title ?: "Share via Rune").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        Log.i(TAG, "Share action=$shareAction file=$filePath")
    }

    /**
     * Paths inside the Rune home or prefix are allowed; other locations inside the
     * app's private data directory are not.
     */
    private fun isPermittedPath(context: Context, file: File): Boolean {
        val target = runCatching { file.canonicalFile }.getOrNull() ?: return false
        val runeRoots = listOf(RunePaths.homeDir(context), RunePaths.prefixDir(context))
        // canonicalFile resolves symlinks and .. segments before the comparison. File.startsWith
        // compares whole path components, so a sibling such as homeX does not count as inside
        // home.
        if (runeRoots.any { runCatching { target.startsWith(it.canonicalFile) }.getOrDefault(false) }) return true
        // With no known data directory there is no private area to exclude, so the path is
        // allowed.
        val dataDir = context.applicationInfo.dataDir ?: return true
        val privateRoot = runCatching { File(dataDir).canonicalFile }.getOrNull() ?: return false
        // Results: inside home or prefix is allowed; elsewhere in the private data directory, such
        // as its databases folder, is refused; outside the data directory is allowed; a path that
        // cannot be canonicalized is refused.
        return !target.startsWith(privateRoot)
    }

    /**
     * Matching uses the lowercased name, so "PHOTO.JPEG" gives image/jpeg; unknown extensions get
     * application/octet-stream.
     */
    private fun guessMime(file: File): String = when {
        file.name.lowercase().endsWith(".txt") || file.name.lowercase().endsWith(".log") -> "text/plain"
        file.name.lowercase().endsWith(".json") -> "application/json"
        file.name.lowercase().endsWith(".png") -> "image/png"
        file.name.lowercase().endsWith(".jpg") || file.name.lowercase().endsWith(".jpeg") -> "image/jpeg"
        else -> "application/octet-stream"
    }
}
