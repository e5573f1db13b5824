/*
 * Collects Call Gate log entries that look private-related and the system call log rows whose
 * number presentation is restricted, then formats both into one plain-text report with a carrier
 * request template. buildReport reads the current CallGateStore state and queries the call log
 * afresh on each call. exportAndShare builds the report, names it with a timestamp and tries a
 * public Downloads write through writePublicText; when that returns null it writes under the app's
 * external documents directory instead. shareIntent then wraps the ExportResult in an ACTION_SEND
 * chooser. Both SimpleDateFormat fields are shared by every call on this object.
 */
package com.eldafen.app.engine.callgate

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.CallLog
import android.provider.MediaStore
import android.util.Log
import androidx.core.content.FileProvider
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.io.use
import kotlin.io.writeText

/**
 * Builds a dated evidence report for PRIVATE / RESTRICTED calls so the account
 * holder can hand carriers (and/or law enforcement) a match window:
 * local date, time of day, epoch ms, duration where known, direction, outcome.
 *
 * The handset has no digits for withheld callers, so the report holds the
 * Call Gate events plus a copy of the system call log when readable.
 */
object CallGateEvidenceExport {

    /**
     * Tag for the warnings logged when a public write, a FileProvider lookup or the call log query
     * fails.
     */
    private const val TAG = "VoidCallGateEvidence"

    /**
     * Report timestamps use the device's default zone as it was when this object was initialised,
     * and the trailing zone name lets a reader convert them to network time.
     */
    private val dayFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).apply {
        timeZone = TimeZone.getDefault()
    }
    /**
     * Resolution is one second, so two exports within the same second get the same file name.
     */
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)

    /**
     * text is always the full report; displayPath is "Downloads/<name>" after a public write, or
     * the absolute path of the fallback file.
     */
    data class ExportResult(
        val text: String,
        /** MediaStore or FileProvider uri in Downloads/EldaFen, FileProvider uri for the app-files fallback, or null */
        val shareUri: Uri?,
        val displayPath: String,
    )

    fun buildReport(context: Context): String {
        val cg = CallGateStore.get(context).state.value
        // Keeps the store's log order, and only entries that isPrivateRelated accepts.
        val events = cg.log.filter { isPrivateRelated(it) }
        val sb = StringBuilder()
        sb.appendLine("═══════════════════════════════════════════════════")
        sb.appendLine("VOID WALKER · CALL GATE · PRIVATE CALL EVIDENCE")
        sb.appendLine("═══════════════════════════════════════════════════")
        sb.appendLine("Generated: ${dayFmt.format(Date())}")
        sb.appendLine("App: com.eldafen.app · Call Gate evidence export")
        sb.appendLine()
        sb.appendLine("PURPOSE")
        sb.appendLine("--------")
        sb.appendLine(
            "Private / restricted callers hide their number from this phone. " +
                "This log records DATE, TIME, DURATION, and outcome of each private attempt " +
                "so the account holder can give the carrier and/or law enforcement a match window " +
                "to produce ORIGINATING LINE records on their network."
        )
        sb.appendLine()
        sb.appendLine("IMPORTANT")
        sb.appendLine("---------")
        sb.appendLine(
            "This export does not contain the hidden caller’s phone number (the network did not " +
                "deliver it to the handset). Only the carrier can attach ANI / origin identity to these timestamps."
        )
        sb.appendLine()
        sb.appendLine("CARRIER REQUEST (copy / paste)")
        sb.appendLine("------------------------------")
        // The count covers only the filtered Call Gate events, not the system call log rows added
        // further down.
        sb.appendLine(carrierRequestTemplate(events.size))
        sb.appendLine()
        sb.appendLine("PRIVATE / RESTRICTED EVENTS (Call Gate)")
        sb.appendLine("--------------------------------------")
        if (events.isEmpty()) {
            sb.appendLine("(none in Call Gate log yet)")
        } else {
            events.forEachIndexed { i, e ->
                sb.appendLine()
                // Events are numbered from 1 in the order the store holds them.
                sb.appendLine("Event ${i + 1}")
                sb.appendLine("  Local date/time : ${dayFmt.format(Date(e.atMs))}")
                sb.appendLine("  Epoch ms        : ${e.atMs}")
                sb.appendLine("  Display         : ${e.numberDisplay}")
                sb.appendLine("  Action          : ${e.action}")
                sb.appendLine("  Reason          : ${e.reason}")
                if (e.preview.isNotBlank()) {
                    // Preview text is capped at 2000 characters so one long entry cannot swamp the
                    // report.
                    sb.appendLine("  Detail          : ${e.preview.take(2000)}")
                }
            }
        }
        sb.appendLine()
        // An empty list here means no matching rows, a missing permission or a failed query,
        // because readSystemPrivateCalls turns every error into an empty list.
        val sysRows = readSystemPrivateCalls(context)
        sb.appendLine("SYSTEM CALL LOG · PRESENTATION RESTRICTED (when readable)")
        sb.appendLine("-------------------------------------------------------")
        if (sysRows.isEmpty()) {
            sb.appendLine(
                "(none readable — grant Call log permission in system settings for fuller duration data, " +
                    "or rely on Call Gate events above)"
            )
        } else {
            sysRows.forEachIndexed { i, r ->
                sb.appendLine()
                sb.appendLine("System row ${i + 1}")
                sb.appendLine("  Local date/time : ${dayFmt.format(Date(r.dateMs))}")
                sb.appendLine("  Epoch ms        : ${r.dateMs}")
                sb.appendLine("  Duration sec    : ${r.durationSec}")
                sb.appendLine("  Type            : ${r.typeLabel}")
                sb.appendLine("  Presentation    : ${r.presentation} (${2}=restricted/private)")
                // A blank or null number field prints a placeholder instead of an empty value.
                sb.appendLine("  Number field    : ${r.number.ifBlank { "(empty — private)" }}")
                sb.appendLine("  My line (SIM)   : ${r.phoneAccount.ifBlank { "(n/a)" }}")
            }
        }
        sb.appendLine()
        sb.appendLine("END OF REPORT")
        sb.appendLine("Christ is King.")
        return sb.toString()
    }

    /**
     * The template ends with append rather than appendLine, so it has no trailing newline;
     * buildReport supplies one when it embeds the text.
     */
    fun carrierRequestTemplate(eventCount: Int): String = buildString {
        appendLine("I am the account holder requesting originating-line identification for incoming")
        appendLine("calls that arrived as PRIVATE / RESTRICTED (presentation restricted) on my line.")
        appendLine()
        appendLine("I am documenting possible harassment / stalking. Attached is a Void Walker Call Gate")
        appendLine("evidence export listing local DATE, TIME, and DURATION for $eventCount private-related")
        appendLine("event(s). Please match these timestamps against your network records and provide")
        appendLine("the originating number(s) / ANI under your fraud, safety, or law-enforcement process.")
        appendLine()
        appendLine("I understand the handset does not receive private caller digits; only the carrier")
        appendLine("can produce origin records for restricted presentation calls.")
        appendLine()
        append("Thank you.")
    }

    /** Write report text to public Downloads/EldaFen/, falling back to app documents with a FileProvider uri. */
    fun exportAndShare(context: Context): ExportResult {
        val text = buildReport(context)
        val stamp = fileStamp.format(Date())
        val name = "CallGate-Private-Evidence-$stamp.txt"
        // A null uri means the public write failed in some way, which sends control to the
        // app-private fallback.
        val uri = writePublicText(context, name, text)
        return if (uri != null) {
            ExportResult(text, uri, "Downloads/$name")
        } else {
            val dir = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "CallGate")
            dir.mkdirs()
            val f = File(dir, name)
            // Unlike the public write, this write is not wrapped in a try, so an I/O error here
            // reaches the caller.
            f.writeText(text)
            val p = try {
                // getUriForFile throws when the file lies outside the paths configured for this
                // authority; that case yields a result with a null shareUri but a valid file path.
                FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
            } catch (e: Exception) {
                Log.w(TAG, "FileProvider failed: ${e.message}")
                null
            }
            ExportResult(text, p, f.absolutePath)
        }
    }

    fun shareIntent(context: Context, result: ExportResult): Intent {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Private call evidence — carrier origin request")
            // The report text always goes into EXTRA_TEXT, so a receiver that ignores attachments
            // still gets the full content.
            putExtra(Intent.EXTRA_TEXT, result.text)
            if (result.shareUri != null) {
                putExtra(Intent.EXTRA_STREAM, result.shareUri)
                // Grants the receiving app read access to the content uri, which it could not
                // otherwise open.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                type = "text/plain"
            }
        }
        return Intent.createChooser(send, "Share private-call evidence")
    }

    /**
     * Matching is case-insensitive substring search. For example, action "PRIVATE_TRACE" or
     * display "Hidden number" both match, but a reason mentioning only "restricted" does not.
     */
    private fun isPrivateRelated(e: CallGateLogEntry): Boolean {
        val n = e.numberDisplay.lowercase(Locale.US)
        val r = e.reason.lowercase(Locale.US)
        val a = e.action.lowercase(Locale.US)
        return n.contains("private") || n.contains("hidden") ||
            r.contains("private") || a.contains("private") ||
            a == "private_trace" || a == "private_evidence" || a == "private_transcript"
    }

    /**
     * Holds one call log row; missing columns are stored as 0, an empty string or the restricted
     * presentation value.
     */
    private data class SysRow(
        val dateMs: Long,
        val durationSec: Long,
        val typeLabel: String,
        val presentation: Int,
        val number: String,
        val phoneAccount: String,
    )

    /**
     * runCatching catches any failure, including the SecurityException thrown without call log
     * permission, and the result is then an empty list.
     */
    private fun readSystemPrivateCalls(context: Context): List<SysRow> = runCatching {
            val out = ArrayList<SysRow>()
            val uri = CallLog.Calls.CONTENT_URI
            val proj = arrayOf(
                CallLog.Calls.DATE,
                CallLog.Calls.DURATION,
                CallLog.Calls.TYPE,
                CallLog.Calls.NUMBER,
                CallLog.Calls.NUMBER_PRESENTATION,
                CallLog.Calls.PHONE_ACCOUNT_ADDRESS,
            )
            /**
             * The presentation value is bound as a selection argument, and rows come back newest
             * first, so the cap below keeps the most recent calls.
             */
            val sel = "${CallLog.Calls.NUMBER_PRESENTATION}=?"
            context.contentResolver.query(
                uri, proj, sel,
                arrayOf(CallLog.Calls.PRESENTATION_RESTRICTED.toString()),
                "${CallLog.Calls.DATE} DESC",
            )?.use { c ->
                val iDate = c.getColumnIndex(CallLog.Calls.DATE)
                // getColumnIndex returns -1 for a column the provider lacks; each read below
                // checks for this and falls back to a default.
                val iDur = c.getColumnIndex(CallLog.Calls.DURATION)
                val iType = c.getColumnIndex(CallLog.Calls.TYPE)
                val iNum = c.getColumnIndex(CallLog.Calls.NUMBER)
                val iPres = c.getColumnIndex(CallLog.Calls.NUMBER_PRESENTATION)
                val iAcct = c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ADDRESS)
                var n = 0
                // At most 50 rows are collected, which bounds report size on a phone with a long
                // history.
                while (c.moveToNext() && n < 50) {
                    val type = if (iType >= 0) c.getInt(iType) else 0
                    val typeLabel = when (type) {
                        CallLog.Calls.INCOMING_TYPE -> "incoming"
                        CallLog.Calls.OUTGOING_TYPE -> "outgoing"
                        CallLog.Calls.MISSED_TYPE -> "missed"
                        CallLog.Calls.VOICEMAIL_TYPE -> "voicemail"
                        CallLog.Calls.REJECTED_TYPE -> "rejected"
                        CallLog.Calls.BLOCKED_TYPE -> "blocked"
                        CallLog.Calls.ANSWERED_EXTERNALLY_TYPE -> "answered_external"
                        else -> "type_$type"
                    }
                    out.add(
                        SysRow(
                            dateMs = if (iDate >= 0) c.getLong(iDate) else 0L,
                            durationSec = if (iDur >= 0) c.getLong(iDur) else 0L,
                            typeLabel = typeLabel,
                            presentation = if (iPres >= 0) c.getInt(iPres) else CallLog.Calls.PRESENTATION_RESTRICTED,
                            number = if (iNum >= 0) c.getString(iNum) ?: "" else "",
                            phoneAccount = if (iAcct >= 0) c.getString(iAcct) ?: "" else "",
                        )
                    )
                    n++
                }
            }
            out
        }.getOrElse {
            Log.w(TAG, "call log read failed: ${it.message}")
            emptyList()
        }

    /**
     * Returns the uri of the written file, or null on any failure, which tells exportAndShare to
     * use its fallback.
     */
    private fun writePublicText(context: Context, displayName: String, text: String): Uri? = try {
        // From API 29 the file is inserted through MediaStore into a subfolder of Downloads, set
        // by RELATIVE_PATH rather than a file system path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cv = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
                put(MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                put(MediaStore.MediaColumns.RELATIVE_PATH, "${Environment.DIRECTORY_DOWNLOADS}/EldaFen")
            }
            val uri = context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                ?: return null
            context.contentResolver.openOutputStream(uri)?.use { os ->
                os.write(text.toByteArray(Charsets.UTF_8))
            }
            uri
        } else {
            // Below API 29 the file is written straight into the public Downloads directory. Any
            // error is caught below and ends in null.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "EldaFen")
            dir.mkdirs()
            val f = File(dir, displayName)
            f.writeText(text)
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", f)
        }
    } catch (e: Throwable) {
        Log.w(TAG, "public write failed: ${e.message}")
        null
    }
}
