/*
 * Checks IntrusionReportFormatter's three outputs on one fixed snapshot and event: the display
 * sections, the plain-text report and the one-line summary. The fixtures are built to reach
 * specific branches: a pending enrichment with no public IP, an active VPN with no LAN rows, and a
 * snapshot detail that differs from the event's.
 */
package com.eldafen.app.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class IntrusionReportFormatterTest {
    private val snapshot = IntrusionSnapshot(
        network_type = "Wi-Fi (Cafe)",
        wifi_ssid = "Cafe",
        dns_servers = "10.0.0.1",
        vpn_active = true,
        nearby_wifi = listOf("Cafe (aa:bb) -50dBm"),
        device_model = "Acme X1",
        detection_detail = "public SSID",
        capture_limits = "limits",
        enrichment_pending = true,
    )
    private val event = TripEvent(
        id = "ev1",
        at = "2026-01-02T03:04:05Z",
        canary = "Current Wi-Fi",
        detail = "Connected: Cafe",
        source = TripEvent.SOURCE_SIMULATED,
        response = TripEvent.RESPONSE_DEPLOY_DECOYS,
        snapshot = snapshot,
    )

    @Test
    fun sectionsComeInOrderAndSkipEmptyGroups() {
        val sections = IntrusionReportFormatter.snapshotDisplaySections(snapshot, event)
        assertEquals(
            listOf("Network", "Nearby Wi-Fi (scan)", "Your device", "Capture limits"),
            sections.map { it.title },
        )
        // associate keeps the last value when a label repeats, so these lookups assume unique
        // labels within the section.
        val network = sections[0].lines.associate { it.label to it.value }
        assertEquals("lookup pending…", network["Public IP"])
        // A VPN with no ARP rows explains the empty LAN list.
        assertTrue("LAN note" in network)
        // The event's detail wins over the snapshot's.
        assertEquals("Connected: Cafe", sections[2].lines.single { it.label == "Detection" }.value)
    }

    @Test
    fun enrichedIpReplacesPendingLine() {
        val enriched = snapshot.copy(public_ip = "203.0.113.7", is_proxy = true, enrichment_pending = false)
        // With enrichment finished and public_ip set, the pending text is expected to give way to
        // the address, and is_proxy true prints as yes.
        val lines = IntrusionReportFormatter.snapshotDisplaySections(enriched).first().lines
        assertEquals("203.0.113.7", lines.single { it.label == "Public IP" }.value)
        assertEquals("yes", lines.single { it.label == "Proxy/VPN (IP check)" }.value)
    }

    @Test
    fun reportHasDetectionNetworkDeviceAndFooter() {
        // The report is expected to render the event's ISO instant as a spaced UTC time and to
        // spell out the source and response constants in words.
        val text = IntrusionReportFormatter.format(event)
        assertTrue(text.contains("Report time (UTC): 2026-01-02 03:04:05 UTC"))
        assertTrue(text.contains("Source: simulated drill"))
        assertTrue(text.contains("Your response: deploy decoys"))
        assertTrue(text.contains("Public IP: (lookup pending)"))
        assertTrue(text.contains("NEARBY WI-FI (scan)\n  Cafe (aa:bb) -50dBm"))
        assertTrue(text.contains("Sensor detail: public SSID"))
        assertTrue(text.contains("Filing tips: IC3.gov"))

        // Without a snapshot the report shows only a placeholder line and omits the device
        // section.
        val bare = IntrusionReportFormatter.format(event.copy(snapshot = null))
        assertTrue(bare.contains("(No snapshot captured for this event)"))
        assertFalse(bare.contains("YOUR DEVICE"))
    }

    @Test
    fun summaryPrefersIpCountryOverCellCountry() {
        val cell = event.copy(snapshot = snapshot.copy(network_country = "DE"))
        // The summary joins canary, country and SSID with middle dots; a cell country gets a cell:
        // prefix, and ip_country replaces it when both are present.
        assertEquals("Current Wi-Fi · cell:DE · Cafe", IntrusionReportFormatter.summaryLine(cell))
        val ip = event.copy(snapshot = snapshot.copy(network_country = "DE", ip_country = "France (FR)"))
        assertEquals("Current Wi-Fi · France (FR) · Cafe", IntrusionReportFormatter.summaryLine(ip))
    }
}
