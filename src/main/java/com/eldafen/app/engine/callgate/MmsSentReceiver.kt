/*
 * Turns the result of an outgoing MMS into a readable label and records it in two places: logcat
 * and one appended line in a text file. The receiver acts only on its own action string. The uri
 * and name come from intent extras and become empty text when those extras are absent.
 */
package com.eldafen.app.engine.callgate

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.time.Instant

/**
 * Receives the MMS sent result broadcast ([ACTION]). The result code is one of:
 *  - [Activity.RESULT_OK] (-1) on success
 *  - `SmsManager.MMS_ERROR_*` codes otherwise: 1=UNSPECIFIED, 2=INVALID_APN,
 *    3=UNABLE_CONNECT_MMS, 4=HTTP_FAILURE, 5=IO_ERROR, 6=RETRY, 7=CONFIGURATION_ERROR,
 *    8=NO_DATA_NETWORK
 *
 * Logged under the `VoidMmsSent` tag.
 */
class MmsSentReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION) return
        // resultCode is the broadcast's result code. For example, -1 maps to "OK" and an unlisted
        // value such as 9 becomes "CODE_9".
        val rc = resultCode
        val uri = intent.getStringExtra(EXTRA_URI).orEmpty()
        val sender = intent.getStringExtra(EXTRA_NAME).orEmpty()
        val label =
            when (rc) {
                Activity.RESULT_OK -> "OK"
                1 -> "ERROR_UNSPECIFIED"
                2 -> "ERROR_INVALID_APN"
                3 -> "ERROR_UNABLE_CONNECT_MMS"
                4 -> "ERROR_HTTP_FAILURE"
                5 -> "ERROR_IO_ERROR"
                6 -> "ERROR_RETRY"
                7 -> "ERROR_CONFIGURATION_ERROR"
                8 -> "ERROR_NO_DATA_NETWORK"
                else -> "CODE_$rc"
            }
        Log.i(TAG, "MMS_SENT result=$label($rc) uri=$uri name=$sender")
        // Append a one-line entry to mms_logs/last-send.txt.
        runCatching {
            // Prefers app-specific external storage and falls back to internal filesDir when
            // getExternalFilesDir returns null. mkdirs does nothing if the folder already exists.
            val dir = (context.getExternalFilesDir("mms_logs") ?: File(
                context.filesDir,
                "mms_logs",
            )).apply { mkdirs() }
            val file = File(dir, "last-send.txt")
            // Each result adds one line to the file and nothing here truncates it. runCatching
            // swallows any I/O failure, so writing the file cannot throw out of onReceive.
            file.appendText(
                "${Instant.now()} RESULT $label($rc) uri=$uri name=$sender\n",
            )
        }
    }

    companion object {
        const val ACTION = "com.eldafen.app.MMS_SENT"
        const val EXTRA_URI = "uri"
        const val EXTRA_NAME = "name"
        private const val TAG = "VoidMmsSent"
    }
}
