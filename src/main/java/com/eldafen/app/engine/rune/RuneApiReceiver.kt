package com.eldafen.app.engine.rune

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * BroadcastReceiver for rune-api invocations.
 *
 * <p>Handles:
 * <ul>
 *   <li>{@link #ACTION_CLIPBOARD_SET} – write text to the Android clipboard.</li>
 *   <li>{@link #ACTION_CLIPBOARD_GET} – read the clipboard and write it to a file.</li>
 *   <li>{@link #ACTION_SHARE} – invoke Android share sheet from a file.</li>
 *   <li>{@link #ACTION_NOTIFICATION} – post a native Android notification.</li>
 * </ul>
 */
class RuneApiReceiver : BroadcastReceiver() {

    companion object {
        const val ACTION_CLIPBOARD_SET = "com.eldafen.RUNE_API_CLIPBOARD_SET"
        const val ACTION_CLIPBOARD_GET = "com.eldafen.RUNE_API_CLIPBOARD_GET"
        const val ACTION_SHARE = "com.eldafen.RUNE_API_SHARE"
        const val ACTION_NOTIFICATION = "com.eldafen.RUNE_API_NOTIFICATION"

        const val EXTRA_TEXT = "text"
        const val EXTRA_FILE = "file"
        const val EXTRA_OUT = "out"
        const val EXTRA_TITLE = "title"
        const val EXTRA_CONTENT = "content"
        const val EXTRA_ID = "id"
        const val EXTRA_ONGOING = "ongoing"
        const val EXTRA_SHARE_ACTION = "action"

        /** Explicit component name of this receiver.
         *  @deprecated Use [receiverComponent] with the runtime package name instead. */
        @Deprecated("Hardcoded package — use receiverComponent(context.packageName)")
        const val RECEIVER_COMPONENT = "com.eldafen.app/com.eldafen.app.engine.rune.RuneApiReceiver"

        /** Build the receiver component string from the runtime package name. */
        fun receiverComponent(packageName: String): String =
            "$packageName/com.eldafen.app.engine.rune.RuneApiReceiver"
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        val app = context.applicationContext

        // Clipboard operations are handled synchronously
        when (intent.action) {
            ACTION_CLIPBOARD_SET -> {
                val filePath = intent.getStringExtra(EXTRA_FILE)
                if (!filePath.isNullOrBlank()) {
                    RuneApiBridge.setClipboardFromFile(app, filePath)
                } else {
                    val text = intent.getStringExtra(EXTRA_TEXT) ?: ""
                    RuneApiBridge.setClipboard(app, text)
                }
                return
            }
            ACTION_CLIPBOARD_GET -> {
                val outPath = intent.getStringExtra(EXTRA_OUT)
                    ?: "${RunePaths.homeDir(app).absolutePath}/.rune-api/clipboard.out"
                RuneApiBridge.getClipboardToFile(app, outPath)
                return
            }
        }

        // Other operations (share, notification) run under goAsync()
        val pending = goAsync()
        try {
            when (intent.action) {
                ACTION_SHARE -> {
                    val filePath = intent.getStringExtra(EXTRA_FILE) ?: ""
                    if (filePath.isNotEmpty()) {
                        val action = intent.getStringExtra(EXTRA_SHARE_ACTION) ?: "send"
                        val title = intent.getStringExtra(EXTRA_TITLE)
                        RuneApiBridge.share(app, filePath, action, title)
                    }
                }
                ACTION_NOTIFICATION -> {
                    val idDir = intent.getStringExtra(EXTRA_FILE)
                    if (!idDir.isNullOrBlank()) {
                        // Notification described by the given directory
                        RuneApiBridge.showNotificationFromDir(app, idDir)
                    } else {
                        // Notification described by inline extras
                        val title = intent.getStringExtra(EXTRA_TITLE) ?: ""
                        val content = intent.getStringExtra(EXTRA_CONTENT) ?: ""
                        val id = intent.getStringExtra(EXTRA_ID)
                        val ongoing = intent.getBooleanExtra(EXTRA_ONGOING, false)
                        RuneApiBridge.showNotification(app, title, content, id, ongoing)
                    }
                }
            }
        } finally {
            pending.finish()
        }
    }

}
