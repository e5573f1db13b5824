package com.eldafen.app.engine.callgate

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.provider.Telephony
import android.util.Log

/**
 * Receives WAP push / MMS delivery when this app is default SMS. This is a stub: it only logs
 * the `WAP_PUSH_DELIVER` event and does not parse the MMS.
 */
class MmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null) return
        // Anything other than WAP_PUSH_DELIVER is ignored. The payload is never read or stored, so
        // the message reaches no inbox.
        if (intent.action != Telephony.Sms.Intents.WAP_PUSH_DELIVER_ACTION) return
        Log.i(TAG, "MMS WAP_PUSH_DELIVER (stub — not fully handling MMS)")
    }

    companion object {
        private const val TAG = "VoidMmsDeliver"
    }
}
