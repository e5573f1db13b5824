package com.eldafen.app.ui.components

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.eldafen.app.data.IntrusionReportFormatter
import com.eldafen.app.data.TripEvent

/** Share and Copy of the plain-text intrusion report on the event screen. */
object IntrusionReportActions {

    /** Opens the share sheet with the report; a null event does nothing. */
    fun share(context: Context, event: TripEvent?) {
        val report = event?.let(IntrusionReportFormatter::format) ?: return
        val send = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Void Walker intrusion report — ${event.canary}")
            .putExtra(Intent.EXTRA_TEXT, report)
        val chooser = Intent.createChooser(send, "Share intrusion report")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        runCatching { context.startActivity(chooser) }
    }

    /** Puts the report on the clipboard; a null event does nothing. */
    fun copy(context: Context, event: TripEvent?) {
        val report = event?.let(IntrusionReportFormatter::format) ?: return
        val clipboard = context.getSystemService(ClipboardManager::class.java) ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("Void Walker intrusion report", report))
    }
}
