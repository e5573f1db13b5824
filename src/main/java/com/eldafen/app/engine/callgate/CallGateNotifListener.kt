package com.eldafen.app.engine.callgate

import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import com.eldafen.app.data.CallGateStore

/**
 * Watches posted notifications and cancels ones from a blocked sender.
 *
 * Only acts when the user has opted in via `smsSilenceBlockedNotifs`, the block list is not empty,
 * and the notification comes from a messaging app.
 *
 * Matching is heuristic: notifications don't expose the SMS sender address, so we scan the
 * notification's title/text/people for a digit-sequence that matches any blocked entry's trailing digits.
 */
class CallGateNotifListener : NotificationListenerService() {

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Lets the companion's static helpers reach the connected listener; until this runs, their
        // passes do nothing.
        instance = this
        Log.i(TAG, "notification listener connected")
    }

    override fun onListenerDisconnected() {
        // Clears the static reference only if it still points here, so a newer connected instance
        // isn't dropped.
        if (instance === this) instance = null
        super.onListenerDisconnected()
    }

    override fun onNotificationPosted(sbn: StatusBarNotification?) {
        val sbn = sbn ?: return
        val store = CallGateStore.get(this)

        // Read per notification, so turning the setting off takes effect for the next post without
        // reconnecting.
        if (!store.state.value.smsSilenceBlockedNotifs) return
        val blocked = store.blockedNumbers()
        if (blocked.isEmpty()) return

        if (!isMessagingPackage(sbn.packageName)) return
        if (matchesBlockedSender(sbn, blocked)) {
            Log.i(TAG, "cancel SMS notif from blocked sender pkg=${sbn.packageName}")
            runCatching { cancelNotification(sbn.key) }
        }
    }

    /** True when [sbn] looks like it carries an SMS from a blocked number. */
    private fun matchesBlockedSender(sbn: StatusBarNotification, blocked: Set<String>): Boolean {
        val notif = sbn.notification ?: return false
        val extras = notif.extras ?: return false
        val fields = buildList {
            add(extras.getCharSequence(Notification.EXTRA_TITLE)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString())
            add(extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString())
            extras.getCharSequenceArray(Notification.EXTRA_PEOPLE)?.forEach { add(it?.toString()) }
            extras.getStringArray(Notification.EXTRA_PEOPLE)?.forEach { add(it) }
        }
            .filterNotNull()
        val blob = fields.joinToString(" ")
        if (blob.isBlank()) return false
        // Digits are collected per field, so the tail is searched within each field on its own.
        val fieldDigits = fields.map { f -> f.filter { it.isDigit() } }

        return blocked.any { stored ->
            val storedDigits = stored.filter { it.isDigit() }
            // Stored entries with fewer than 7 digits never match by tail, since a short run would
            // turn up inside almost any digit text.
            if (storedDigits.length < 7) return@any false
            // Only the last 10 digits are compared, so a country prefix doesn't matter: "+1 (555)
            // 123-4567" gives "15551234567", tail "5551234567", which matches a notification
            // showing "555-123-4567".
            val tail = storedDigits.takeLast(10)
            if (fieldDigits.any { it.contains(tail) }) return@any true
            // Fallback: numbersMatch handles loose forms (with + sign etc).
            fields.any { f -> CallGateStore.numbersMatch(stored, f.filter { it.isDigit() || it == '+' }) }
        }
    }

    /**
     * Run-now pass over every active notification, cancelling messaging-app notifications
     * that match [from] or any blocked number.
     */
    private fun cancelMatchingNow(from: String) {
        val store = CallGateStore.get(this)
        // [from] counts even when it isn't in the stored block list, so a just-blocked sender is
        // matched right away.
        val blocked = setOf(from) + store.blockedNumbers()
        // [activeNotifications] can throw when the listener isn't bound; that is treated as
        // nothing to cancel.
        val active = runCatching { activeNotifications }.getOrNull() ?: return
        for (sbn in active) {
            if (!isMessagingPackage(sbn.packageName)) continue
            if (matchesBlockedSender(sbn, blocked)) {
                runCatching { cancelNotification(sbn.key) }
            }
        }
    }

    /**
     * Pass over every active notification that clears, for the just-read conversation:
     *   • this app's own notifications, and
     *   • messaging-app notifications whose sender/title matches the conversation.
     */
    private fun cancelForReadConversation(address: String, displayName: String?) {
        val active = runCatching { activeNotifications }.getOrNull() ?: return
        var cancelled = 0
        for (sbn in active) {
            val pkg = sbn.packageName
            // This app's own notifications are included as well as messaging-app ones.
            val isOurs = pkg == packageName
            if (!isOurs && !isMessagingPackage(pkg)) continue
            val notif = sbn.notification ?: continue
            val extras = notif.extras ?: continue
            val title = extras.getCharSequence(Notification.EXTRA_TITLE)?.toString().orEmpty()
            val text  = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString().orEmpty()
            val big   = extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString().orEmpty()
            val hay   = "$title $text $big"
            if (CallGateInbox.notifMatchesSender(title, hay, address, displayName)) {
                runCatching {
                    cancelNotification(sbn.key)
                    // Counts only cancels that didn't throw, since the increment follows the
                    // cancel inside runCatching.
                    cancelled++
                    Log.i(TAG, "clear-on-read pkg=$pkg key=${sbn.key} title=$title")
                }
            }
        }
        if (cancelled > 0) {
            Log.i(TAG, "clear-on-read cancelled=$cancelled addr=$address name=$displayName")
        }
    }

    companion object {
        private const val TAG = "VoidCallGateNotif"
        @Volatile private var instance: CallGateNotifListener? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        /**
         * Common messaging app package names. Other packages still count as messaging apps
         * when their name looks like one (see [isMessagingPackage]).
         */
        private val messagingPkgs = setOf(
            "com.google.android.apps.messaging",       // Google Messages
            "com.android.mms",                          // AOSP SMS
            "com.samsung.android.messaging",            // Samsung
            "com.google.android.apps.dynamite",         // Chat / RCS
            "com.android.messaging",
        )

        /**
         * Name heuristic: "messaging" or ".mms" in any case, or a name ending in ".sms"
         * (case-sensitive).
         */
        fun isMessagingPackage(pkg: String?): Boolean {
            if (pkg.isNullOrBlank()) return false
            if (pkg in messagingPkgs) return true
            return pkg.contains("messaging", ignoreCase = true) ||
                    pkg.contains(".mms", ignoreCase = true) ||
                    pkg.endsWith(".sms")
        }

        /** Has the user granted this app notification-listener access? */
        fun isNotificationAccessEnabled(context: Context): Boolean {
            val flat = Settings.Secure.getString(
                context.contentResolver, "enabled_notification_listeners",
            ) ?: return false
            val cn = ComponentName(context, CallGateNotifListener::class.java)
            // The setting is a colon-separated list of flattened component names.
            return flat.split(':').any {
                val parsed = ComponentName.unflattenFromString(it)
                parsed?.packageName == context.packageName &&
                    (parsed?.className?.contains("CallGateNotif") == true ||
                     it.contains(context.packageName))
            } || flat.contains(cn.flattenToString()) || flat.contains(context.packageName)
        }

        /** Open the system "Notification access" settings page so the user can grant us. */
        fun openNotificationAccessSettings(context: Context) {
            runCatching {
                val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            }
        }

        /**
         * Cancels notifications from a blocked sender. Runs an immediate pass plus retries at
         * 250 / 600 / 1200 / 2500 / 4500ms, since the SMS notification may be posted later.
         * Each retry does nothing if the listener isn't connected.
         */
        fun silenceBlockedSender(context: Context, from: String) {
            val store = CallGateStore.get(context)
            // When the user hasn't opted in, no passes are scheduled at all.
            if (!store.state.value.smsSilenceBlockedNotifs) return
            // The 0ms entry is the immediate pass. Each call schedules its own six passes, so
            // repeated calls add passes rather than replacing them.
            val delays = longArrayOf(0L, 250L, 600L, 1200L, 2500L, 4500L)
            for (ms in delays) {
                // [instance] is read when each pass runs, not when it is scheduled, so a listener
                // that connects between retries is used by the later passes.
                mainHandler.postDelayed({
                    runCatching { instance?.cancelMatchingNow(from) }
                }, ms)
            }
        }

        /**
         * Clear notifications for a single read conversation (clear-on-read).
         * Runs an immediate pass + backoff passes at 200/500/1200/2500ms, since matching
         * notifications may be posted later.
         */
        fun clearForReadConversation(
            context: Context,
            address: String,
            displayName: String? = null,
        ) {
            // The contact lookup runs once on the calling thread; all passes reuse the result.
            val resolvedName = displayName ?: CallGateContacts.lookupDisplayName(context, address)
            val delays = longArrayOf(0L, 200L, 500L, 1200L, 2500L)
            for (ms in delays) {
                mainHandler.postDelayed({
                    runCatching { instance?.cancelForReadConversation(address, resolvedName) }
                        .onFailure { Log.w("VoidCallGateNotif", "clearForReadConversation delayed fail", it) }
                }, ms)
            }
        }
    }
}
