/*
 * Writes non-blank text, trimmed, as rune-clipboard.txt in the app's external files directory,
 * replacing any earlier copy; failures are only logged.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.util.Log
import java.io.File

object RuneTranscriptExport {
    private const val TAG = "RuneTranscriptExport"
    const val EXPORT_NAME = "rune-clipboard.txt"

    fun export(context: Context, text: String) {
        if (text.isBlank()) {
            return
        }
        try {
            val target = File(context.getExternalFilesDir(null), EXPORT_NAME)
            target.writeText(text.trim(), Charsets.UTF_8)
            // The logged count is of the untrimmed text.
            Log.i(TAG, "exported ${text.length} chars to ${target.absolutePath}")
        } catch (e: Exception) {
            Log.w(TAG, "export failed: ${e.message}")
        }
    }
}
