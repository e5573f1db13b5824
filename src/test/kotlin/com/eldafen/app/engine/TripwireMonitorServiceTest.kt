/*
 * Runs the tripwire monitor service end to end on a faked public Wi-Fi. onWifi grants fine
 * location and makes the connectivity and Wi-Fi shadows report a Wi-Fi transport with the given
 * SSID. The config is then armed with the preset tripwires. sync queues the service start, the
 * test builds and starts the service, and it waits until an activity is launched. It then checks
 * that the stored trip event, the triggered preset, the launched response screen and the posted
 * alert all agree.
 */
package com.eldafen.app.engine

import android.Manifest
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Looper
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.ui.trip.TripResponseActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class TripwireMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp

    @Test
    fun armedMonitorTripsOnPublicWifiAndAsksForAResponse() {
        // The SSID is passed in quotes, in the form WifiInfo reports it. The stored detail must
        // show the name without them.
        onWifi("\"Starbucks Guest\"")
        app.configStore.update { it.copy(smart_armed = true, tripwires = PresetTripwires.defaults()) }

        TripwireMonitorService.sync(app)
        val start = shadowOf(app).nextStartedService
        // The controller's get() yields the service so onDestroy can be called directly
        // afterwards.
        val service = Robolectric.buildService(TripwireMonitorService::class.java, start).create().startCommand(0, 1).get()
        // The alert and the response screen are the last steps of the routed trip.
        val opened = waitFor { shadowOf(app).nextStartedActivity }
        // The service is torn down before the stored config is read.
        service.onDestroy()

        val event = app.configStore.load().trip_events.first()
        assertEquals("ask", event.response)
        assertEquals("Current Wi-Fi", event.canary)
        assertEquals("Connected: Starbucks Guest (public network)", event.detail)
        assertTrue(app.configStore.load().tripwires.first { it.id == "preset-wifi-probe" }.triggered)
        assertEquals(TripResponseActivity::class.java.name, opened.component?.className)
        // The response screen receives the stored event's id, which ties that screen to this
        // event.
        assertEquals(event.id, opened.getStringExtra(TripResponseActivity.EXTRA_EVENT_ID))
        // The test expects the trip alert under notification id 1002, with four actions attached.
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1002)
        assertNotNull(alert)
        assertEquals(4, alert.actions.size)
    }

    private fun onWifi(ssid: String) {
        // Android reveals the SSID only to apps holding location permission, so fine location is
        // granted first.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /**
     * This is the same polling helper with a cap of 400 tries at 50 ms, about 20 seconds.
     */
    private fun <T : Any> waitFor(check: () -> T?): T {
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
