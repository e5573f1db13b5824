/*
 * Drives NetShieldVpnService under Robolectric the way NetShieldController launches it: enable
 * queues a start intent, and startedByController builds the service from that intent and runs one
 * start command. ShadowTunnelBuilder replaces the VPN builder, recording the packages let past the
 * tunnel and opening a temp file as the tunnel, or returning null as a refusal. ShadowUidTraffic
 * supplies per-UID byte counters that the test raises by hand. Both shadows keep their state in
 * companion objects and isRunning is a static flag, so reset clears all of them before each test.
 */
package com.eldafen.app.netshield

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.netshield.NetShieldVpnService
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** NetShieldVpnService started the way NetShieldController starts it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = EldaFenApp::class, shadows = [ShadowTunnelBuilder::class, ShadowUidTraffic::class])
class NetShieldServiceTest {
    /**
     * Getters, so each read sees the current application and a freshly loaded config rather than
     * values captured when the test object was built.
     */
    private val app get() = EldaFenApp.instance
    private val shield get() = app.configStore.load().net_shield

    @Before
    fun reset() {
        // Companion-object lists survive from one test to the next in the same JVM, so they are
        // emptied here.
        ShadowTunnelBuilder.bypassing.clear()
        ShadowTunnelBuilder.tunnel = null
        ShadowUidTraffic.counters.clear()
        NetShieldController.isRunning = false
    }

    private fun install(pkg: String) {
        // The uid is 10 000 plus the package name's length, so names of equal length share a uid;
        // "org.example.chat" and "org.example.maps" are both 16 characters and both get 10016.
        val info = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg; uid = 10_000 + pkg.length }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = info })
    }

    /**
     * Consumes the intent the controller queued last, then runs create and startCommand with start
     * id 1; the returned controller lets later intents reach the same service instance.
     */
    private fun startedByController() =
        Robolectric.buildService(NetShieldVpnService::class.java, shadowOf(app as Application).nextStartedService)
            .create().startCommand(0, 1)

    @Test
    fun tunnelLetsAllowedAppsBypassAndHoldsBlockedOnesUntilStop() {
        install("org.example.chat")
        install("org.example.maps")
        NetShieldController.updateRule("org.example.maps", allowWifi = false, allowMobile = false)
        // A temp file makes establish return a descriptor; the third test leaves this null to get
        // a refusal.
        ShadowTunnelBuilder.tunnel = File.createTempFile("tun", null)
        NetShieldController.enable(app)
        val controller = startedByController()

        // The app itself and allowed apps are added as disallowed applications, so they bypass the
        // tunnel, while the blocked app's traffic is routed into it.
        assertTrue(NetShieldController.isRunning)
        val bypassing = ShadowTunnelBuilder.bypassing
        assertTrue(app.packageName in bypassing && "org.example.chat" in bypassing)
        assertFalse("org.example.maps" in bypassing)
        val shown = shadowOf(controller.get()).lastForegroundNotification
        assertEquals("Void Shield active", shown.extras.getString(Notification.EXTRA_TITLE))

        // A rule change while running asks the service to rebuild.
        NetShieldController.updateRule("org.example.maps", allowWifi = true, allowMobile = true)
        // peek checks the queued action without consuming it; the next line consumes it and
        // delivers it as start id 2.
        assertEquals(NetShieldVpnService.ACTION_REBUILD, shadowOf(app as Application).peekNextStartedService().action)
        controller.withIntent(shadowOf(app as Application).nextStartedService).startCommand(0, 2)
        assertTrue("org.example.maps" in ShadowTunnelBuilder.bypassing)

        // Turning the shield off sends STOP, since the system keeps a live VPN bound.
        NetShieldController.disable(app)
        val stop = shadowOf(app as Application).nextStartedService
        assertEquals(NetShieldVpnService.ACTION_STOP, stop.action)
        controller.withIntent(stop).startCommand(0, 3)
        // STOP makes the service stop itself, and the disabled flag is persisted in the config.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertFalse(shield.enabled)
    }

    @Test
    fun blockedAppSendingIsLoggedAndNotified() {
        install("org.example.maps")
        val uid = app.packageManager.getApplicationInfo("org.example.maps", 0).uid
        // Maps the uid back to its package, so traffic counted for that uid can be attributed to
        // the blocked app.
        shadowOf(app.packageManager).setPackagesForUid(uid, "org.example.maps")
        NetShieldController.updateRule("org.example.maps", allowWifi = false, allowMobile = false)
        ShadowTunnelBuilder.tunnel = File.createTempFile("tun", null)
        NetShieldController.enable(app)
        startedByController()

        // The service polls every 2 s; the first poll is the baseline.
        var sent = 0L
        // Each round adds 4 096 sent bytes and advances the main looper 2.1 s, past one 2 s poll;
        // the 15 s wall-clock deadline and the 200 ms sleep leave time for background work, and
        // first() below throws if no entry arrived.
        val deadline = System.currentTimeMillis() + 15_000
        while (shield.access_log.isEmpty() && System.currentTimeMillis() < deadline) {
            sent += 4_096
            ShadowUidTraffic.counters[uid] = sent to 0L
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2_100))
            Thread.sleep(200)
        }
        val event = shield.access_log.first()
        assertEquals("org.example.maps" to "Blocked outbound attempt", event.package_name to event.detail)
        assertFalse(event.allowed)
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(posted.any { it.extras.getString(Notification.EXTRA_TITLE) == "Void Shield · blocked" })
    }

    @Test
    fun refusedTunnelStopsTheServiceAndRevokeTurnsTheShieldOff() {
        // No tunnel file is set, so establish returns null and the service shuts down right after
        // starting.
        NetShieldController.enable(app)
        val service = startedByController().get()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertFalse(NetShieldController.isRunning)
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        // Both notification channels exist even though the tunnel was refused.
        assertEquals(setOf("net_shield_vpn", "net_shield_access"), channels.toSet())

        // Called directly, as the system would when consent is withdrawn; the shield's enabled
        // flag is turned off in the stored config.
        service.onRevoke()
        assertFalse(shield.enabled)
    }
}
