/*
 * Runs the call and message gate under Robolectric: call screening and policy precedence, tracing
 * private callers from the call log, SMS receive and send, notification silencing, the VIP ring
 * boost, contacts, the inbox, evidence export, video sizing, the text command API and activity
 * routing. Each test starts from setUp, which resets the gate's statics, takes the shared
 * CallGateStore and installs RowsProvider fakes for the sms, contacts and call_log authorities,
 * with two contacts seeded. details() builds Telecom Call.Details objects by reflection, and
 * waitFor() polls the main looper for work that finishes asynchronously. Results are checked
 * through Robolectric shadows, the store's state and the fake providers' rows.
 */
package com.eldafen.app.callgate

import android.app.Application
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.provider.CallLog
import android.provider.Telephony
import android.telecom.Call
import android.telecom.TelecomManager
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateApi
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.engine.callgate.CallGateEvidenceExport
import com.eldafen.app.engine.callgate.CallGateInbox
import com.eldafen.app.engine.callgate.CallGateNotifListener
import com.eldafen.app.engine.callgate.CallGatePolicy
import com.eldafen.app.engine.callgate.CallGatePrivateIdentifyService
import com.eldafen.app.engine.callgate.CallGateReactions
import com.eldafen.app.engine.callgate.CallGateVideoCompress
import com.eldafen.app.engine.callgate.CallGateVipRingBoost
import com.eldafen.app.engine.callgate.MmsSentReceiver
import com.eldafen.app.engine.callgate.SmsDeliverReceiver
import com.eldafen.app.engine.callgate.SmsGateReceiver
import com.eldafen.app.engine.callgate.VoidCallScreeningService
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.callgate.ComposeSmsActivity
import com.eldafen.app.ui.callgate.MessagesActivity
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class CallGateEngineTest {

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var store: CallGateStore
    private lateinit var sms: RowsProvider
    private lateinit var contacts: RowsProvider
    private lateinit var calls: RowsProvider

    @Before
    fun setUp() {
        // Called before CallGateStore.get, so each test takes the store after the reset.
        resetCallGateStatics()
        store = CallGateStore.get(app)
        sms = RowsProvider.install("sms")
        contacts = RowsProvider.install("com.android.contacts")
        calls = RowsProvider.install("call_log")
        // The two contacts are stored in different formats, one with +1 and spaces and one as bare
        // digits, so lookups show that numbers are normalised before matching.
        contacts.add("display_name" to "Ann Smith", "data1" to "+1 555 010 2000")
        contacts.add("display_name" to "Bob Stone", "data1" to "5550103000")
    }

    /** A Telecom call from [handle] (null: no number) with the given presentation. */
    private fun details(handle: String?, presentation: Int = TelecomManager.PRESENTATION_ALLOWED): Call.Details {
        // Uses the constructor with the most parameters and sets the first Uri parameter to the
        // handle and the one after it to the presentation. Every other int is 0, every long is 0L
        // and everything else is null. This relies on presentation directly following the handle
        // in that constructor.
        val ctor = Call.Details::class.java.constructors.maxBy { it.parameterCount }
        val uriAt = ctor.parameterTypes.indexOf(Uri::class.java)
        val args = ctor.parameterTypes.mapIndexed { i, t ->
            when {
                // A null handle gives a null Uri, which is how a hidden caller is modelled.
                i == uriAt -> handle?.let { Uri.fromParts("tel", it, null) }
                i == uriAt + 1 -> presentation
                t == Int::class.javaPrimitiveType -> 0
                t == Long::class.javaPrimitiveType -> 0L
                else -> null
            }
        }
        return ctor.newInstance(*args.toTypedArray()) as Call.Details
    }

    @Test
    fun screeningRejectsBlockedNumberAndLogsIt() {
        store.setEnabled(true)
        // The number is blocked as "+1 555 777 8888" and the call comes from "5557778888", so the
        // match only works after both are normalised.
        store.addBlockedNumber("+1 555 777 8888")
        val svc = Robolectric.setupService(VoidCallScreeningService::class.java)
        svc.onScreenCall(details("5557778888"))
        val r = shadowOf(svc).lastRespondToCallInput.get().callResponse
        // A blocked call is refused and rejected, not just silenced.
        assertTrue(r.disallowCall && r.rejectCall && !r.silenceCall)
        val e = store.state.value.log.first()
        assertEquals("blocked", e.action)
        assertEquals("On your block list", e.reason)
        assertEquals(1, store.state.value.stoppedNumbers.size)
    }

    @Test
    fun policyRulesFollowTheirPrecedence() {
        store.setEnabled(true)
        store.setBlockUnknown(true)
        // Together with blockUnknown, this turns the reject for an unknown caller into a silence.
        store.setSilenceInsteadOfReject(true)
        store.addVipNumber("5550103000", "Bob")
        val svc = Robolectric.setupService(VoidCallScreeningService::class.java)
        // Unknown number: silenced (not rejected) because silence-instead-of-reject is on.
        svc.onScreenCall(details("5559990000"))
        var r = shadowOf(svc).lastRespondToCallInput.get().callResponse
        assertTrue(r.silenceCall && !r.disallowCall)
        // A contact rings; a VIP rings even in quiet hours, which silence everyone else.
        assertEquals("In contacts", CallGatePolicy.decide(app, details("+15550102000")).reason)
        // Sets a one-hour quiet window starting at the current hour. The % 24 keeps the end valid
        // at 23:00 (end 0), where the window wraps past midnight.
        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        store.setQuietHoursEnabled(true)
        store.setQuietStartHour(hour)
        store.setQuietEndHour((hour + 1) % 24)
        // Inside quiet hours a contact still gets through, an unknown number is silenced with a
        // "Quiet hours" reason, and the VIP entry wins with its own reason.
        assertEquals("In contacts", CallGatePolicy.decide(app, details("5550102000")).reason)
        assertTrue(CallGatePolicy.decide(app, details("5559990000")).reason.startsWith("Quiet hours"))
        assertEquals("VIP allow-list", CallGatePolicy.decide(app, details("5550103000")).reason)
        // A short code is not a hidden caller.
        assertEquals("12345", CallGatePolicy.decide(app, details("12345")).numberDisplay)
        // Gate off: nothing is blocked and nothing logged.
        store.setEnabled(false)
        // The log size is recorded first so the check shows that a disabled gate writes no log
        // entry.
        val before = store.state.value.log.size
        svc.onScreenCall(details("5559990000"))
        r = shadowOf(svc).lastRespondToCallInput.get().callResponse
        assertFalse(r.disallowCall || r.silenceCall)
        assertEquals(before, store.state.value.log.size)
    }

    @Test
    fun allowedPrivateCallIsTracedFromTheSystemCallLog() {
        store.setEnabled(true)
        val svc = Robolectric.setupService(VoidCallScreeningService::class.java)
        // No number plus RESTRICTED presentation is the private-caller case that starts the
        // identify service.
        svc.onScreenCall(details(null, TelecomManager.PRESENTATION_RESTRICTED))
        val allowed = store.state.value.log.first()
        assertEquals("allowed", allowed.action)
        assertTrue(allowed.preview.contains("presentation=RESTRICTED(private)"))
        // Reading nextStartedService takes the intent off the queue, so the null check at the end
        // sees only starts made after this point.
        val started = shadowOf(app).nextStartedService
        assertEquals(CallGatePrivateIdentifyService::class.java.name, started.component?.className)
        // The call-log row is added after screening, as the system would record it once the call
        // ends: incoming, restricted, 42 seconds.
        calls.add(
            CallLog.Calls.DATE to System.currentTimeMillis(), CallLog.Calls.DURATION to 42L,
            CallLog.Calls.TYPE to CallLog.Calls.INCOMING_TYPE,
            CallLog.Calls.NUMBER_PRESENTATION to CallLog.Calls.PRESENTATION_RESTRICTED,
        )
        // Starts the identify service with the very intent the screening queued (flags 0, startId
        // 1).
        Robolectric.buildService(CallGatePrivateIdentifyService::class.java, started).create().startCommand(0, 1)
        // Advances the main looper by POLL_MS, so anything the service posted with that delay runs
        // before the log is checked.
        ShadowLooper.idleMainLooper(CallGatePrivateIdentifyService.POLL_MS, TimeUnit.MILLISECONDS)
        val trace = store.state.value.log.first()
        assertEquals("private_trace", trace.action)
        assertEquals("System call log · answered · 42s", trace.reason)
        // With private evidence switched off, nothing is started.
        store.setPrivateTranscript(false)
        // With private evidence off, arming starts nothing.
        CallGatePrivateIdentifyService.armIfNeeded(app, "x")
        assertNull(shadowOf(app).nextStartedService)
    }

    /**
     * Wraps one PDU in the "pdus" and "format" extras that SMS broadcast intents carry.
     */
    private fun smsIntent(action: String, from: String, body: String) = Intent(action).apply {
        putExtra("pdus", arrayOf<Any>(deliverPdu(from, body)))
        putExtra("format", "3gpp")
    }

    /**
     * Up to 100 rounds of idling the main looper and sleeping 20 ms, so about two seconds. A
     * timeout returns quietly, and the following assertion reports the failure.
     */
    private fun waitFor(cond: () -> Boolean) {
        repeat(100) {
            ShadowLooper.idleMainLooper()
            if (cond()) return
            Thread.sleep(20)
        }
    }

    @Test
    fun defaultSmsDeliveryStoresAndNotifiesButDropsBlockedSenders() {
        // The sender is given as bare digits; the notification title is checked against the first
        // seeded contact's name, which shows that the lookup resolved it.
        SmsDeliverReceiver().onReceive(app, smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "5550102000", "Hi there"))
        waitFor { sms.rows.isNotEmpty() }
        assertEquals("Hi there", sms.rows.single()[Telephony.Sms.BODY])
        waitFor { shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.isNotEmpty() }
        val n = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).allNotifications.single()
        assertEquals("Ann Smith", n.extras.getString(Notification.EXTRA_TITLE))

        // After the blocked sender's message, the provider still holds one row: the blocked text
        // was logged as sms_dropped and never stored.
        store.addBlockedNumber("5557778888")
        SmsDeliverReceiver().onReceive(app, smsIntent(Telephony.Sms.Intents.SMS_DELIVER_ACTION, "5557778888", "spam"))
        waitFor { store.state.value.log.isNotEmpty() }
        assertEquals("sms_dropped", store.state.value.log.first().action)
        assertEquals(1, sms.rows.size)
    }

    @Test
    fun smsWatchLogsOnlyBlockedSenders() {
        store.addBlockedNumber("5557778888")
        // Only the blocked sender is logged, with the message body as the preview; the second,
        // unknown sender leaves no entry.
        SmsGateReceiver().onReceive(app, smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "5557778888", "spam"))
        SmsGateReceiver().onReceive(app, smsIntent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION, "5559990000", "hello"))
        val log = store.state.value.log
        assertEquals(listOf("sms_blocklist"), log.map { it.action })
        assertEquals("spam", log.single().preview)
        assertTrue(SmsGateReceiver.looksLikeVerification("Your code is 123456"))
        // A leading plus sign stops a five-digit number from counting as a short code.
        assertTrue(SmsGateReceiver.isShortCode("72975") && !SmsGateReceiver.isShortCode("+72975"))
    }

    @Test
    fun mmsSentResultIsAppendedToTheSendLog() {
        val r = MmsSentReceiver()
        val i = Intent(MmsSentReceiver.ACTION).putExtra(MmsSentReceiver.EXTRA_URI, "content://mms/1")
        r.onReceive(app, i)
        // Reads the send log from external files if available, otherwise from internal files. This
        // path must match the one the receiver writes to.
        val f = File(app.getExternalFilesDir("mms_logs") ?: File(app.filesDir, "mms_logs"), "last-send.txt")
        assertTrue(f.readText().contains("RESULT CODE_0(0) uri=content://mms/1"))
    }

    @Test
    fun inboxSendsThroughSmsManager() {
        // Checks the return value and the message the shadow SmsManager recorded as last sent.
        assertTrue(CallGateInbox.send(app, "5550102000", "on my way"))
        @Suppress("DEPRECATION")
        val p = shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams
        assertEquals("5550102000", p.destinationAddress)
        assertEquals("on my way", p.text)
    }

    @Test
    fun blockedSendersNotificationsAreSilenced() {
        store.setSmsSilenceBlockedNotifs(true)
        store.addBlockedNumber("+1 555 777 8888")
        val listener = Robolectric.setupService(CallGateNotifListener::class.java)
        listener.onListenerConnected()
        // Three notifications: id 7 shows the blocked number formatted, id 8 is unrelated, and id
        // 9 splits matching digits across title and text.
        val notif = Notification.Builder(app, "x").setContentTitle("(555) 777-8888").setContentText("spam").build()
        shadowOf(listener).addActiveNotification("com.google.android.apps.messaging", 7, notif)
        val other = Notification.Builder(app, "x").setContentTitle("Ann").build()
        shadowOf(listener).addActiveNotification("com.google.android.apps.messaging", 8, other)
        // Digits of separate fields are not run together into the blocked number.
        val split = Notification.Builder(app, "x").setContentTitle("Room 555").setContentText("Ticket 7778888").build()
        shadowOf(listener).addActiveNotification("com.google.android.apps.messaging", 9, split)
        CallGateNotifListener.silenceBlockedSender(app, "5557778888")
        // Idles five seconds so any delayed cancellation runs. Only id 7 should be gone.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS)
        assertEquals(listOf(8, 9), listener.activeNotifications.map { it.id })
        listener.onListenerDisconnected()
    }

    @Test
    fun vipCallRingsThroughSilentModeOnce() {
        val am = app.getSystemService(AudioManager::class.java)
        // Silent mode is raised to normal while the VIP call is armed and restored after
        // RESTORE_MS. With vipBreakSilent off, arming leaves the ringer alone.
        am.ringerMode = AudioManager.RINGER_MODE_SILENT
        CallGateVipRingBoost.armIfNeeded(app, "Bob")
        assertEquals(AudioManager.RINGER_MODE_NORMAL, am.ringerMode)
        ShadowLooper.idleMainLooper(CallGateVipRingBoost.RESTORE_MS, TimeUnit.MILLISECONDS)
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
        store.setVipBreakSilent(false)
        CallGateVipRingBoost.armIfNeeded(app, "Bob")
        assertEquals(AudioManager.RINGER_MODE_SILENT, am.ringerMode)
    }

    @Test
    fun contactsLookupAndSearch() {
        assertEquals("Ann Smith", CallGateContacts.lookupDisplayName(app, "5550102000"))
        assertFalse(CallGateContacts.isInContacts(app, "5559990000"))
        // The search ignores case ("bob" finds the second contact). An empty query lists both
        // contacts in name order, and the limit caps the count.
        assertEquals(listOf("Bob Stone"), CallGateContacts.search(app, "bob", 12).map { it.name })
        assertEquals(listOf("Ann Smith", "Bob Stone"), CallGateContacts.search(app, "", 12).map { it.name })
        assertEquals(1, CallGateContacts.search(app, "", 1).size)
    }

    @Test
    fun inboxThreadsMessagesMarkReadAndReactions() {
        // Thread 1 holds an unread incoming message (type 1) and a later sent message (type 2).
        // Thread 2 holds the newest message, at date 3000.
        sms.add("thread_id" to 1L, "address" to "5550102000", "body" to "one", "date" to 1000L, "type" to 1, "read" to 0)
        sms.add("thread_id" to 1L, "address" to "5550102000", "body" to "two", "date" to 2000L, "type" to 2, "read" to 1)
        sms.add("thread_id" to 2L, "address" to "5559990000", "body" to "hey", "date" to 3000L, "type" to 1, "read" to 0)
        val threads = CallGateInbox.threads(app)
        // Threads are newest first, so thread 2 (3000) comes before thread 1 (2000).
        assertEquals(listOf(2L, 1L), threads.map { it.threadId })
        val ann = threads[1]
        assertEquals("Ann Smith", ann.name)
        // The snippet comes from the latest message in the thread, while only the incoming row
        // counts as unread.
        assertEquals("two", ann.snippet)
        assertEquals(1, ann.unread)
        // Messages within a thread come oldest first.
        assertEquals(listOf("one", "two"), CallGateInbox.messages(app, 1L, ann.address).map { it.body })
        // Marking thread 1 read clears its count and leaves thread 2 unread.
        CallGateInbox.markThreadRead(app, ann.address, 1L)
        assertEquals(0, CallGateInbox.threads(app)[1].unread)
        assertEquals(1, CallGateInbox.threads(app)[0].unread)
        val m = CallGateInbox.messages(app, 1L, ann.address).first()
        // The reaction is set with a formatted number and read with the compact form, so both must
        // map to the same key. Passing null removes it.
        CallGateReactions.set(app, m.id, "+1 555 010 2000", CallGateReactions.QUICK)
        assertEquals(CallGateReactions.QUICK, CallGateReactions.get(app, m.id, "+15550102000"))
        CallGateReactions.set(app, m.id, "+15550102000", null)
        assertNull(CallGateReactions.get(app, m.id, "+15550102000"))
        // A match works by contact name in the title or by the number's digits inside formatted
        // text; a different name with unrelated text is rejected.
        assertTrue(CallGateInbox.notifMatchesSender("Ann Smith", "", "5550102000", "Ann Smith"))
        assertTrue(CallGateInbox.notifMatchesSender("x", "from +1 555-010-2000", "5550102000", null))
        assertFalse(CallGateInbox.notifMatchesSender("Bob", "hi", "5550102000", "Ann Smith"))
    }

    @Test
    fun evidenceExportListsPrivateCallsAndShares() {
        store.setEnabled(true)
        // Screens a private call first so the export has a logged private decision to count next
        // to the call-log row.
        Robolectric.setupService(VoidCallScreeningService::class.java).onScreenCall(details(null, TelecomManager.PRESENTATION_RESTRICTED))
        // A missed, restricted call with an empty number and 12 seconds of duration, the row the
        // export should show as hidden.
        calls.add(
            CallLog.Calls.DATE to 5000L, CallLog.Calls.DURATION to 12L, CallLog.Calls.TYPE to CallLog.Calls.MISSED_TYPE,
            CallLog.Calls.NUMBER to "", CallLog.Calls.NUMBER_PRESENTATION to CallLog.Calls.PRESENTATION_RESTRICTED,
        )
        val r = CallGateEvidenceExport.exportAndShare(app)
        assertTrue(r.text.contains("Display         : Private / hidden number"))
        assertTrue(r.text.contains("Duration sec    : 12"))
        assertTrue(r.text.contains("for 1 private-related"))
        assertTrue(r.shareUri != null)
        // The share intent wraps the send intent in EXTRA_INTENT, and that inner intent carries
        // the same URI the export returned.
        val send = CallGateEvidenceExport.shareIntent(app, r).getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(r.shareUri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    }

    @Test
    fun videoAlreadyUnderTheMmsTargetIsSentAsIs() {
        // A 2048-byte file is already under the MMS target, so the same file comes back unchanged
        // with a 12-character hash.
        val f = File(app.filesDir, "clip.mp4").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val r = CallGateVideoCompress.compressForMms(app, f)!!
        assertTrue(r.alreadySmall)
        assertEquals(f, r.file)
        assertEquals(12, r.sha256Short.length)
        // A missing file gives no sendable parts rather than throwing.
        assertTrue(CallGateVideoCompress.prepareSendableParts(app, File(app.filesDir, "none.mp4")).isEmpty())
        assertEquals(CallGateVideoCompress.DEFAULT_MMS_TARGET_BYTES, CallGateVideoCompress.targetBytesForSend(app))
    }

    @Test
    fun vwCallgateCommands() {
        assertTrue(CallGateApi.help().contains("CALL_GATE_API_V1"))
        assertEquals("Call Gate ARMED", CallGateApi.arm(app, true))
        // The dashed input is stored as digits only; a non-numeric argument gets the "not a
        // number" reply.
        assertEquals("blocked 5557778888", CallGateApi.block(app, "555-777-8888"))
        assertEquals("5557778888", CallGateApi.listBlock(app))
        assertTrue(CallGateApi.statusText(app).contains("gate=on"))
        assertEquals("not a number: x", CallGateApi.block(app, "x"))
        sms.add("thread_id" to 3L, "address" to "5557778888", "body" to "spam", "date" to 1000L, "type" to 1, "read" to 0)
        assertTrue(CallGateApi.listInbox(app, 40).contains("5557778888"))
        assertTrue(CallGateApi.listTexts(app, 20).contains("< 5557778888: spam"))
        // A wipe with true deletes the sender's texts and also removes the number from the block
        // list and the log, which the next two checks confirm.
        assertEquals("wiped 1 text(s) with 5557778888 · dropped from list and log", CallGateApi.wipe(app, "5557778888", true))
        assertEquals("block list empty", CallGateApi.listBlock(app))
        assertEquals("no pending wipe", CallGateApi.completePendingWipe(app))
        // One entry uses the "sms" channel and one uses the default, so the sms filter and
        // clearLog(true) are shown to touch only sms entries.
        store.logDecision(com.eldafen.app.data.CallGateLogEntry(1L, "5551112222", "sms_blocklist", "r", "sms"))
        store.logDecision(com.eldafen.app.data.CallGateLogEntry(2L, "5551113333", "blocked", "r"))
        assertTrue(CallGateApi.listLog(app, 30, "sms").contains("5551112222"))
        assertFalse(CallGateApi.listLog(app, 30, "sms").contains("5551113333"))
        CallGateApi.clearLog(app, true)
        assertEquals(listOf("5551113333"), store.state.value.log.map { it.numberDisplay })
    }

    @Test
    fun messagesEntriesOpenCallGateInMainActivity() {
        // An smsto compose intent is forwarded to MainActivity with the open-inbox flag, and the
        // compose activity finishes.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:5550102000"))
        val compose = Robolectric.buildActivity(ComposeSmsActivity::class.java, intent).setup().get()
        var next = shadowOf(compose).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_OPEN_SMS_INBOX, false))
        assertTrue(compose.isFinishing)
        // The messages launcher forwards to MainActivity with the open-call-gate flag instead.
        val launcher = Robolectric.buildActivity(MessagesActivity::class.java).setup().get()
        next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra(MainActivity.EXTRA_OPEN_CALL_GATE, false))
    }
}
