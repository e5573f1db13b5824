/*
 * Exercises the shell's ways into the app under Robolectric: RuneApiReceiver broadcasts for
 * clipboard, notifications and sharing, the VwCliQueue request files and VwCliReceiver,
 * VwMeshRegistry syncing from an external registry.json, and the helper scripts that
 * ensurePrefixConfigured writes. Each test places input files under the Rune home directory, calls
 * the entry point, then reads the files, system services or started intents it leaves behind. A
 * shared-storage volume is mounted before each test.
 */
package com.eldafen.app.rune

import android.app.Application
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.engine.rune.RuneApiReceiver
import com.eldafen.app.engine.rune.RuneBootstrapInstaller
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.engine.rune.VwCliBridge
import com.eldafen.app.engine.rune.VwCliQueue
import com.eldafen.app.engine.rune.VwCliReceiver
import com.eldafen.app.engine.rune.VwMeshRegistry
import java.io.File
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The shell's ways into the app: Rune API broadcasts, the mesh registry, the sub-installers. */
@RunWith(RobolectricTestRunner::class)
class RuneBridgesTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Read through a getter so the path is resolved by RunePaths each time.
     */
    private val home get() = RunePaths.homeDir(app)

    @Before
    fun storage() = mountSharedStorage()

    private fun broadcast(action: String, vararg extras: Pair<String, String>) {
        // An explicit component sends each action straight to RuneApiReceiver, and every extra
        // travels as a string.
        val intent = Intent(action).setClassName(app, RuneApiReceiver::class.java.name)
        extras.forEach { (k, v) -> intent.putExtra(k, v) }
        app.sendBroadcast(intent)
        // The receiver runs while the main looper idles, so its effects can be asserted as soon as
        // broadcast returns.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun runeApiBroadcastsReachClipboardNotificationsAndShare() {
        broadcast(RuneApiReceiver.ACTION_CLIPBOARD_SET, "text" to "from the shell")
        val clip = app.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("from the shell", clip.getItemAt(0).text.toString())
        val out = File(home, "clip.out")
        // The get action writes the clipboard text into the file named by the "out" extra; trim
        // tolerates a trailing newline.
        broadcast(RuneApiReceiver.ACTION_CLIPBOARD_GET, "out" to out.path)
        assertEquals("from the shell", out.readText().trim())

        broadcast(RuneApiReceiver.ACTION_NOTIFICATION, "title" to "Build", "content" to "done", "id" to "job")
        // The notification id is the "id" extra's hashCode masked with 0x7fff, which keeps it
        // between 0 and 32767.
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java))
            .getNotification("job".hashCode() and 0x7fff)
        assertEquals("Build", posted.extras.getCharSequence("android.title").toString())

        val note = File(home, "note.txt").apply { writeText("shared text") }
        // A "send" share of a text file opens a chooser whose wrapped send intent carries the
        // file's contents as EXTRA_TEXT.
        broadcast(RuneApiReceiver.ACTION_SHARE, "file" to note.path, "action" to "send")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("shared text", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun vwQueueAndReceiverRunCommandsAndAnswerInLastOut() {
        // A request is an args file holding one word per line plus a pending marker; drainPending
        // runs it, writes the answer to last.out and deletes the marker.
        val req = File(home, ".rune-vw/req.d").apply { mkdirs() }
        File(req, "args").writeText("control\nping\n")
        File(req, "pending").writeText("")
        VwCliQueue.drainPending(app)
        val out = File(home, ".rune-vw/last.out")
        assertEquals("RUNE_CONTROL_API_V1 OK\n", out.readText())
        assertFalse(File(req, "pending").exists())
        // The receiver's cmd extra wins over the args the queue left behind.
        app.sendBroadcast(
            Intent(VwCliReceiver.ACTION_CLI).setClassName(app, VwCliReceiver::class.java.name)
                .putExtra(VwCliReceiver.EXTRA_CMD, "mesh list"),
        )
        // Polled through waitUntil, which keeps idling the main looper for up to 10 s until
        // last.out holds the mesh reply.
        waitUntil("the receiver's reply") { out.readText().startsWith("Forge mesh: not configured") }
        // execute returns its answer as a string instead of writing last.out.
        assertTrue(VwCliBridge.execute(app, listOf("bogus")).startsWith("vw: error: unknown command 'bogus'"))
    }

    @Test
    fun meshSyncTakesTheRegistryAndSeedsSshHosts() {
        // A registry with a hub and two devices, one of them disabled; the listing below counts
        // just the enabled one.
        File(app.getExternalFilesDir("mesh"), "registry.json").writeText(
            """{"schema_version":2,"hub":{"id":"atlasrune","name":"ATLASRUNE","lan_ip":"127.0.0.1","user":"hubuser"},
               "devices":[{"id":"lap","name":"Laptop","enabled":true,"ssh_user":"me","ssh_host_lan":"127.0.0.1"},
                          {"id":"old","enabled":false,"ssh_host_lan":"127.0.0.2"}]}""",
        )
        assertTrue(VwMeshRegistry.syncFromExternal(app).startsWith("Mesh synced"))
        val list = VwMeshRegistry.formatList(app)
        assertTrue(list, list.contains("Devices (1):") && list.contains("[on]  Laptop  (lap) → 127.0.0.1"))
        val ssh = File(home, ".ssh/config").readText()
        // The seeded ssh config carries a version marker and a Host entry that uses both the
        // device's id and its name as aliases.
        assertTrue(ssh, ssh.contains("# RUNE_VW_MESH_V2") && ssh.contains("Host lap Laptop\n  HostName 127.0.0.1"))
        // The name "hub" resolves to the hub entry, whose id is read back here.
        assertEquals("atlasrune", VwMeshRegistry.resolveDevice(app, "hub")!!.getString("id"))
    }

    @Test
    fun configureWritesTheSubInstallersScriptsIntoThePrefix() {
        // The prefix has to exist before the sub-installers can write into usr/bin.
        installRune(app)
        // As after `pkg install openssh`: the ssh, mosh and remote-file helpers need etc/ssh.
        File(app.filesDir, "usr/etc/ssh/ssh_config").apply { parentFile!!.mkdirs(); writeText("Host *\n") }
        RuneBootstrapInstaller.ensurePrefixConfigured(app)
        val bin = File(app.filesDir, "usr/bin")
        // Each check looks for one telling string: the queue directory inside the vw wrapper, the
        // receiver component inside the clipboard wrapper, and the hub address inside the seeded
        // mesh.json.
        assertTrue(File(bin, "vw").readText().contains("req.d"))
        assertTrue(File(bin, "termux-clipboard-set").readText().contains(RuneApiReceiver.receiverComponent(app.packageName)))
        assertTrue(File(home, ".rune-vw/mesh.json").readText().contains("127.0.0.1"))
        assertTrue(File(home, "rune-ssh-setup.sh").readText().contains("ssh-keygen\" -t ed25519"))
        assertTrue(File(home, "rune-mosh-setup.sh").readText().contains("pkg install -y mosh"))
        assertTrue(File(home, "rune-files-setup.sh").readText().contains("rsync"))
        // The drop-in ssh config is written because etc/ssh exists, as set up above.
        assertTrue(File(app.filesDir, "usr/etc/ssh/ssh_config.d/99rune-ssh.conf").isFile)
    }
}
