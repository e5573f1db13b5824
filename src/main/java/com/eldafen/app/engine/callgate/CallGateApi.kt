/*
 * Implements the callgate terminal commands. Each function performs one action on CallGateStore or
 * CallGateInbox and returns a short text for the terminal to print. Status and log commands read
 * the store's state flow, and list commands format rows with a month-day hour:minute stamp.
 * Mutations answer with a confirmation or a one-line refusal. Wipes depend on the default-SMS
 * role: a refused wipe is saved in the store and later retried by completePendingWipe, which
 * leaves it queued until a wipe actually runs.
 */
package com.eldafen.app.engine.callgate

import android.content.Context
import android.provider.Telephony
import com.eldafen.app.data.CallGateStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** CALL_GATE_API_V1 — the `vw callgate …` commands; each returns the text the terminal prints. */
object CallGateApi {

    /**
     * Printed in the help and status headers.
     */
    private const val MARKER = "CALL_GATE_API_V1"

    private fun store(context: Context) = CallGateStore.get(context)

    private fun onOff(b: Boolean) = if (b) "on" else "off"

    /**
     * A new formatter is made on each call, using the device's default time zone.
     */
    private fun time(ms: Long) = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date(ms))

    fun help(): String = buildString {
        appendLine("vw callgate ($MARKER) — Call Gate voice + SMS")
        appendLine("  status                 gate, rules, lists")
        appendLine("  on | off               arm or disarm call screening")
        appendLine("  block <num> | unblock <num> | list")
        appendLine("  log [-n N] [call|sms]  recent gate events")
        appendLine("  clear [sms|texts]      clear the log (or only its SMS rows)")
        appendLine("  threads [-n N]         SMS conversations")
        appendLine("  texts [-n N]           latest SMS")
        appendLine("  send <num> <text…>     send an SMS")
        appendLine("  unknown on|off         block callers not in contacts")
        appendLine("  private on|off         block private / hidden callers")
        appendLine("  wipe <num> [--drop]    delete that number's texts (--drop: also unblock, drop its log)")
        append("  pending                finish a wipe queued until default-SMS")
    }

    fun statusText(context: Context): String {
        // refresh() runs before the state is read, so the status shows the store's latest values.
        val st = store(context).apply { refresh() }.state.value
        return buildString {
            appendLine("$MARKER status")
            appendLine("gate=${onOff(st.enabled)} unknown=${onOff(st.blockUnknown)} private=${onOff(st.blockPrivate)} contacts=${onOff(st.allowContacts)}")
            appendLine("silence_not_reject=${onOff(st.silenceInsteadOfReject)} quiet=${onOff(st.quietHoursEnabled)} ${st.quietStartHour}-${st.quietEndHour} vip_break_silent=${onOff(st.vipBreakSilent)}")
            appendLine("sms_watch=${onOff(st.smsWatchEnabled)} default_sms=${CallGateInbox.isDefaultSmsApp(context)}")
            appendLine("blocked=${st.blocklist.size} vip=${st.viplist.size} log=${st.log.size} stopped=${st.stoppedNumbers.size}")
            // peekPendingWipe only reads the queued wipe and leaves it in place.
            append("pending_wipe=${store(context).peekPendingWipe()?.first ?: "none"}")
        }
    }

    fun arm(context: Context, on: Boolean): String {
        store(context).setEnabled(on)
        return "Call Gate ${if (on) "ARMED" else "off"}"
    }

    /**
     * A false return from addBlockedNumber is reported as "not a number". The display name saved
     * with the number comes from the contacts lookup.
     */
    fun block(context: Context, number: String): String =
        if (store(context).addBlockedNumber(number, CallGateContacts.lookupDisplayName(context, number))) {
            "blocked ${CallGateStore.normalizeNumber(number)}"
        } else {
            "not a number: $number"
        }

    fun unblock(context: Context, number: String): String {
        val s = store(context)
        // The check comes first so that an absent number gets its own message rather than a silent
        // no-op.
        if (!s.isBlocked(number)) return "not on block list: $number"
        s.removeBlockedNumber(number)
        return "unblocked $number"
    }

    fun listBlock(context: Context): String {
        val s = store(context)
        val list = s.blockedNumbers().sorted()
        if (list.isEmpty()) return "block list empty"
        // Sorted by the number string. An entry with a saved name prints as the number, two
        // spaces, then the name.
        return list.joinToString("\n") { n -> s.blockedDisplayName(n)?.let { "$n  $it" } ?: n }
    }

    /** Newest [n] log rows; [filter] "call" or "sms" keeps that kind only. */
    fun listLog(context: Context, n: Int, filter: String?): String {
        // Filtering happens before take(n), so n counts only rows of the chosen kind.
        val rows = store(context).state.value.log
            .filter { filter == null || it.kind.equals(filter, ignoreCase = true) }
            .take(n)
        if (rows.isEmpty()) return "log empty"
        return rows.joinToString("\n") { e ->
            "${time(e.atMs)}  ${e.kind}  ${e.action.padEnd(12)} ${e.numberDisplay} · ${e.reason}"
        }
    }

    fun clearLog(context: Context, smsOnly: Boolean): String {
        if (smsOnly) store(context).clearSmsLogOnly() else store(context).clearLog()
        return if (smsOnly) "SMS log rows cleared" else "log cleared"
    }

    fun listInbox(context: Context, n: Int): String {
        val threads = CallGateInbox.threads(context, n)
        if (threads.isEmpty()) return "no conversations (needs SMS permission)"
        return threads.joinToString("\n") { t ->
            val who = t.name?.let { "$it <${t.address}>" } ?: t.address
            val unread = if (t.unread > 0) " (${t.unread} new)" else ""
            "${time(t.dateMs)}  $who$unread · ${t.snippet.replace('\n', ' ').take(60)}"
        }
    }

    fun listTexts(context: Context, n: Int): String {
        // Reads the messages of every thread, then sorts them all by date and keeps n. The cost
        // therefore grows with the whole inbox, not with n.
        val all = CallGateInbox.threads(context).flatMap { CallGateInbox.messages(context, it.threadId, it.address) }
            .sortedByDescending { it.dateMs }
            .take(n)
        if (all.isEmpty()) return "no texts (needs SMS permission)"
        return all.joinToString("\n") { m ->
            val dir = if (m.type == Telephony.Sms.MESSAGE_TYPE_INBOX) "<" else ">"
            "${time(m.dateMs)} $dir ${m.address}: ${m.body.replace('\n', ' ').take(100)}"
        }
    }

    fun send(context: Context, to: String, body: String): String {
        if (CallGateStore.normalizeNumber(to) == null) return "not a number: $to"
        return if (CallGateInbox.send(context, to, body)) "sent to $to (${body.length} chars)" else "send failed to $to"
    }

    fun setBlockUnknown(context: Context, on: Boolean): String {
        store(context).setBlockUnknown(on)
        return "block unknown callers: ${onOff(on)}"
    }

    fun setBlockPrivate(context: Context, on: Boolean): String {
        store(context).setBlockPrivate(on)
        return "block private callers: ${onOff(on)}"
    }

    /**
     * Deletes the number's texts; with [drop] it also leaves the block list and the log. Without
     * the default-SMS role the provider refuses, and the wipe is queued for [completePendingWipe].
     */
    fun wipe(context: Context, number: String, drop: Boolean): String {
        val s = store(context)
        // A negative count means the provider refused the wipe. Zero means the wipe ran and
        // matched no texts.
        val n = CallGateInbox.wipe(context, number)
        if (n < 0) {
            s.setPendingWipe(number, drop)
            return "wipe queued for $number — make Void Walker the default SMS app, then: vw callgate pending"
        }
        // The list and log entries are dropped only after a wipe actually ran.
        if (drop) {
            s.removeBlockedNumber(number)
            s.removeLogForNumber(number)
        }
        return "wiped $n text(s) with $number" + if (drop) " · dropped from list and log" else ""
    }

    fun completePendingWipe(context: Context): String {
        val s = store(context)
        val (number, drop) = s.peekPendingWipe() ?: return "no pending wipe"
        val out = wipe(context, number, drop)
        // The queue is cleared only when the wipe ran, detected from the output text. A
        // still-refused wipe stays queued, since wipe has just saved it again with the same
        // values.
        if (!out.startsWith("wipe queued")) s.clearPendingWipe()
        return out
    }
}
