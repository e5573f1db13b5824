/*
 * Holds one gate log entry and converts it to and from a JSONObject with short keys, so a stored
 * entry can be rebuilt by fromJson.
 */
package com.eldafen.app.data

import org.json.JSONObject

// One gate log entry: when it happened, the number as shown, what was done, and why.
data class CallGateLogEntry(
    val atMs: Long,
    val numberDisplay: String,
    val action: String,
    val reason: String,
    val kind: String = "call",
    val preview: String = ""
) {
    /**
     * The short keys written here must match the ones fromJson reads, or saved entries lose their
     * fields.
     */
    fun toJson(): JSONObject = JSONObject().put("at", atMs).put("num", numberDisplay).put("act", action).put("why", reason).put("kind", kind).put("prev", preview)

    companion object {
        // Missing keys fall back: {"at":5} gives numberDisplay "unknown", empty action and reason,
        // and kind "call", which also replaces a blank stored kind.
        fun fromJson(o: JSONObject): CallGateLogEntry = CallGateLogEntry(
            atMs = o.optLong("at"),
            numberDisplay = o.optString("num", "unknown"),
            action = o.optString("act", ""),
            reason = o.optString("why", ""),
            kind = o.optString("kind", "call").ifBlank { "call" },
            preview = o.optString("prev", "")
        )
    }
}
