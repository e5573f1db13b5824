/*
 * Sends terminal text out of the app through the system clipboard, a UTF-8 file in the app's
 * external files directory, and the Android share chooser. copyAndExport and shareOrCopy both copy
 * to the clipboard and then export to the file. copyAndExport then shows a toast, and shareOrCopy
 * opens the share sheet instead. The object holds no mutable state.
 */
package com.eldafen.app.ui.rune

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.util.Log
import android.widget.Toast
import java.io.File

/** System clipboard + Forge pull file + share. */
object RuneTerminalClipboard {

    private const val TAG = "RuneTerminalClipboard"
    const val PC_EXPORT_NAME = "rune-clipboard.txt"

    private const val FORGE_OUTBOX = "/sdcard/ForgeBridge/outbox/rune-terminal.txt"

    /**
     * Returns false for empty text or when the clipboard service is unavailable. The label becomes
     * the clip's description and is not part of the pasted text.
     */
    fun copyToSystemClipboard(context: Context, text: String, label: String): Boolean {
        if (text.isEmpty()) return false
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return false
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        return true
    }

    /** Write file in app storage + try Forge Bridge outbox. */
    fun exportForPc(context: Context, text: String): File? {
        if (text.isEmpty()) return null
        // getExternalFilesDir(null) is app-specific storage, and each export overwrites the same
        // file name.
        val appFile = File(context.getExternalFilesDir(null), PC_EXPORT_NAME)
        return try {
            appFile.writeText(text, Charsets.UTF_8)
            // The outbox write swallows its own exceptions, so a failure there still returns
            // appFile. Only a failure writing the app file reaches the catch and yields null.
            tryWriteForgeOutbox(text)
            appFile
        } catch (e: Exception) {
            Log.e(TAG, "exportForPc failed", e)
            null
        }
    }

    private fun tryWriteForgeOutbox(text: String) {
        try {
            // mkdirs creates missing parent folders first, because writeText does not create them.
            File(FORGE_OUTBOX).parentFile?.mkdirs()
            File(FORGE_OUTBOX).writeText(text, Charsets.UTF_8)
        } catch (_: Exception) {
            // Best effort — app-private file is already written
        }
    }

    fun shareText(context: Context, text: String) {
        if (text.isEmpty()) return
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Rune terminal output")
            putExtra(Intent.EXTRA_TEXT, text)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // NEW_TASK is set on both the inner intent and the chooser, so starting it works even when
        // context is not an Activity.
        context.startActivity(
            Intent.createChooser(send, "Share terminal output")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /** Clipboard + rune-clipboard.txt + toast. */
    fun copyAndExport(context: Context, text: String, selecting: Boolean): Boolean {
        if (text.isEmpty()) {
            Toast.makeText(context, "Nothing to copy", Toast.LENGTH_SHORT).show()
            return false
        }
        copyToSystemClipboard(context, text, if (selecting) "Rune selection" else "Rune terminal")
        // The returned File is not checked. The result is true for any non-empty text, whatever
        // the clipboard and export steps did.
        exportForPc(context, text)
        val kind = if (selecting) "Selection" else "Output"
        Toast.makeText(context, "$kind copied (${text.length} chars) — tell Forge: pull it", Toast.LENGTH_LONG).show()
        return true
    }

    /** Clipboard + export file + Android share sheet. */
    fun shareOrCopy(context: Context, text: String, selecting: Boolean): Boolean {
        if (text.isEmpty()) {
            Toast.makeText(context, "Nothing to share", Toast.LENGTH_SHORT).show()
            return false
        }
        copyToSystemClipboard(context, text, if (selecting) "Rune selection" else "Rune terminal")
        exportForPc(context, text)
        shareText(context, text)
        return true
    }
}
