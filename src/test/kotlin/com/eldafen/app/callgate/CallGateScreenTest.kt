/*
 * Drives the call-gate Compose screen under Robolectric against in-memory SMS and contacts
 * providers. It checks the screen's effects on the shared CallGateStore, the SMS rows, the
 * reaction store, the shadow SmsManager and the started activities. setUp must keep its order:
 * clear the static singletons, fetch the store, then install and seed the providers, so each test
 * sees only its own rows. Tests render with show, find nodes through text, which waits for
 * composition, and act through tap, which also scrolls the node into view.
 */
package com.eldafen.app.callgate

import android.app.Application
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateReactions
import com.eldafen.app.ui.callgate.CallGateScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CallGateScreenTest {

    /**
     * Hosts the screen in a plain ComponentActivity; the export test reads started activities from
     * this activity's shadow.
     */
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var store: CallGateStore
    private lateinit var sms: RowsProvider
    /**
     * Set only by the onDismiss callback passed in show, so the Back assertion proves that
     * callback fired.
     */
    private var dismissed = false

    @Before
    fun setUp() {
        resetCallGateStatics()
        store = CallGateStore.get(app)
        // The sms provider is kept in a field so tests can read its rows back; the contacts rows
        // are only seeded.
        sms = RowsProvider.install("sms")
        val contacts = RowsProvider.install("com.android.contacts")
        contacts.add("display_name" to "Ann Smith", "data1" to "5550102000")
        contacts.add("display_name" to "Bob Stone", "data1" to "5550103000")
        // One unread message in thread 1 from Ann's number; the inbox test waits for its read
        // column to turn from 0 to 1.
        sms.add("thread_id" to 1L, "address" to "5550102000", "body" to "see you at noon", "date" to 1000L, "type" to 1, "read" to 0)
    }

    private fun show(inbox: Boolean = false) = rule.setContent { CallGateScreen(onDismiss = { dismissed = true }, openInboxTab = inbox) }

    private fun text(t: String): SemanticsNodeInteraction {
        // waitUntil fails the test after five seconds without a match; when the text occurs in
        // several nodes, the last one is used.
        rule.waitUntil(5_000) { rule.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        return rule.onAllNodesWithText(t).onLast()
    }

    /**
     * performScrollTo throws for a node without a scrollable ancestor, so it is wrapped in
     * runCatching and the click runs either way.
     */
    private fun tap(t: String) = text(t).apply { runCatching { performScrollTo() } }.performClick()

    @Test
    fun settingToggleAndBack() {
        show()
        tap("Block private / hidden numbers")
        assertTrue(store.state.value.blockPrivate)
        tap("\u2190 Back")
        assertTrue(dismissed)
    }

    @Test
    fun addAndRemoveVipAndBlockedNumber() {
        show()
        // Index 0 is taken as the VIP input and index 1 as the block input; the spaced number is
        // expected to be stored as digits only.
        rule.onAllNodesWithText("Name or number")[0].performTextInput("555 010 3000")
        tap("Add VIP")
        assertEquals(listOf("5550103000"), store.state.value.viplist)
        tap("Remove")
        assertTrue(store.state.value.viplist.isEmpty())
        rule.onAllNodesWithText("Name or number")[1].performTextInput("5557778888")
        tap("Block")
        assertTrue(store.isBlocked("5557778888"))
        tap("Unblock")
        assertFalse(store.isBlocked("5557778888"))
    }

    @Test
    fun callLogRowActions() {
        // The blocked entry's row is expected to offer Allow (VIP) and the allowed entry's row
        // Block, each acting on its own number.
        store.logDecision(CallGateLogEntry(1L, "5559990000", "allowed", "Allowed"))
        store.logDecision(CallGateLogEntry(2L, "5551112222", "blocked", "Not in contacts"))
        show()
        tap("Allow (VIP)")
        assertTrue(store.isVip("5551112222"))
        tap("Block")
        assertTrue(store.isBlocked("5559990000"))
        tap("Unblock")
        assertFalse(store.isBlocked("5559990000"))
    }

    @Test
    fun inboxOpenThreadReactAndSend() {
        show(inbox = true)
        tap("Ann Smith")
        // Opening the thread is expected to update the seeded row's read column in the provider.
        rule.waitUntil(5_000) { sms.rows.single()["read"] == 1 }
        text("see you at noon").performTouchInput { longClick() }
        tap("\uD83D\uDC4D")
        assertEquals("\uD83D\uDC4D", CallGateReactions.get(app, 1L, "5550102000"))
        rule.onNodeWithText("Text message").performTextInput("on my way")
        tap("Send")
        rule.waitUntil(5_000) {
            // SmsManager.getDefault is deprecated; its Robolectric shadow records the parameters
            // of the last sent text.
            @Suppress("DEPRECATION")
            shadowOf(android.telephony.SmsManager.getDefault()).lastSentTextMessageParams?.text == "on my way"
        }
    }

    @Test
    fun newMessageByPickingAContact() {
        show(inbox = true)
        tap("New")
        tap("Bob Stone")
        text("Text message")
        text("Bob Stone")
    }

    @Test
    fun unblockFromTheBlockedList() {
        store.addBlockedNumber("5550102000", "Ann Smith")
        show(inbox = true)
        tap("Blocked")
        text("Ann Smith")
        tap("Unblock")
        assertFalse(store.isBlocked("5550102000"))
    }

    @Test
    fun exportEvidenceOpensTheShareSheet() {
        show()
        tap("Export evidence")
        // Waiting for the Saved: text lets the export finish before the next started activity is
        // read.
        rule.waitUntil(5_000) { rule.onAllNodesWithText("Saved: ", substring = true).fetchSemanticsNodes().isNotEmpty() }
        val started = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, started.action)
    }
}
