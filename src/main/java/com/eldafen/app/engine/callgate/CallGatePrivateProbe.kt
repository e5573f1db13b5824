/*
 * Builds one diagnostic text line that describes a private or hidden incoming call from its
 * Call.Details, which CallGatePolicy keeps as verdict evidence. snapshot gathers labelled fields
 * into a map, joins them as key=value pairs, logs the full line and returns it capped at
 * MAX_PREVIEW characters. Field reads that may fail sit in runCatching blocks, so a failure skips
 * only the rest of that block rather than the whole snapshot. No state is kept between calls.
 */
package com.eldafen.app.engine.callgate

import android.os.Build
import android.os.Bundle
import android.telecom.Call
import android.telecom.TelecomManager
import android.util.Log

/**
 * One-shot carrier/Telecom introspection for a private/hidden call.
 * The result is kept as the verdict's evidence in the Call Gate log.
 */
object CallGatePrivateProbe {

    private const val TAG = "VoidCallGateProbe"

    private const val MAX_PREVIEW = 3500

    fun snapshot(details: Call.Details): String {
        // linkedMapOf keeps insertion order, so fields appear in the output in the order they are
        // added below.
        val parts = linkedMapOf<String, String>()
        val h = details.handle
        parts["handle"] = h?.toString() ?: "null"
        parts["handle_ssp"] = h?.schemeSpecificPart?.let { if (it.isBlank()) "(blank)" else it } ?: "(none)"
        parts["handle_scheme"] = h?.scheme ?: "(none)"
        parts["presentation"] = presentationLabel(details.handlePresentation)
        parts["presentation_code"] = details.handlePresentation.toString()
        parts["display_name"] = details.callerDisplayName?.takeIf { it.isNotBlank() } ?: "(none)"
        parts["display_name_presentation"] = presentationLabel(details.callerDisplayNamePresentation)
        runCatching {
            // The verification status is read only on API 30 and later; on older versions
            // stir_shaken is left out of the line.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                parts["stir_shaken"] = verificationLabel(details.callerNumberVerificationStatus)
            }
        }
        runCatching {
            val g = details.gatewayInfo
            if (g != null) {
                parts["gateway"] = g.gatewayProviderPackageName ?: "(pkg?)"
                parts["gateway_orig"] = g.originalAddress?.schemeSpecificPart ?: "(none)"
                parts["gateway_addr"] = g.gatewayAddress?.schemeSpecificPart ?: "(none)"
            } else {
                parts["gateway"] = "(none)"
            }
        }
        runCatching {
            val acct = details.accountHandle
            parts["phone_account"] = acct?.componentName?.flattenToShortString() ?: "(none)"
            parts["phone_account_id"] = acct?.id ?: "(none)"
        }
        parts["extras"] = summarizeBundle(details.extras)
        parts["intent_extras"] = summarizeBundle(details.intentExtras)
        runCatching {
            parts["creation"] = details.creationTimeMillis.toString()
        }
        // Entries become, for example, "handle=null · handle_ssp=(none) · …".
        val line = parts.entries.joinToString(" · ") { "${it.key}=${it.value}" }
        Log.i(TAG, "private probe: $line")
        // The log gets the full line; only the returned evidence is cut to MAX_PREVIEW characters.
        return line.take(MAX_PREVIEW)
    }

    /**
     * Codes outside the four listed print as code_N, so new values stay visible.
     */
    private fun presentationLabel(code: Int): String = when (code) {
        TelecomManager.PRESENTATION_ALLOWED -> "ALLOWED"
        TelecomManager.PRESENTATION_RESTRICTED -> "RESTRICTED(private)"
        TelecomManager.PRESENTATION_UNKNOWN -> "UNKNOWN"
        TelecomManager.PRESENTATION_PAYPHONE -> "PAYPHONE"
        else -> "code_$code"
    }

    private fun verificationLabel(status: Int): String = when (status) {
        0 -> "NOT_VERIFIED"
        1 -> "PASSED"
        2 -> "FAILED"
        else -> "status_$status"
    }

    private fun summarizeBundle(b: Bundle?): String {
        if (b == null || b.isEmpty) return "(empty)"
        val keys = b.keySet().sorted()
        if (keys.isEmpty()) return "(empty)"
        // Only the first 40 keys in sorted order are shown; with 45 keys the result ends in "
        // …+5".
        val bits = keys.take(40).map { k ->
            val v = runCatching { b.get(k) }.getOrNull()
            // Nested bundles are not expanded, text is cut to 80 characters, and other types show
            // only their class name.
            val vs = when (v) {
                null -> "null"
                is Bundle -> "{bundle}"
                is CharSequence -> v.toString().take(80)
                is Number, is Boolean -> v.toString()
                else -> v.javaClass.simpleName
            }
            "$k=$vs"
        }
        val more = if (keys.size > 40) " …+${keys.size - 40}" else ""
        return bits.joinToString(", ") + more
    }
}
