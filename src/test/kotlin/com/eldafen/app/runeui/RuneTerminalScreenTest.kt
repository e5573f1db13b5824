/*
 * Composes RuneTerminalScreen in a 360 by 640 dp window and drives it through semantics nodes
 * while a real shell runs behind it. waitFor advances the compose clock 100 ms at a time and polls
 * a condition, and on timeout it fails with the screen's text and the PTY's text; screenText
 * gathers every Text semantics value, and draft reads the input field's editable text. The tests
 * cover the first-open install, typed commands, session tabs up to six, the extra keys, history
 * recall, Paste & Run and the clipboard menu. Sessions are closed one at a time after each test.
 */
package com.eldafen.app.runeui

import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.engine.rune.RuneSessionManager
import com.eldafen.app.rune.installRune
import com.eldafen.app.ui.rune.RuneTerminalScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The Rune Terminal tab, composed as MainActivity shows it, on a real host shell. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RuneTerminalScreenTest {
    @get:Rule
    val rule = createComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    @Before
    fun sharedStorage() {
        // A device has shared storage; the shell's prefix setup links it.
        ShadowEnvironment.addExternalDir("sdcard")
    }

    @After
    fun closeShells() {
        // Closing one session at a time until the count reaches zero ends every shell a test
        // opened, including ones opened from the UI.
        while (RuneSessionManager.sessionCount() > 0) RuneSessionManager.closeSession(app)
    }

    /**
     * The unmerged tree is searched so text inside merged nodes such as buttons is found too.
     */
    private fun exists(m: SemanticsMatcher) =
        rule.onAllNodes(m, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(what: String, timeoutMs: Long = 30_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Advancing the compose clock lets recomposition pick up new shell output before the
            // condition is checked.
            rule.mainClock.advanceTimeBy(100)
            if (cond()) return
            Thread.sleep(20)
        }
        // The failure message holds both what the UI shows and what the current session's display
        // holds, so a gap between them can be seen.
        fail("timed out waiting for $what\n--SCREEN--\n${screenText()}\n--PTY--\n${RuneSessionManager.currentSession()?.displayText}")
    }

    /**
     * The matcher accepts every node, and nodes without Text contribute nothing.
     */
    private fun screenText(): String = rule.onAllNodes(SemanticsMatcher("any") { true }, useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { n -> n.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } }
        .joinToString("\n")

    /**
     * The terminal input is located as the node with a set-text action; onNode fails if more than
     * one node matches.
     */
    private fun field() = rule.onNode(hasSetTextAction())

    private fun draft(): String =
        rule.onNode(hasSetTextAction()).fetchSemanticsNode().config[SemanticsProperties.EditableText].text

    /** Opens the tab, waits out the install and the prefix, and returns once the input shows. */
    private fun openTerminal() {
        rule.setContent { RuneTerminalScreen() }
        // 60 s allows for the install and the prefix setup on first composition.
        waitFor("the terminal input", 60_000) { exists(hasSetTextAction()) }
    }

    private fun submit(line: String) {
        // Text goes into the field first, and the IME action then sends it to the shell.
        field().performTextInput(line)
        field().performImeAction()
    }

    private fun click(text: String) = rule.onNode(hasText(text), useUnmergedTree = true).performClick()

    @Test
    fun firstOpenInstallsAndFeedsTheSetupPanelItsProgress() {
        // The app's start-up install is let finish, then the environment is removed, so this open
        // is a first open that installs by itself.
        installRune(app)
        // Removing the prefix after installRune makes this open install by itself.
        RunePaths.prefixDir(app).deleteRecursively()
        // The install outruns the first frames here, so the progress the panel is fed is
        // recorded as it is written.
        val written = mutableListOf<Any?>()
        // Every State written anywhere is recorded, under a lock because writes can come from
        // other threads; the observer is disposed in finally so it never outlives the test.
        val observer = Snapshot.registerGlobalWriteObserver { s -> (s as? State<*>)?.let { synchronized(written) { written += it.value } } }
        try {
            rule.setContent { RuneTerminalScreen() }
            waitFor("the terminal input", 60_000) { exists(hasSetTextAction()) }
        } finally {
            observer.dispose()
        }
        assertTrue(RunePaths.isInstalled(app))
        val seen = synchronized(written) { written.toList() }
        // Both the "Extracting" status text and the value 100 have to pass through state; the
        // failure message lists the strings that were seen.
        assertTrue(seen.filterIsInstance<String>().toString(), "Extracting" in seen && 100 in seen)
    }

    @Test
    fun typedCommandRunsAndItsOutputShows() {
        openTerminal()
        // The backslash escapes Kotlin's dollar, so the shell gets $((6*7)), and "rune-42" can
        // appear only as output; the brace range prints 30 lines before it.
        submit("printf '%s\\n' {101..130}; echo rune-\$((6*7))")
        waitFor("the command's output") { "rune-42" in screenText() }
        // The input field is empty again after a submit.
        assertEquals("", draft())
        // An argument that is itself a command word stays in its command.
        submit("echo mark-\$((2+3)) cd done")
        waitFor("the whole echo") { "mark-5 cd done" in screenText() }
    }

    @Test
    fun newSwitchAndCloseSessionsUpToSix() {
        openTerminal()
        click("New")
        // New opens a second session, shown as tab S2.
        waitFor("a second tab") { exists(hasText("S2")) }
        click("S1")
        // Tapping S1 makes the first listed session the active one.
        waitFor("S1 active") { RuneSessionManager.activeSessionId() == RuneSessionManager.listSessions()[0].id }
        repeat(4) { click("New") }
        waitFor("six tabs") { exists(hasText("S6")) }
        // With six tabs open, New leaves the count at six and shows a toast instead.
        click("New")
        rule.mainClock.advanceTimeBy(100)
        assertEquals(6, RuneSessionManager.sessionCount())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Max 6 sessions"))
        // ✕ closes a session, so tab S6 goes away and five remain.
        click("✕")
        waitFor("five tabs") { !exists(hasText("S6")) }
        assertEquals(5, RuneSessionManager.sessionCount())
    }

    @Test
    fun extraKeysSendEscapeAndControlBytes() {
        openTerminal()
        // read waits for a line and then prints its length, so "got-1" shows that ESC followed by
        // the IME action delivered one byte before the newline.
        submit("printf '%s\\n' {301..330}; read -r x; echo got-\${#x}")
        waitFor("the numbers") { "330" in screenText() }
        click("ESC")
        field().performImeAction()
        waitFor("read to get the one ESC byte") { "got-1" in screenText() }
        // This read blocks, and CTRL followed by "c" interrupts it, so "echo never" does not run;
        // "after-2" shows the shell is back.
        submit("read -r y; echo never")
        click("CTRL")
        field().performTextInput("c")
        submit("echo after-\$((1+1))")
        waitFor("the shell back after CTRL-C") { "after-2" in screenText() }
        // The typed command line itself is removed from the screen text before checking that
        // "never" was not printed.
        assertTrue("never" !in screenText().replace("echo never", ""))
    }

    @Test
    fun arrowKeysRecallCommandHistory() {
        openTerminal()
        submit("echo one")
        submit("echo two")
        field().performTextInput("draft")
        // Up recalls from the newest entry backwards, and going down past the newest restores the
        // unsent draft.
        click("↑")
        assertEquals("echo two", draft())
        click("↑")
        assertEquals("echo one", draft())
        click("↓")
        assertEquals("echo two", draft())
        click("↓")
        assertEquals("draft", draft())
    }

    @Test
    fun pasteAndRunSendsTheClipboardAsOneScript() {
        openTerminal()
        val cm = app.getSystemService(ClipboardManager::class.java)!!
        // The clip wraps the script in a bash code fence; the toast names the paste a script, and
        // the echo's computed value shows it ran.
        cm.setPrimaryClip(ClipData.newPlainText("x", "```bash\nprintf '%s\\n' {201..230}\necho pasted-\$((2+3))\n```"))
        click("▶ Paste")
        assertEquals("Paste & Run: script", ShadowToast.getTextOfLatestToast())
        waitFor("the pasted script's output") { "pasted-5" in screenText() }
    }

    @Test
    fun clipMenuCopiesPastesLiteralAndShares() {
        openTerminal()
        submit("printf '%s\\n' {401..430}; echo copy-\$((3*3))")
        waitFor("the output") { "copy-9" in screenText() }
        val cm = app.getSystemService(ClipboardManager::class.java)!!

        rule.onNode(hasContentDescription("Clipboard menu")).performClick()
        click("Copy")
        // Copy puts the shown output, including "copy-9", on the clipboard.
        assertTrue(cm.primaryClip!!.getItemAt(0).text.contains("copy-9"))

        cm.setPrimaryClip(ClipData.newPlainText("x", "ls -la"))
        rule.onNode(hasContentDescription("Clipboard menu")).performClick()
        // Paste literal puts the clipboard text into the input without running it, and a toast
        // confirms it.
        click("Paste literal")
        assertEquals("ls -la", draft())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pasted to input"))

        rule.onNode(hasContentDescription("Clipboard menu")).performClick()
        // Share opens a chooser whose send intent carries the output text.
        click("Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("copy-9"))
    }
}

