/*
 * Stores call and SMS screening settings, a blocklist, a VIP list, saved names for both lists, a
 * capped decision log and message display preferences in one private SharedPreferences file. Most
 * setters write with apply() and then call refresh(), which rebuilds a CallGateState from the
 * stored values and publishes it through state, so collectors see the change. The
 * display-preference setters and the pending-wipe calls skip refresh() because none of those
 * values is part of the state. Numbers are stored in normalized form, a leading plus followed by
 * digits only, and lookups go through numbersMatch, which also treats numbers with the same last
 * ten digits as equal. The companion builds one shared instance on demand.
 */
package com.eldafen.app.data

import android.content.Context
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

class CallGateStore(context: Context) {
    private val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * The first state is read in the constructor, and readState may write a pruned log back, so
     * building the store can already write to prefs.
     */
    private val _state = MutableStateFlow(readState())
    val state: StateFlow<CallGateState> = _state.asStateFlow()

    fun refresh() {
        _state.value = readState()
    }

    fun setEnabled(value: Boolean) {
        // The braces here are Kotlin's scope-function apply on the Editor, not Editor.apply(); the
        // trailing apply() saves everything at once. The three defaults are seeded only when
        // enabling and only for keys never stored, so re-enabling keeps earlier choices.
        prefs.edit().putBoolean(KEY_ENABLED, value).apply {
            if (value && !prefs.contains(KEY_BLOCK_UNKNOWN)) putBoolean(KEY_BLOCK_UNKNOWN, true)
            if (value && !prefs.contains(KEY_BLOCK_PRIVATE)) putBoolean(KEY_BLOCK_PRIVATE, false)
            if (value && !prefs.contains(KEY_PRIVATE_TRANSCRIPT)) putBoolean(KEY_PRIVATE_TRANSCRIPT, true)
        }.apply()
        refresh()
    }

    fun setBlockUnknown(value: Boolean) {
        prefs.edit().putBoolean(KEY_BLOCK_UNKNOWN, value).apply()
        refresh()
    }

    fun setBlockPrivate(value: Boolean) {
        prefs.edit().putBoolean(KEY_BLOCK_PRIVATE, value).apply()
        refresh()
    }

    fun setPrivateTranscript(value: Boolean) {
        prefs.edit().putBoolean(KEY_PRIVATE_TRANSCRIPT, value).apply()
        refresh()
    }

    /**
     * The default true matches the one readState uses, so this and state.privateTranscript agree
     * before anything is saved.
     */
    fun privateTranscriptEnabled(): Boolean = prefs.getBoolean(KEY_PRIVATE_TRANSCRIPT, true)

    fun setAllowContacts(value: Boolean) {
        prefs.edit().putBoolean(KEY_ALLOW_CONTACTS, value).apply()
        refresh()
    }

    fun setSilenceInsteadOfReject(value: Boolean) {
        prefs.edit().putBoolean(KEY_SILENCE, value).apply()
        refresh()
    }

    fun setQuietHoursEnabled(value: Boolean) {
        prefs.edit().putBoolean(KEY_QUIET_HOURS, value).apply()
        refresh()
    }

    fun setVipBreakSilent(value: Boolean) {
        prefs.edit().putBoolean(KEY_VIP_BREAK_SILENT, value).apply()
        refresh()
    }

    fun vipBreakSilentEnabled(): Boolean = prefs.getBoolean(KEY_VIP_BREAK_SILENT, true)

    fun setQuietStartHour(hour: Int) {
        // Out-of-range hours are clamped rather than rejected: 25 is stored as 23 and -1 as 0.
        prefs.edit().putInt(KEY_QUIET_START, hour.coerceIn(0, 23)).apply()
        refresh()
    }

    fun setQuietEndHour(hour: Int) {
        prefs.edit().putInt(KEY_QUIET_END, hour.coerceIn(0, 23)).apply()
        refresh()
    }

    /**
     * The set is copied because the set returned by getStringSet must not be modified in place; a
     * missing key gives an empty set.
     */
    fun vipNumbers(): Set<String> = prefs.getStringSet(KEY_VIPLIST, emptySet())?.toSet() ?: emptySet()

    fun isVip(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        // Matching is by numbersMatch, so a stored "+15551234567" matches a raw "(555) 123-4567"
        // through their shared last ten digits.
        return vipNumbers().any { numbersMatch(it, raw) }
    }

    fun addVipNumber(raw: String, savedName: String? = null): Boolean {
        // Input that normalizes to fewer than three characters is refused, and false tells the
        // caller nothing was saved.
        val normalized = normalizeNumber(raw) ?: return false
        val list = vipNumbers().toMutableSet()
        list.add(normalized)
        writeStringSet(KEY_VIPLIST, list)
        // A name is kept only if it is non-blank and not just a number, so a caller label such as
        // "555-123-4567" is not stored as a name.
        savedName?.trim()?.takeIf { it.isNotBlank() && !looksLikePhoneLabel(it) }?.let { putVipName(normalized, it) }
        // Adding a VIP also removes any matching blocklist entry. That call refreshes once, and
        // this method refreshes again after it.
        if (isBlocked(normalized)) removeBlockedNumber(normalized)
        refresh()
        return true
    }

    fun removeVipNumber(raw: String) {
        val normalized = normalizeNumber(raw)
        val list = vipNumbers().toMutableSet()
        normalized?.let {
            list.remove(it)
            removeVipName(it)
        }
        // This second pass also removes entries saved in another format that match by last ten
        // digits. It also removes entries exactly equal to raw, which covers strings that would
        // not normalize.
        list.removeAll { numbersMatch(it, raw) || it == raw }
        val json = loadVipNames()
        // The keys are copied to a list first so that removing entries does not change the
        // iterator while it is in use.
        json.keys().asSequence().toList().forEach { key ->
            if (numbersMatch(key, raw) || key == raw) json.remove(key)
        }
        saveVipNames(json)
        writeStringSet(KEY_VIPLIST, list)
        refresh()
    }

    /**
     * The lookup order is the exact normalized key, then its ten-digit suffix key, then the first
     * stored key that numbersMatch accepts. Blank or unknown input gives null.
     */
    fun vipDisplayName(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val json = loadVipNames()
        val normalized = normalizeNumber(raw)
        normalized?.let { n ->
            json.optString(n, "").takeIf { it.isNotBlank() }?.let { return it }
            val digits = n.filter { it.isDigit() }
            if (digits.length >= 10) {
                json.optString(digits.takeLast(10), "").takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (numbersMatch(key, raw)) {
                val value = json.optString(key, "")
                // The search stops at the first matching key, even when that key's value is blank.
                return if (value.isNotBlank()) value else null
            }
        }
        return null
    }

    private fun putVipName(normalized: String, displayName: String) {
        val json = loadVipNames()
        json.put(normalized, displayName)
        val digits = normalized.filter { it.isDigit() }
        // The extra ten-digit key lets a lookup for "5551234567" hit a name saved under
        // "+15551234567" directly.
        if (digits.length >= 10) json.put(digits.takeLast(10), displayName)
        saveVipNames(json)
    }

    private fun removeVipName(normalized: String) {
        val json = loadVipNames()
        json.remove(normalized)
        val digits = normalized.filter { it.isDigit() }
        if (digits.length >= 10) json.remove(digits.takeLast(10))
        saveVipNames(json)
    }

    private fun loadVipNames(): JSONObject {
        val raw = prefs.getString(KEY_VIP_NAMES, "{}") ?: "{}"
        // Unparseable JSON is read as an empty object, and the next save replaces the stored names
        // with whatever is added to it.
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun saveVipNames(json: JSONObject) {
        prefs.edit().putString(KEY_VIP_NAMES, json.toString()).apply()
    }

    fun isInQuietHoursNow(): Boolean {
        // When quiet hours are off, the answer is false whatever the window is.
        if (!prefs.getBoolean(KEY_QUIET_HOURS, false)) return false
        val start = prefs.getInt(KEY_QUIET_START, 22)
        val end = prefs.getInt(KEY_QUIET_END, 7)
        // The hour comes from the device's default time zone, in the range 0 to 23.
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return isHourInQuietWindow(hour, start, end)
    }

    /**
     * apply() returns Unit, so these one-line setters return Unit and refresh after the write.
     */
    fun setSmsWatchEnabled(value: Boolean) = prefs.edit().putBoolean(KEY_SMS_WATCH, value).apply().also { refresh() }

    fun setSmsAllowContacts(value: Boolean) = prefs.edit().putBoolean(KEY_SMS_ALLOW_CONTACTS, value).apply().also { refresh() }

    fun setSmsAllowShortCodes(value: Boolean) = prefs.edit().putBoolean(KEY_SMS_ALLOW_SHORT, value).apply().also { refresh() }

    fun setSmsAllowOtp(value: Boolean) = prefs.edit().putBoolean(KEY_SMS_ALLOW_OTP, value).apply().also { refresh() }

    fun setSmsSilenceBlockedNotifs(value: Boolean) = prefs.edit().putBoolean(KEY_SMS_SILENCE_NOTIFS, value).apply().also { refresh() }

    fun addBlockedNumber(raw: String, savedName: String? = null): Boolean {
        val normalized = normalizeNumber(raw) ?: return false
        val list = blockedNumbers().toMutableSet()
        // A duplicate makes add return false, so the set is not rewritten, but the name is still
        // saved.
        if (!list.add(normalized)) {
            // Already listed; the saved name below is still stored.
        } else {
            writeStringSet(KEY_BLOCKLIST, list)
        }
        savedName?.trim()?.takeIf { it.isNotBlank() && !looksLikePhoneLabel(it) }?.let {
            putBlockedName(normalized, it)
        }
        refresh()
        return true
    }

    fun removeBlockedNumber(raw: String) {
        val normalized = normalizeNumber(raw)
        val list = blockedNumbers().toMutableSet()
        normalized?.let {
            list.remove(it)
            removeBlockedName(it)
        }
        // As with the VIP list, this catches every stored form of the number, such as both
        // "+15551234567" and "5551234567".
        list.removeAll { numbersMatch(it, raw) || it == raw }
        val json = loadBlockedNames()
        json.keys().asSequence().toList().forEach { key ->
            if (numbersMatch(key, raw) || key == raw) json.remove(key)
        }
        saveBlockedNames(json)
        writeStringSet(KEY_BLOCKLIST, list)
        refresh()
    }

    fun isBlocked(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        return blockedNumbers().any { numbersMatch(it, raw) }
    }

    fun blockedNumbers(): Set<String> = prefs.getStringSet(KEY_BLOCKLIST, emptySet())?.toSet() ?: emptySet()

    /**
     * This uses the same three-step lookup as vipDisplayName, but reads the blocklist name map.
     */
    fun blockedDisplayName(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val json = loadBlockedNames()
        val normalized = normalizeNumber(raw)
        normalized?.let { n ->
            json.optString(n, "").takeIf { it.isNotBlank() }?.let { return it }
            val digits = n.filter { it.isDigit() }
            if (digits.length >= 10) {
                json.optString(digits.takeLast(10), "").takeIf { it.isNotBlank() }?.let { return it }
            }
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            if (numbersMatch(key, raw)) {
                val value = json.optString(key, "")
                return if (value.isNotBlank()) value else null
            }
        }
        return null
    }

    /**
     * The fallback order is the saved name, then a caller-supplied name that is not just a number,
     * then the raw number itself.
     */
    fun blockedTitle(raw: String, fallbackName: String? = null): String =
        blockedDisplayName(raw)
            ?: fallbackName?.takeIf { it.isNotBlank() && !looksLikePhoneLabel(it) }
            ?: raw

    private fun putBlockedName(normalized: String, displayName: String) {
        val json = loadBlockedNames()
        json.put(normalized, displayName)
        val digits = normalized.filter { it.isDigit() }
        if (digits.length >= 10) json.put(digits.takeLast(10), displayName)
        saveBlockedNames(json)
    }

    private fun removeBlockedName(normalized: String) {
        val json = loadBlockedNames()
        json.remove(normalized)
        val digits = normalized.filter { it.isDigit() }
        if (digits.length >= 10) json.remove(digits.takeLast(10))
        saveBlockedNames(json)
    }

    private fun loadBlockedNames(): JSONObject {
        val raw = prefs.getString(KEY_BLOCK_NAMES, "{}") ?: "{}"
        return runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
    }

    private fun saveBlockedNames(json: JSONObject) {
        prefs.edit().putString(KEY_BLOCK_NAMES, json.toString()).apply()
    }

    /**
     * Seven or more digits and fewer than two letters count as a phone label. "555-123-4567" is
     * one, but "Mom 5551234" (three letters) and "Ext 12" (two digits) are not.
     */
    private fun looksLikePhoneLabel(s: String): Boolean {
        val digits = s.filter { it.isDigit() }
        return digits.length >= 7 && s.filter { it.isLetter() }.length < 2
    }

    fun logDecision(entry: CallGateLogEntry) {
        val list = loadLog().toMutableList()
        // The log is kept newest first. readState relies on this order when it keeps the latest
        // stopped entry for each number.
        list.add(0, entry)
        // Entries past MAX_LOG (120) are dropped from the oldest end.
        while (list.size > MAX_LOG) list.removeAt(list.lastIndex)
        saveLog(list)
        refresh()
    }

    fun clearLog() {
        prefs.edit().putString(KEY_LOG, "[]").apply()
        refresh()
    }

    fun removeLogForNumber(raw: String) {
        // This removes every row whose number matches raw, including rows saved in a different
        // format.
        val list = loadLog().filterNot { numbersMatch(it.numberDisplay, raw) || it.numberDisplay == raw }
        saveLog(list)
        refresh()
    }

    /** Remove one log row. */
    fun removeLogEntry(entry: CallGateLogEntry) {
        // A row is identified by these four fields together, so any exact duplicates are removed
        // with it.
        val list = loadLog().filterNot {
            it.atMs == entry.atMs &&
                it.action == entry.action &&
                it.numberDisplay == entry.numberDisplay &&
                it.kind == entry.kind
        }
        saveLog(list)
        refresh()
    }

    fun clearSmsLogOnly() {
        // Every SMS row is dropped, and call rows keep their order.
        val list = loadLog().filter { it.kind != "sms" }
        saveLog(list)
        refresh()
    }

    /**
     * Passing null as the number removes the key, as SharedPreferences defines for putString. No
     * refresh is made because the pending wipe is not part of the state.
     */
    fun setPendingWipe(number: String?, alsoUnblock: Boolean) {
        prefs.edit()
            .putString(KEY_PENDING_WIPE, number)
            .putBoolean(KEY_PENDING_WIPE_UNBLOCK, alsoUnblock)
            .apply()
    }

    fun peekPendingWipe(): Pair<String, Boolean>? {
        val n = prefs.getString(KEY_PENDING_WIPE, null) ?: return null
        // A blank stored number counts the same as no pending wipe.
        if (n.isBlank()) return null
        return n to prefs.getBoolean(KEY_PENDING_WIPE_UNBLOCK, false)
    }

    fun clearPendingWipe() {
        prefs.edit().remove(KEY_PENDING_WIPE).remove(KEY_PENDING_WIPE_UNBLOCK).apply()
    }

    private fun saveLog(list: List<CallGateLogEntry>) {
        val arr = JSONArray()
        list.forEach { arr.put(it.toJson()) }
        prefs.edit().putString(KEY_LOG, arr.toString()).apply()
    }

    private fun readState(): CallGateState {
        val rawLog = loadLog()
        // SMS rows whose action is not a blocking action are filtered out, and the pruned list is
        // written back, so reading the state can change the stored log. Call rows are always kept.
        val log = rawLog.filter { entry ->
            if (entry.kind == "sms") isBlockedSmsAction(entry.action) else true
        }
        if (log.size != rawLog.size) saveLog(log)
        val blocklist = blockedNumbers().sorted()
        val viplist = vipNumbers().sorted()
        // The insertion-ordered map and putIfAbsent keep the newest blocked or silenced row for
        // each normalized number. The keys are exact normalized strings, so two formats of one
        // number give two rows.
        val stopped = linkedMapOf<String, CallGateLogEntry>()
        for (entry in log) {
            if (entry.action != "blocked" && entry.action != "silenced") continue
            val key = normalizeNumber(entry.numberDisplay) ?: continue
            stopped.putIfAbsent(key, entry)
        }
        // These defaults must stay equal to those used by the direct getters, such as 22 and 7 in
        // isInQuietHoursNow.
        return CallGateState(
            enabled = prefs.getBoolean(KEY_ENABLED, false),
            blockUnknown = prefs.getBoolean(KEY_BLOCK_UNKNOWN, true),
            blockPrivate = prefs.getBoolean(KEY_BLOCK_PRIVATE, false),
            allowContacts = prefs.getBoolean(KEY_ALLOW_CONTACTS, true),
            silenceInsteadOfReject = prefs.getBoolean(KEY_SILENCE, false),
            privateTranscript = prefs.getBoolean(KEY_PRIVATE_TRANSCRIPT, true),
            quietHoursEnabled = prefs.getBoolean(KEY_QUIET_HOURS, false),
            quietStartHour = prefs.getInt(KEY_QUIET_START, 22),
            quietEndHour = prefs.getInt(KEY_QUIET_END, 7),
            vipBreakSilent = prefs.getBoolean(KEY_VIP_BREAK_SILENT, true),
            smsWatchEnabled = prefs.getBoolean(KEY_SMS_WATCH, true),
            smsAllowContacts = prefs.getBoolean(KEY_SMS_ALLOW_CONTACTS, true),
            smsAllowShortCodes = prefs.getBoolean(KEY_SMS_ALLOW_SHORT, true),
            smsAllowOtp = prefs.getBoolean(KEY_SMS_ALLOW_OTP, true),
            smsSilenceBlockedNotifs = prefs.getBoolean(KEY_SMS_SILENCE_NOTIFS, true),
            blocklist = blocklist,
            viplist = viplist,
            log = log,
            stoppedNumbers = stopped.values.toList(),
            smsLog = log.filter {
                // SMS rows with a blocking action are kept here in the same newest-first order as
                // log.
                it.kind == "sms" && isBlockedSmsAction(it.action)
            },
        )
    }

    private fun loadLog(): List<CallGateLogEntry> {
        val raw = prefs.getString(KEY_LOG, "[]") ?: "[]"
        return runCatching {
            val arr = JSONArray(raw)
            buildList {
                for (idx in 0 until arr.length()) {
                    // Elements that are not JSON objects are skipped. Any exception, whether from
                    // parsing or from fromJson, turns the whole result into an empty list.
                    arr.optJSONObject(idx)?.let { add(CallGateLogEntry.fromJson(it)) }
                }
            }
        }.getOrDefault(emptyList())
    }

    private fun writeStringSet(key: String, values: Set<String>) {
        prefs.edit().putStringSet(key, values).apply()
    }

    fun messageTextScale(): Float {
        // The value is clamped on read as well as on write, so a stored value outside 0.85–2.75 is
        // still returned within range.
        val v = prefs.getFloat(KEY_MESSAGE_TEXT_SCALE, 1f)
        return v.coerceIn(MESSAGE_TEXT_SCALE_MIN, MESSAGE_TEXT_SCALE_MAX)
    }

    fun setMessageTextScale(scale: Float) {
        val clamped = scale.coerceIn(MESSAGE_TEXT_SCALE_MIN, MESSAGE_TEXT_SCALE_MAX)
        prefs.edit().putFloat(KEY_MESSAGE_TEXT_SCALE, clamped).apply()
    }

    fun messagesDarkTheme(): Boolean = prefs.getBoolean(KEY_MESSAGES_DARK, true)

    fun setMessagesDarkTheme(dark: Boolean) {
        prefs.edit().putBoolean(KEY_MESSAGES_DARK, dark).apply()
    }

    fun messagesVoidSchemePreview(): Boolean = prefs.getBoolean(KEY_MESSAGES_VOID_SCHEME_PREVIEW, false)

    fun setMessagesVoidSchemePreview(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_MESSAGES_VOID_SCHEME_PREVIEW, enabled).apply()
    }

    companion object {
        const val MESSAGE_TEXT_SCALE_MIN = 0.85f
        const val MESSAGE_TEXT_SCALE_MAX = 2.75f

        /**
         * Volatile together with the second null check inside synchronized ensures that only one
         * instance is built across threads.
         */
        @Volatile
        private var instance: CallGateStore? = null
        /**
         * The context is used only on the first call, and the application context is kept so that
         * no activity is held.
         */
        fun get(context: Context): CallGateStore = instance ?: synchronized(this) {
            instance ?: CallGateStore(context.applicationContext).also { instance = it }
        }
        private const val PREFS = "void_call_gate"
        private const val KEY_MESSAGE_TEXT_SCALE = "message_text_scale"
        private const val KEY_MESSAGES_DARK = "messages_dark_theme"
        private const val KEY_MESSAGES_VOID_SCHEME_PREVIEW = "messages_void_scheme_preview"
        private const val KEY_ENABLED = "enabled"
        private const val KEY_BLOCK_UNKNOWN = "block_unknown"
        private const val KEY_BLOCK_PRIVATE = "block_private"
        private const val KEY_ALLOW_CONTACTS = "allow_contacts"
        private const val KEY_SILENCE = "silence_not_reject"
        private const val KEY_PRIVATE_TRANSCRIPT = "private_transcript"
        private const val KEY_QUIET_HOURS = "quiet_hours"
        private const val KEY_QUIET_START = "quiet_start_hour"
        private const val KEY_QUIET_END = "quiet_end_hour"
        private const val KEY_VIP_BREAK_SILENT = "vip_break_silent"
        private const val KEY_SMS_WATCH = "sms_watch"
        private const val KEY_SMS_ALLOW_CONTACTS = "sms_allow_contacts"
        private const val KEY_SMS_ALLOW_SHORT = "sms_allow_short"
        private const val KEY_SMS_ALLOW_OTP = "sms_allow_otp"
        private const val KEY_SMS_SILENCE_NOTIFS = "sms_silence_notifs"
        private const val KEY_BLOCKLIST = "blocklist"
        private const val KEY_LOG = "log_json"
        private const val KEY_VIPLIST = "viplist"
        private const val KEY_BLOCK_NAMES = "blocklist_names_json"
        private const val KEY_VIP_NAMES = "viplist_names_json"
        private const val KEY_PENDING_WIPE = "pending_wipe_num"
        private const val KEY_PENDING_WIPE_UNBLOCK = "pending_wipe_unblock"
        private const val MAX_LOG = 120

        /**
         * For example, " +1 (555) 123-4567 " becomes "+15551234567". A plus is kept only when it
         * is the first non-space character, and letters are dropped.
         */
        fun normalizeNumber(raw: String?): String? {
            if (raw.isNullOrBlank()) return null
            val trimmed = raw.trim()
            val plus = trimmed.startsWith("+")
            val digits = trimmed.filter { it.isDigit() }
            val normalized = if (plus) "+$digits" else digits
            // "12" and "+1" are rejected as too short, while "+12" is accepted.
            if (normalized.length < 3) return null
            return normalized
        }

        // Equal after normalizing, or same last 10 digits when both have at least 10.
        fun numbersMatch(a: String?, b: String?): Boolean {
            val na = normalizeNumber(a) ?: return false
            val nb = normalizeNumber(b) ?: return false
            if (na == nb) return true
            val da = na.filter { it.isDigit() }
            val db = nb.filter { it.isDigit() }
            // With fewer than ten digits, numbers must be exactly equal, so "+1234567" and
            // "1234567" do not match.
            if (da.length >= 10 && db.length >= 10) return da.takeLast(10) == db.takeLast(10)
            return false
        }

        /**
         * These four actions count as blocking for SMS rows; readState keeps SMS rows only when
         * their action is one of them.
         */
        fun isBlockedSmsAction(action: String): Boolean =
            action == "sms_blocklist" ||
                action == "sms_dropped" ||
                action == "blocked" ||
                action == "silenced"

        /**
         * All inputs are clamped to 0–23 before they are compared.
         */
        fun isHourInQuietWindow(hour: Int, start: Int, end: Int): Boolean {
            val h = hour.coerceIn(0, 23)
            val s = start.coerceIn(0, 23)
            val e = end.coerceIn(0, 23)
            // A window whose start equals its end is treated as empty, not as the whole day.
            if (s == e) return false
            // A start after the end wraps past midnight. With 22 to 7, hours 23 and 3 are quiet
            // and 7 and 12 are not. With 9 to 17, hour 9 is quiet and 17 is not.
            return if (s < e) (h in s until e) else (h >= s || h < e)
        }
    }
}
