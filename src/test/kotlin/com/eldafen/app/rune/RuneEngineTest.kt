/*
 * Runs the bundled bootstrap on the host: installing the prefix with progress, configuring it,
 * opening shell sessions through RuneSessionManager, and RuneShellService's notification, wake
 * lock and stop, so the shells here are real processes. Each test starts with installRune, which
 * also waits out the app start's own install and its rune-setup thread, and closeSessions ends any
 * shell a test leaves. The helpers at the end, installRune, waitUntil and mountSharedStorage, are
 * shared with the other Rune test classes.
 */
package com.eldafen.app.rune

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Handler
import android.os.HandlerThread
import android.os.PowerManager
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.engine.rune.RuneBootstrapInstaller
import com.eldafen.app.engine.rune.RuneSessionManager
import com.eldafen.app.engine.rune.RuneShellService
import com.eldafen.app.engine.rune.RuneTranscriptExport
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPowerManager

/** Install, configure, shell sessions and their service, run on the bundled bootstrap. */
@RunWith(RobolectricTestRunner::class)
class RuneEngineTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so each use builds the path from the current filesDir.
     */
    private val usr get() = File(app.filesDir, "usr")

    @Before
    fun storage() = mountSharedStorage()

    @After
    fun closeSessions() {
        // Runs after every test, whether it passed or failed, so no shell process carries over
        // into the next one.
        RuneSessionManager.closeAll(app)
    }

    @Test
    fun installsPrefixFromBundledArchiveWithProgress() {
        // The app's start installs in the background; once done, install again from scratch.
        installRune(app)
        // Deleting usr after installRune forces install to extract everything again, and the app
        // start is already done so it cannot race with this.
        usr.deleteRecursively()
        val steps = mutableListOf<Int>()
        // The progress callback records each percent it reports; runBlocking is there because
        // install is a suspend function.
        val result = runBlocking { RuneBootstrapInstaller.install(app) { steps += it.percent } }
        // On failure the assertion message is the exception's text.
        assertTrue(result.exceptionOrNull()?.toString(), result.isSuccess)
        assertEquals(listOf(5, 15, 40, 85, 100), steps)
        assertTrue(File(usr, "bin/bash").canExecute())
        // bin/sh is a symlink whose target is the relative name "dash".
        assertEquals("dash", Files.readSymbolicLink(File(usr, "bin/sh").toPath()).toString())
        // The staging directory is gone once the install succeeds.
        assertFalse(File(app.filesDir, "rune-staging").exists())
    }

    @Test
    fun configureWritesLoginProfileAndReadyMarker() {
        installRune(app)
        RuneBootstrapInstaller.ensurePrefixConfigured(app)
        // The ready marker records which prefix setup version was applied.
        assertEquals("termux-mirror-v7", File(usr, ".termux-mirror-ready").readText().trim())
        assertTrue(File(usr, "bin/login").readText().contains("RUNE_LINKER64_EXEC"))
        val bashrc = File(app.filesDir, "home/.bashrc")
        assertTrue(bashrc.readText().contains("RUNE_PS1_NEON"))
        // A later start keeps what the user added to the seeded profile.
        bashrc.appendText("alias ll='ls -l'\n")
        RuneBootstrapInstaller.ensurePrefixConfigured(app)
        assertTrue(bashrc.readText().contains("alias ll='ls -l'"))
    }

    @Test
    fun shellSessionRunsTypedCommandAndCloses() {
        installRune(app)
        val session = RuneSessionManager.acquireOrCreate(app)
        // The shell expands $((6*7)), so "rune-42" can appear only in its output, never in the
        // echoed input line.
        session.write("echo rune-$((6*7))\n")
        waitUntil("command output") { session.getTranscriptText().contains("rune-42") }
        // While the session still runs, acquireOrCreate hands back the same object.
        assertSame(session, RuneSessionManager.acquireOrCreate(app))
        RuneSessionManager.closeSession(app)
        assertFalse(session.isRunning)
        assertEquals(0, RuneSessionManager.sessionCount())
    }

    @Test
    fun sessionsStopAtSixAndTheSeventhReusesTheOldest() {
        installRune(app)
        val first = RuneSessionManager.createSession(app)
        // First plus five more makes six; the seventh call returns the first session instead of
        // opening another.
        repeat(5) { RuneSessionManager.createSession(app) }
        assertSame(first, RuneSessionManager.createSession(app))
        assertEquals(6, RuneSessionManager.sessionCount())
        // The manager writes a sessions.snap file under home/.rune-vw that records the count and
        // the active session.
        val snap = File(app.filesDir, "home/.rune-vw/sessions.snap").readText()
        assertTrue(snap, snap.contains("count=6") && snap.contains("active=1"))
    }

    @Test
    fun exitedShellExportsItsTranscriptAndIsDropped() {
        installRune(app)
        val session = RuneSessionManager.acquireOrCreate(app)
        // The echo's computed value and the exit code 3 both have to reach the exported
        // transcript.
        session.write("echo bye-$((1+1)); exit 3\n")
        waitUntil("shell exit") { !session.isRunning }
        val export = File(app.getExternalFilesDir(null), RuneTranscriptExport.EXPORT_NAME).readText()
        assertTrue(export, export.contains("bye-2") && export.contains("Shell exited (code 3)"))
        // The exited session stays listed as not running, and acquireOrCreate opens a new one
        // instead of returning it.
        assertFalse(RuneSessionManager.listSessions().single().running)
        assertNotSame(session, RuneSessionManager.acquireOrCreate(app))
    }

    @Test
    fun serviceShowsSessionsHoldsWakeLockAndStopTearsDown() {
        installRune(app)
        RuneSessionManager.acquireOrCreate(app)
        // The service is created by Robolectric, but onStartCommand is called directly with each
        // action in turn.
        val service = Robolectric.buildService(RuneShellService::class.java).create().get()
        service.onStartCommand(Intent(RuneShellService.ACTION_START), 0, 1)
        val shown = shadowOf(service).lastForegroundNotification
        assertTrue(shown.extras.getCharSequence("android.text").toString().contains("1 session"))
        service.onStartCommand(Intent(RuneShellService.ACTION_WAKE_LOCK), 0, 2)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        service.onStartCommand(Intent(RuneShellService.ACTION_STOP), 0, 3)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(0, RuneSessionManager.sessionCount())
        // Stop also removes the foreground notification, which is checked under id 1005.
        assertNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1005))
    }
}

/**
 * Installs the bundled bootstrap into [app]'s files, or waits for the app start's install (the
 * installer's lock; the start's own call then finds it done), then lets the start's prefix check
 * on the rune-setup thread finish, so neither writes into the app's files or cache mid-test.
 */
internal fun installRune(app: Application) {
    // getOrThrow rethrows an install failure so the calling test fails at once.
    runBlocking { RuneBootstrapInstaller.install(app) {} }.getOrThrow()
    // A runnable posted to each rune-setup looper runs after the work already queued there, so
    // counting down the latch shows that work is finished; threads without a looper are skipped,
    // and 120 s is the limit.
    Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.name == "rune-setup" }.forEach {
        val done = CountDownLatch(1)
        Handler(it.looper ?: return@forEach).post { done.countDown() }
        check(done.await(120, TimeUnit.SECONDS)) { "rune-setup still busy" }
    }
}

/** Runs the main looper until [check] holds (the shell answers from its own process). */
internal fun waitUntil(what: String, check: () -> Boolean) {
    // The 10 s limit is checked before each round, and the 20 ms sleep gives the shell's process
    // time to answer.
    val end = System.currentTimeMillis() + 10_000
    while (!check()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(20)
    }
}

/** A shared-storage volume, as a device has (the prefix's storage step asks about it). */
internal fun mountSharedStorage() {
    // The "emulated/0" volume stands for a device's shared storage during the prefix's storage
    // step.
    ShadowEnvironment.addExternalDir("emulated/0")
}
