/*
 * Tests TripwireMonitor directly, without its service, against Robolectric network shadows. The
 * Wi-Fi test fakes a quoted SSID and checks that the label, the trusted-list match and the hit
 * details all use the bare name. scan returns only the hits that fire, while evaluate also returns
 * a row for a trusted network. The DNS test swaps the active network's LinkProperties between two
 * resolver sets. It checks the DNS mismatch preset against a persona whose DNS is public.
 */
package com.eldafen.app.engine

import android.Manifest
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import com.eldafen.app.data.Persona
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.data.TrustedWifi
import com.eldafen.app.data.VoidConfig
import java.net.InetAddress
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

@RunWith(RobolectricTestRunner::class)
class TripwireMonitorTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = app.getSystemService(ConnectivityManager::class.java)!!
    /**
     * Each test copies this armed config instead of changing it.
     */
    private val armed = VoidConfig(smart_armed = true, tripwires = PresetTripwires.defaults())

    @Test
    fun wifiLabelAndTrustedListUseTheSsidWithoutItsQuotes() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID("\"Cafe Guest\"")
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        val monitor = TripwireMonitor(app)

        assertEquals("Wi-Fi (Cafe Guest)", monitor.networkLabel())
        // The lower-case entry still matches "Cafe Guest", so a trusted SSID suppresses the hit
        // regardless of case.
        val trusted = armed.copy(trusted_wifi_ssids = TrustedWifi.add(emptyList(), "cafe guest"))
        // The persona is null here, so only network-based presets can fire.
        assertEquals(emptyList<LiveTripHit>(), monitor.scan(trusted, null))
        assertEquals("Connected: Cafe Guest (trusted)", monitor.evaluate(trusted, null).first().detail)
        assertEquals("Connected: Cafe Guest (public network)", monitor.scan(armed, null).single().detail)
    }

    @Test
    fun dnsAlertsWhenPrivateResolversStandInForAPublicPersonaDns() {
        val persona = Persona(id = "ghost-us", label = "Ghost", dns = "1.1.1.1")
        val monitor = TripwireMonitor(app)

        // Both resolvers are private addresses, in 192.168/16 and 172.16/12. The mismatch fires
        // and lists both of them.
        useDns("192.168.1.1", "172.20.0.1")
        assertEquals(
            LiveTripHit(
                "preset-dns-mismatch",
                "DNS mismatch",
                "[192.168.1.1, 172.20.0.1] private DNS, persona expects 1.1.1.1",
            ),
            monitor.scan(armed, persona).single { it.tripwireId == "preset-dns-mismatch" },
        )
        // 172.40.x is public: another public resolver is no sign of a local interceptor.
        useDns("192.168.1.1", "172.40.0.1")
        // Once a public resolver is present, no mismatch hit is raised even though a private one
        // remains.
        assertEquals(emptyList<LiveTripHit>(), monitor.scan(armed, persona).filter { it.tripwireId == "preset-dns-mismatch" })
    }

    /**
     * Replaces the active network's LinkProperties. InetAddress.getByName on a literal IP parses
     * it without a DNS lookup.
     */
    private fun useDns(vararg servers: String) {
        val link = LinkProperties()
        link.setDnsServers(servers.map { InetAddress.getByName(it) })
        shadowOf(cm).setLinkProperties(cm.activeNetwork, link)
    }
}
