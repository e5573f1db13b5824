package com.eldafen.app.engine.callgate

import android.content.Context
import android.telecom.Call
import android.telecom.CallScreeningService
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore

/**
 * Call-Gate decision engine (READ_CONTACTS allow/block-known).
 * Precedence: blocklist > VIP > contacts > quiet-hours > private-number >
 * unknown — so pick-one behavior is deterministic. Private/hidden numbers are first-class:
 * decided by [blockPrivate] and otherwise allowed to ring through.
 * Quiet-hours silences non-VIP, non-contact calls.
 */
object CallGatePolicy {

    /**
     * Same value as TelecomManager.PRESENTATION_RESTRICTED, which the probe compares against
     * directly.
     */
    private const val PRESENTATION_RESTRICTED = 2

    data class Verdict(
        val block: Boolean,
        val silence: Boolean,
        val reason: String,
        val numberDisplay: String,
        /** Probe snapshot for private/hidden calls; empty otherwise. */
        val evidence: String = "",
    )

    fun decide(context: Context, details: Call.Details): Verdict {
        val store = CallGateStore.get(context)
        val s = store.state.value
        val dialable = dialableHandle(details)
        val hidden = isPrivateOrHidden(details)
        // A short handle that is not hidden (a "12345" short code) keeps its digits, so it is
        // neither shown nor exported as a private call.
        val display = dialable ?: if (hidden) "Private / hidden number" else details.handle?.schemeSpecificPart?.trim().orEmpty()
        /**
         * Evidence is captured before the enabled check, so every verdict for a hidden call
         * carries it, including "Call Gate off".
         */
        val evidence = if (hidden) CallGatePrivateProbe.snapshot(details) else ""
        if (!s.enabled) return Verdict(false, false, "Call Gate off", display, evidence)

        /**
         * dialable is null for hidden or short handles, so block, VIP and contact rules never match
         * them.
         */
        if (dialable != null && s.blocklist.any { CallGateStore.numbersMatch(it, dialable) }) {
            return Verdict(true, s.silenceInsteadOfReject, "On your block list", display, evidence)
        }
        if (dialable != null && s.viplist.any { CallGateStore.numbersMatch(it, dialable) }) {
            return Verdict(false, false, "VIP allow-list", display, evidence)
        }
        if (s.allowContacts && dialable != null && CallGateContacts.isInContacts(context, dialable)) {
            return Verdict(false, false, "In contacts", display, evidence)
        }
        /**
         * Quiet hours always silence, ignoring silenceInsteadOfReject, and they take precedence
         * over blockPrivate for hidden calls.
         */
        if (s.quietHoursEnabled && store.isInQuietHoursNow()) {
            return Verdict(
                true, true,
                "Quiet hours (${fmtHour(s.quietStartHour)}\u2013${fmtHour(s.quietEndHour)})",
                display, evidence,
            )
        }
        if (hidden) {
            return if (s.blockPrivate) {
                Verdict(true, s.silenceInsteadOfReject, "Private / hidden number", display, evidence)
            } else {
                // Allow + ring-through: the call rings and you decide whether to answer.
                Verdict(false, false, "Private ring-through \u2014 answer + talk = evidence/transcript", display, evidence)
            }
        }
        /**
         * Handles with fewer than 7 digits give a null dialable, so they fall through to "Allowed"
         * even with blockUnknown on.
         */
        if (s.blockUnknown && dialable != null && !CallGateContacts.isInContacts(context, dialable)) {
            return Verdict(true, s.silenceInsteadOfReject, "Not in contacts", display, evidence)
        }
        return Verdict(false, false, "Allowed", display, evidence)
    }

    private fun fmtHour(h: Int): String {
        // Out-of-range hours are clamped: 0 gives 12am, 12 gives 12pm, 13 gives 1pm, and 25 gives
        // 11pm.
        val hh = h.coerceIn(0, 23)
        val ap = if (hh < 12) "am" else "pm"
        val h12 = if (hh == 0) 12 else if (hh > 12) hh - 12 else hh
        return "$h12$ap"
    }

    fun isPrivateOrHidden(details: Call.Details): Boolean {
        if (details.handlePresentation == PRESENTATION_RESTRICTED) return true
        val raw = details.handle?.schemeSpecificPart?.trim().orEmpty()
        // A missing or blank handle counts as hidden.
        if (raw.isEmpty()) return true
        val digits = raw.filter { it.isDigit() }
        // Seven or more digits always mean a real number, even if the text also contains a
        // keyword.
        if (digits.length >= 7) return false
        val l = raw.lowercase()
        return l.contains("private") || l.contains("restrict") || l.contains("anonymous") ||
                l.contains("withheld") || l == "unknown" || l == "unavailable"
    }

    fun dialableHandle(details: Call.Details): String? {
        if (isPrivateOrHidden(details)) return null
        val raw = details.handle?.schemeSpecificPart?.trim().orEmpty()
        if (raw.isEmpty()) return null
        val digits = raw.filter { it.isDigit() }
        // The raw text is returned with its formatting kept; callers compare it through
        // numbersMatch.
        return if (digits.length >= 7) raw else null
    }

    fun toResponse(v: Verdict): CallScreeningService.CallResponse {
        val b = CallScreeningService.CallResponse.Builder()
        if (v.block) {
            if (v.silence) {
                // Silence instead of reject; the call still goes to the call log.
                b.setSilenceCall(true)
                // Silencing only takes effect when the call is allowed, so disallow must stay
                // false here, and an allowed call may not skip its notification.
                b.setDisallowCall(false)
                b.setRejectCall(false)
                b.setSkipCallLog(false)
                b.setSkipNotification(false)
            } else {
                b.setDisallowCall(true)
                b.setRejectCall(true)
                b.setSkipCallLog(false)
                b.setSkipNotification(true)
            }
        }
        // For a non-block verdict the builder defaults are used unchanged, and the call is allowed
        // normally.
        return b.build()
    }

    fun log(context: Context, v: Verdict) {
        // Nothing to log while Call Gate is switched off.
        if (!v.block && v.reason == "Call Gate off") return
        val action = when {
            !v.block -> "allowed"
            v.silence -> "silenced"
            else -> "blocked"
        }
        CallGateStore.get(context).logDecision(
            CallGateLogEntry(
                atMs = System.currentTimeMillis(),
                numberDisplay = v.numberDisplay,
                action = action,
                reason = v.reason,
                kind = "call",
                preview = v.evidence,
            ),
        )
    }
}
