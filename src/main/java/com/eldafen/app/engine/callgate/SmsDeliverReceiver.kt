/*
 * Handles SMS_DELIVER while the app is the default SMS app. It joins the message parts, then on a
 * background thread either drops a blocked sender (logging the decision and silencing its
 * notifications) or inserts the text into the system inbox and posts a notification. onReceive
 * calls goAsync and passes the pending result to a single-thread executor. A main-thread watchdog
 * and the worker share an AtomicBoolean, so the broadcast is finished exactly once: when the work
 * ends or after MAX_ASYNC_MS, whichever comes first.
 */
package com.eldafen.app.engine.callgate

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.provider.Telephony
import android.util.Log
import androidx.core.app.NotificationCompat
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Default SMS app receiver: write allowed messages to the Phone provider (Messages sees them),
 * drop blocked senders without inserting, and notify the user. Runs work off the main thread.
 */
class SmsDeliverReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action != Telephony.Sms.Intents.SMS_DELIVER_ACTION) return
        val messages =
            try {
                Telephony.Sms.Intents.getMessagesFromIntent(intent)
            } catch (t: Throwable) {
                Log.w(TAG, "getMessagesFromIntent", t)
                return
            }
        if (messages.isEmpty()) return
        // All parts are treated as coming from the first part's address. A missing address becomes
        // empty text, which later skips the block-list check.
        val from = messages.firstOrNull()?.displayOriginatingAddress?.trim().orEmpty()
        // Parts are concatenated in array order with no separator, and a null body contributes
        // nothing.
        val body = messages.joinToString("") { it.messageBody ?: "" }
        // The worker runs after onReceive has returned, so it is given the application context
        // rather than the receiver's context.
        val appCtx = context.applicationContext
        // goAsync keeps the broadcast open after onReceive returns, and PendingResult.finish must
        // then be called exactly once.
        val pending = goAsync()
        val finished = AtomicBoolean(false)
        val watchdog =
            Runnable {
                // Finishes the pending broadcast at most once.
                if (finished.compareAndSet(false, true)) {
                    try {
                        pending.finish()
                    } catch (_: Throwable) {
                    }
                }
            }
        // If the worker is still busy after 8 s (for example, a stalled provider insert), the
        // watchdog ends the broadcast. The worker keeps running, but its own finish is skipped
        // because the flag is already set.
        MAIN_HANDLER.postDelayed(watchdog, MAX_ASYNC_MS)
        // The executor has one thread, so deliveries are processed one at a time in submission
        // order.
        IO.execute {
            try {
                handleDeliver(appCtx, from, body)
            } catch (t: Throwable) {
                Log.e(TAG, "handleDeliver", t)
            } finally {
                // Removing the watchdog once the work is done stops it from firing later.
                MAIN_HANDLER.removeCallbacks(watchdog)
                if (finished.compareAndSet(false, true)) {
                    try {
                        pending.finish()
                    } catch (_: Throwable) {
                    }
                }
            }
        }
    }

    private fun handleDeliver(
        context: Context,
        from: String,
        body: String,
    ) {
        val store = CallGateStore.get(context)
        // A blank sender is never checked against the block list, so messages without an address
        // are always inserted.
        if (from.isNotBlank() && store.isBlocked(from)) {
            store.logDecision(
                CallGateLogEntry(
                    atMs = System.currentTimeMillis(),
                    numberDisplay = from,
                    action = "sms_dropped",
                    reason = "Default-SMS filter · block list · not written to inbox",
                    kind = "sms",
                    preview = body.take(80),
                ),
            )
            CallGateNotifListener.silenceBlockedSender(context, from)
            Log.i(TAG, "dropped blocked SMS from $from")
            return
        }
        // The row is marked unread and unseen with the inbox type, so the provider stores it as a
        // new incoming message. DATE is the insertion time, not the network timestamp.
        val v =
            ContentValues().apply {
                put(Telephony.Sms.ADDRESS, from)
                put(Telephony.Sms.BODY, body)
                put(Telephony.Sms.DATE, System.currentTimeMillis())
                put(Telephony.Sms.READ, 0)
                put(Telephony.Sms.SEEN, 0)
                put(Telephony.Sms.TYPE, Telephony.Sms.MESSAGE_TYPE_INBOX)
            }
        val inserted =
            try {
                context.contentResolver.insert(Telephony.Sms.Inbox.CONTENT_URI, v) != null
            } catch (t: Throwable) {
                Log.w(TAG, "insert inbox failed (Phone provider busy?)", t)
                false
            }
        // A failed insert does not stop the notification, so the user still learns about the
        // message.
        if (!inserted) {
            Log.w(TAG, "SMS not written to inbox from=$from — still notifying user")
        }
        // A blank sender is shown as "Unknown", and the preview is capped at 80 characters.
        notifyNewSms(context, from.ifBlank { "Unknown" }, body.take(80))
    }

    private fun notifyNewSms(
        context: Context,
        from: String,
        preview: String,
    ) {
        try {
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            val channelId = "call_gate_sms"
            // Creating a channel whose id already exists does not reset it, so this call can run
            // on every message.
            nm.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "Messages",
                    NotificationManager.IMPORTANCE_DEFAULT,
                ),
            )
            // Both the id and the tag are computed from the sender. Repeated messages from the
            // same sender therefore replace one notification, and setOnlyAlertOnce keeps those
            // updates quiet.
            val notifyId = CallGateInbox.smsNotifyId(from)
            val tag = CallGateInbox.smsNotifyTag(from)
            val title =
                CallGateContacts.lookupDisplayName(context, from)
                    ?.takeIf { it.isNotBlank() }
                    ?: from
            val open = CallGateInbox.openInboxIntent(context)
            // Using notifyId as the request code keeps the PendingIntents of different senders
            // distinct. FLAG_UPDATE_CURRENT refreshes the intent for the same sender.
            val pi =
                PendingIntent.getActivity(
                    context,
                    notifyId,
                    open,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
            val n: Notification =
                NotificationCompat.Builder(context, channelId)
                    .setSmallIcon(android.R.drawable.ic_dialog_email)
                    .setContentTitle(title)
                    .setContentText(preview.ifBlank { "New message" })
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setOnlyAlertOnce(true)
                    .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                    .setGroup("void_walker_sms")
                    .build()
            nm.notify(tag, notifyId, n)
        } catch (t: Throwable) {
            Log.w(TAG, "notify failed", t)
        }
    }

    companion object {
        private const val TAG = "VoidSmsDeliver"
        private const val MAX_ASYNC_MS = 8_000L
        /**
         * A daemon thread does not keep the process alive on its own, and all deliveries share
         * this single thread.
         */
        private val IO =
            Executors.newSingleThreadExecutor { r ->
                Thread(r, "vw-sms-deliver").apply { isDaemon = true }
            }
        private val MAIN_HANDLER = Handler(Looper.getMainLooper())
    }
}
