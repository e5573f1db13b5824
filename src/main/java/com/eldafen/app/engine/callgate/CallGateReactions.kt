package com.eldafen.app.engine.callgate

import android.content.Context
import com.eldafen.app.data.CallGateStore

/**
 * Emoji reactions on inbox messages. SMS has no reaction field, so they live on this phone only,
 * keyed by message id and the conversation's number.
 */
object CallGateReactions {

    private const val PREFS = "void_call_gate_reactions"

    /** The reaction a double tap sets or clears. */
    const val QUICK = "\u2764\uFE0F"

    private fun key(messageId: Long, address: String): String =
        "${CallGateStore.normalizeNumber(address) ?: address.trim()}#$messageId"

    fun get(context: Context, messageId: Long, address: String): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(key(messageId, address), null)

    /** Stores [emoji] on the message; null or blank removes the reaction. */
    fun set(context: Context, messageId: Long, address: String, emoji: String?) {
        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        if (emoji.isNullOrBlank()) e.remove(key(messageId, address)) else e.putString(key(messageId, address), emoji)
        e.apply()
    }
}
