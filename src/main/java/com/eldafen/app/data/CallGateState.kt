/*
 * Immutable snapshot of call and SMS gate settings with its lists, where blocklist and viplist are
 * strings and log, stoppedNumbers and smsLog reuse CallGateLogEntry.
 */
package com.eldafen.app.data

/**
 * Only blocklist and log lack defaults and must be given; the default quiet hours start at 22 and
 * end at 7, crossing midnight.
 */
data class CallGateState(
    val enabled: Boolean,
    val blockUnknown: Boolean,
    val blockPrivate: Boolean,
    val allowContacts: Boolean,
    val silenceInsteadOfReject: Boolean,
    val privateTranscript: Boolean = true,
    val quietHoursEnabled: Boolean = false,
    val quietStartHour: Int = 22,            // hour of day; default 22:00
    val quietEndHour: Int = 7,               // hour of day; default 07:00
    val vipBreakSilent: Boolean = true,
    val smsWatchEnabled: Boolean = true,
    val smsAllowContacts: Boolean = true,
    val smsAllowShortCodes: Boolean = true,
    val smsAllowOtp: Boolean = true,
    val smsSilenceBlockedNotifs: Boolean = true,
    val blocklist: List<String>,
    val viplist: List<String> = emptyList(),
    val log: List<CallGateLogEntry>,
    val stoppedNumbers: List<CallGateLogEntry> = emptyList(),
    val smsLog: List<CallGateLogEntry> = emptyList()
)
