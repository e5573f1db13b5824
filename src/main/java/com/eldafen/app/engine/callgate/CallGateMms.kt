package com.eldafen.app.engine.callgate

import android.content.Context
import android.telephony.SmsManager

/** MMS facts from the carrier. */
object CallGateMms {

    /**
     * The carrier's largest MMS in bytes (carrier config), or 0 when the phone does not say;
     * [CallGateVideoCompress.targetBytesForSend] then uses its default.
     */
    fun carrierMmsMaxBytes(context: Context): Long = runCatching {
        @Suppress("DEPRECATION")
        val cfg = SmsManager.getDefault().carrierConfigValues
        cfg.getInt(SmsManager.MMS_CONFIG_MAX_MESSAGE_SIZE, 0).toLong().coerceAtLeast(0L)
    }.getOrDefault(0L)
}
