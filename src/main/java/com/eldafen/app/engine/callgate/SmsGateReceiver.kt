/*
 * Inspects SMS_RECEIVED broadcasts when SMS watching is enabled and classifies each message by
 * sender and body. Only block-listed senders are acted on: the decision is logged, the broadcast
 * abort is attempted and the sender's notifications are silenced. classify checks the rules in a
 * fixed order (block list, short code, verification text, contacts) and the first match wins, so a
 * blocked sender stays blocked even if the text looks like a code. The other verdicts are computed
 * but neither logged nor acted on.
 */
package com.eldafen.app.engine.callgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateState
import com.eldafen.app.data.CallGateStore

/**
 * Watches inbound SMS. Classifies the message and, for blocked senders, logs the decision, calls
 * [BroadcastReceiver.abortBroadcast] (this only works when the system delivers the SMS as an
 * **ordered** broadcast; if abort fails, the message still flows through) and silences the
 * sender's notifications.
 */
class SmsGateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Telephony.Sms.Intents.SMS_RECEIVED_ACTION) return
        val store = CallGateStore.get(context)
        // The state is read once as a snapshot, so toggles changed during this call have no effect
        // on it.
        val state = store.state.value
        if (!state.smsWatchEnabled) return
        val messages = try {
            Telephony.Sms.Intents.getMessagesFromIntent(intent)
        } catch (_: Throwable) {
            return
        }
        if (messages.isEmpty()) return
        val from = messages.firstOrNull()?.displayOriginatingAddress?.trim().orEmpty()
        // The body is trimmed here, so a whitespace-only message classifies as blank and its
        // preview becomes "(empty body)".
        val body = messages.joinToString("") { it.messageBody ?: "" }.trim()
        val preview = body.take(80).ifBlank { "(empty body)" }
        val fromLabel = from.ifBlank { "Unknown sender" }

        val verdict = classify(
            context = context,
            store = store,
            state = state,
            from = from,
            body = body,
        )
        if (verdict.logToGate) {
            store.logDecision(
                CallGateLogEntry(
                    atMs = System.currentTimeMillis(),
                    numberDisplay = fromLabel,
                    action = verdict.action,
                    reason = verdict.reason,
                    kind = "sms",
                    preview = preview,
                ),
            )
        }
        // tryAbort is true only for the block-list verdict, so only block-listed senders reach the
        // abort and silencing steps.
        if (verdict.tryAbort) {
            try {
                abortBroadcast()
            } catch (_: Throwable) {
                // Not an ordered broadcast; the message still reaches the inbox.
            }
            if (from.isNotBlank()) {
                // The application context is passed so that the call does not hold the receiver's
                // short-lived context.
                CallGateNotifListener.silenceBlockedSender(context.applicationContext, from)
            }
        }
    }

    private fun classify(
        context: Context,
        store: CallGateStore,
        state: CallGateState,
        from: String,
        body: String,
    ): SmsVerdict {
        if (from.isNotBlank() && store.isBlocked(from)) {
            return SmsVerdict(
                action = "sms_blocklist",
                reason = "Sender on Call Gate block list",
                tryAbort = true,
                logToGate = true,
            )
        }
        // "12345" has 5 digits and no plus sign, so it passes as a short code, while "+12345"
        // fails. This rule applies only when smsAllowShortCodes is on.
        if (state.smsAllowShortCodes && isShortCode(from)) {
            return SmsVerdict(
                action = "sms_ok",
                reason = "Short code (verification / carrier) · trusted",
                tryAbort = false,
                logToGate = false,
            )
        }
        if (state.smsAllowOtp && looksLikeVerification(body)) {
            return SmsVerdict(
                action = "sms_ok",
                reason = "Looks like a verification / code text · trusted",
                tryAbort = false,
                logToGate = false,
            )
        }
        // The contacts query runs after the string checks, so it happens only when none of the
        // earlier rules matched.
        if (state.smsAllowContacts && from.isNotBlank() &&
            CallGateContacts.isInContacts(context, from)
        ) {
            return SmsVerdict(
                action = "sms_ok",
                reason = "Known contact · trusted",
                tryAbort = false,
                logToGate = false,
            )
        }
        // The fallback verdict has both flags false, so an unknown sender is neither logged nor
        // aborted.
        return SmsVerdict(
            action = "sms_watch",
            reason = "Unknown sender · inbox only (not a gate event)",
            tryAbort = false,
            logToGate = false,
        )
    }

    /**
     * action and reason feed the log entry. tryAbort and logToGate are both true only for the
     * block-list verdict.
     */
    private data class SmsVerdict(
        val action: String,
        val reason: String,
        val tryAbort: Boolean,
        val logToGate: Boolean,
    )

    companion object {
        /**
         * Heuristic for carrier short codes: 4–6 digits and no `+` in the address.
         */
        fun isShortCode(from: String): Boolean {
            // Non-digits are dropped before counting, so "12-345" counts 5 digits and qualifies. A
            // letter sender such as "BANK" has 0 digits and fails, and any "+" fails regardless of
            // the digit count.
            val digits = from.filter { it.isDigit() }
            if (digits.length in 4..6 && !from.contains("+")) return true
            return false
        }

        fun looksLikeVerification(body: String): Boolean {
            if (body.isBlank()) return false
            val b = body.lowercase()
            val keywords = listOf(
                "verification",
                "verify",
                "code",
                "otp",
                "passcode",
                "auth",
                "authenticate",
                "2fa",
                "two-factor",
                "security code",
                "one-time",
                "confirm",
                "login code",
                "pin:",
            )
            // Keywords match as plain substrings of the lowercased body, so "code" also matches
            // inside a longer word like "zipcode".
            if (keywords.any { b.contains(it) }) return true
            // Typical OTP: 4–8 digit code
            if (Regex("(?<!\\d)(\\d{4,8})(?!\\d)").containsMatchIn(body)) return true
            return false
        }
    }
}
