/*
 * Turns a captured intrusion event and its network/device snapshot into text for people to read,
 * in two forms: labeled rows grouped into sections for on-screen display, and one plain-text
 * report for export. Both walk the same snapshot fields in nearly the same order, and each
 * optional field is emitted only when it is non-null (or, for plain strings, non-blank). The entry
 * points are snapshotDisplaySections, format and summaryLine, and they share only the private
 * label and time helpers. No state is kept between calls, so they can be called in any order.
 */
package com.eldafen.app.data

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Stateless object. A snapshot field that should be visible has to be added both to
 * snapshotDisplaySections and to format, because the two renderers are written out separately.
 */
object IntrusionReportFormatter {
    /**
     * Builds the sections in a fixed order: Network, Nearby Wi-Fi, LAN neighbors, Your device,
     * Capture limits. A section with nothing to show is left out, so the result can have fewer
     * than five entries. The optional event only affects the Detection row.
     */
    fun snapshotDisplaySections(snapshot: IntrusionSnapshot, event: TripEvent? = null): List<SnapshotDisplaySection> {
        val sections = mutableListOf<SnapshotDisplaySection>()

        // The order of the add calls sets the row order on screen. Connection and VPN active are
        // added every time; every other row depends on its field being present.
        val network = buildList {
            add(SnapshotDisplayLine("Connection", snapshot.network_type))
            snapshot.wifi_ssid?.let { add(SnapshotDisplayLine("Wi-Fi SSID", it)) }
            snapshot.wifi_bssid?.let { add(SnapshotDisplayLine("Wi-Fi BSSID", it)) }
            snapshot.bssid_vendor?.let { add(SnapshotDisplayLine("Router/AP vendor", it)) }
            snapshot.wifi_rssi_dbm?.let { add(SnapshotDisplayLine("Wi-Fi signal", "$it dBm")) }
            snapshot.wifi_link_speed_mbps?.let { add(SnapshotDisplayLine("Wi-Fi link speed", "$it Mbps")) }
            snapshot.wifi_frequency_mhz?.let { add(SnapshotDisplayLine("Wi-Fi frequency", "$it MHz")) }
            // dns_servers is a plain string rather than a nullable one, so a blank value stands
            // for "none" and is skipped.
            if (snapshot.dns_servers.isNotBlank()) add(SnapshotDisplayLine("DNS servers", snapshot.dns_servers))
            add(SnapshotDisplayLine("VPN active", if (snapshot.vpn_active) "yes" else "no"))
            snapshot.vpn_package?.let { add(SnapshotDisplayLine("VPN app", it)) }
            snapshot.private_ip?.let { add(SnapshotDisplayLine("Private IP (IPv4)", it)) }
            snapshot.ipv6_addresses?.let { add(SnapshotDisplayLine("IPv6", it)) }
            snapshot.gateway?.let { add(SnapshotDisplayLine("Gateway", it)) }
            snapshot.interface_name?.let { add(SnapshotDisplayLine("Interface", it)) }
            snapshot.mtu?.let { add(SnapshotDisplayLine("MTU", it.toString())) }
            snapshot.network_metered?.let {
                add(SnapshotDisplayLine("Metered", if (it) "yes" else "no"))
            }
            snapshot.captive_portal?.let {
                add(SnapshotDisplayLine("Captive portal", if (it) "yes" else "no"))
            }
            snapshot.internet_validated?.let {
                add(SnapshotDisplayLine("Internet validated", if (it) "yes" else "no"))
            }
            when {
                // A known public IP takes priority. The pending placeholder appears only while
                // there is no IP and enrichment is still running. If neither holds, no Public IP
                // row is added.
                snapshot.public_ip != null -> add(SnapshotDisplayLine("Public IP", snapshot.public_ip!!))
                snapshot.enrichment_pending -> add(SnapshotDisplayLine("Public IP", "lookup pending…"))
            }
            snapshot.ip_reverse_dns?.let { add(SnapshotDisplayLine("Public IP reverse DNS", it)) }
            snapshot.network_country?.let { add(SnapshotDisplayLine("Cell network country", it)) }
            snapshot.sim_country?.let { add(SnapshotDisplayLine("SIM country", it)) }
            snapshot.ip_country?.let { add(SnapshotDisplayLine("IP geolocation country", it)) }
            snapshot.ip_region?.let { add(SnapshotDisplayLine("IP region/state", it)) }
            snapshot.ip_city?.let { add(SnapshotDisplayLine("IP city", it)) }
            snapshot.ip_zip?.let { add(SnapshotDisplayLine("IP postal", it)) }
            // Coordinates appear only when both latitude and longitude are present; a single value
            // is dropped.
            if (snapshot.ip_lat != null && snapshot.ip_lon != null) {
                add(SnapshotDisplayLine("IP coordinates (approx)", "${snapshot.ip_lat}, ${snapshot.ip_lon}"))
            }
            snapshot.ip_timezone?.let { add(SnapshotDisplayLine("IP timezone", it)) }
            snapshot.isp?.let { add(SnapshotDisplayLine("ISP", it)) }
            snapshot.ip_org?.let { add(SnapshotDisplayLine("IP organization", it)) }
            snapshot.ip_asn?.let { add(SnapshotDisplayLine("ASN", it)) }
            snapshot.carrier?.let { add(SnapshotDisplayLine("Carrier", it)) }
            snapshot.is_proxy?.let { add(SnapshotDisplayLine("Proxy/VPN (IP check)", if (it) "yes" else "no")) }
            snapshot.is_mobile_net?.let { add(SnapshotDisplayLine("Mobile network (IP check)", if (it) "yes" else "no")) }
            snapshot.ip_hosting?.let { add(SnapshotDisplayLine("Hosting/datacenter IP", if (it) "yes" else "no")) }
            if (snapshot.gps_lat != null && snapshot.gps_lon != null) {
                // A fix older than five minutes is flagged as stale
                val stale = snapshot.gps_age_sec?.let { it > 300 } == true
                // With a known age, the suffix reads e.g. " (6m old)"; with no age it is empty.
                // The stale check above only passes when the age is known and above 300 seconds.
                val ageNote = snapshot.gps_age_sec?.let { formatGpsAge(it) } ?: ""
                // Worked example: an age of 400 gives " · stale (6m old)", an age of 120 gives "
                // (2m old)", and an unknown age gives an empty suffix.
                val staleNote = if (stale) " · stale$ageNote" else ageNote
                add(
                    SnapshotDisplayLine(
                        "GPS (device)",
                        "${snapshot.gps_lat}, ${snapshot.gps_lon} ±${snapshot.gps_accuracy_m ?: "?"}m$staleNote",
                    ),
                )
                snapshot.gps_provider?.let { add(SnapshotDisplayLine("GPS source", it)) }
            }
            // The explanatory note is added only when a VPN is on and no ARP neighbors were
            // captured. Its wording assumes the nearby Wi-Fi scan ran anyway.
            if (snapshot.vpn_active && snapshot.lan_neighbors.isEmpty()) {
                add(
                    SnapshotDisplayLine(
                        "LAN note",
                        "ARP neighbors often hidden while VPN tunnel is active — nearby Wi-Fi scan still captured",
                    ),
                )
            }
        }
        if (network.isNotEmpty()) {
            sections.add(SnapshotDisplaySection("Network", network))
        }

        // Each scan entry and each ARP entry becomes its own line with a blank label, one line per
        // captured string.
        if (snapshot.nearby_wifi.isNotEmpty()) {
            sections.add(
                SnapshotDisplaySection(
                    "Nearby Wi-Fi (scan)",
                    snapshot.nearby_wifi.map { SnapshotDisplayLine("", it, true) },
                ),
            )
        }
        if (snapshot.lan_neighbors.isNotEmpty()) {
            sections.add(
                SnapshotDisplaySection(
                    "Same-network devices (ARP)",
                    snapshot.lan_neighbors.map { SnapshotDisplayLine("", it, true) },
                ),
            )
        }

        // Text fields such as model, Android version, timezone, locale and app version are skipped
        // when blank. Nullable fields are skipped when null.
        val device = buildList {
            if (snapshot.device_model.isNotBlank()) add(SnapshotDisplayLine("Model", snapshot.device_model))
            snapshot.device_name?.let { add(SnapshotDisplayLine("Device name", it)) }
            snapshot.device_hostname?.let { add(SnapshotDisplayLine("Hostname", it)) }
            if (snapshot.android_version.isNotBlank()) add(SnapshotDisplayLine("Android", snapshot.android_version))
            snapshot.phone_line?.let { add(SnapshotDisplayLine("Your line (SIM)", it)) }
            snapshot.network_operator_code?.let { add(SnapshotDisplayLine("Operator MCC/MNC", it)) }
            snapshot.sim_operator?.let { add(SnapshotDisplayLine("SIM operator", it)) }
            snapshot.sim_operator_code?.let { add(SnapshotDisplayLine("SIM MCC/MNC", it)) }
            snapshot.cell_tower?.let { add(SnapshotDisplayLine("Cell tower", it)) }
            snapshot.link_addresses?.let { add(SnapshotDisplayLine("All link IPs", it)) }
            snapshot.android_id?.let { add(SnapshotDisplayLine("Android ID", it)) }
            snapshot.security_patch?.let { add(SnapshotDisplayLine("Security patch", it)) }
            snapshot.build_fingerprint?.let { add(SnapshotDisplayLine("Build fingerprint", it)) }
            snapshot.battery_pct?.let { add(SnapshotDisplayLine("Battery at alert", "$it%")) }
            snapshot.screen_locked?.let {
                add(SnapshotDisplayLine("Screen locked", if (it) "yes" else "no"))
            }
            if (snapshot.timezone.isNotBlank()) add(SnapshotDisplayLine("Timezone", snapshot.timezone))
            if (snapshot.locale_country.isNotBlank()) add(SnapshotDisplayLine("Locale country", snapshot.locale_country))
            snapshot.active_persona?.let { add(SnapshotDisplayLine("Active profile", it)) }
            if (snapshot.app_version.isNotBlank()) add(SnapshotDisplayLine("Void Walker", snapshot.app_version))
            // The event's own detail is preferred. A blank or missing event detail falls back to
            // the snapshot's detection_detail, and if both are blank no Detection row is added.
            val detection = event?.detail?.ifBlank { null }
                ?: snapshot.detection_detail.ifBlank { null }
            detection?.let { add(SnapshotDisplayLine("Detection", it)) }
        }
        if (device.isNotEmpty()) {
            sections.add(SnapshotDisplaySection("Your device", device))
        }

        // The capture-limits text becomes one unlabeled line in its own section.
        snapshot.capture_limits?.let {
            sections.add(
                SnapshotDisplaySection(
                    "Capture limits",
                    listOf(SnapshotDisplayLine("", it)),
                ),
            )
        }

        return sections
    }

    /**
     * Writes the export report: a header with the event ID and the time in both UTC and local
     * zone, the detection block, then either the snapshot blocks or a placeholder, then a fixed
     * footer. It differs from the display sections in a few ways: GPS age is printed as raw
     * seconds with no stale flag, there is no VPN LAN note, and Timezone is always printed.
     */
    fun format(event: TripEvent): String = buildString {
        appendLine("VOID WALKER — DEMON ATTEMPTED INTRUSION REPORT")
        appendLine("================================")
        appendLine("Event ID: ${event.id}")
        appendLine("Report time (UTC): ${formatUtc(event.at)}")
        appendLine("Report time (local): ${formatLocal(event.at)}")
        appendLine()
        appendLine("DETECTION")
        appendLine("ArchAngel: ${event.canary}")
        if (event.detail.isNotBlank()) appendLine("Detail: ${event.detail}")
        appendLine("Source: ${sourceLabel(event.source)}")
        event.response?.let { appendLine("Your response: ${responseLabel(it)}") }
        appendLine()

        // With no snapshot, the report still has its header, detection block and footer, with one
        // placeholder block in between.
        val snap = event.snapshot
        if (snap != null) {
            appendLine("NETWORK")
            appendLine("Connection: ${snap.network_type}")
            snap.wifi_ssid?.let { appendLine("Wi-Fi SSID: $it") }
            snap.wifi_bssid?.let { appendLine("Wi-Fi BSSID: $it") }
            snap.bssid_vendor?.let { appendLine("Router/AP vendor (BSSID OUI): $it") }
            snap.wifi_rssi_dbm?.let { appendLine("Wi-Fi signal: $it dBm") }
            snap.wifi_link_speed_mbps?.let { appendLine("Wi-Fi link speed: $it Mbps") }
            snap.wifi_frequency_mhz?.let { appendLine("Wi-Fi frequency: $it MHz") }
            if (snap.dns_servers.isNotBlank()) appendLine("DNS servers: ${snap.dns_servers}")
            appendLine("VPN active: ${if (snap.vpn_active) "yes" else "no"}")
            snap.vpn_package?.let { appendLine("VPN app: $it") }
            snap.private_ip?.let { appendLine("Private IP (IPv4): $it") }
            snap.ipv6_addresses?.let { appendLine("IPv6: $it") }
            snap.gateway?.let { appendLine("Gateway: $it") }
            snap.interface_name?.let { appendLine("Interface: $it") }
            snap.mtu?.let { appendLine("MTU: $it") }
            snap.network_metered?.let { appendLine("Metered: ${if (it) "yes" else "no"}") }
            snap.captive_portal?.let { appendLine("Captive portal: ${if (it) "yes" else "no"}") }
            snap.internet_validated?.let { appendLine("Internet validated: ${if (it) "yes" else "no"}") }
            when {
                snap.public_ip != null -> appendLine("Public IP: ${snap.public_ip}")
                snap.enrichment_pending -> appendLine("Public IP: (lookup pending)")
            }
            snap.ip_reverse_dns?.let { appendLine("Public IP reverse DNS: $it") }
            snap.network_country?.let { appendLine("Cell network country: $it") }
            snap.sim_country?.let { appendLine("SIM country: $it") }
            snap.ip_country?.let { appendLine("IP geolocation country: $it") }
            snap.ip_region?.let { appendLine("IP region/state: $it") }
            snap.ip_city?.let { appendLine("IP city: $it") }
            snap.ip_zip?.let { appendLine("IP postal: $it") }
            if (snap.ip_lat != null && snap.ip_lon != null) {
                appendLine("IP coordinates (approx): ${snap.ip_lat}, ${snap.ip_lon}")
            }
            snap.ip_timezone?.let { appendLine("IP timezone: $it") }
            snap.isp?.let { appendLine("ISP: $it") }
            snap.ip_org?.let { appendLine("IP organization: $it") }
            snap.ip_asn?.let { appendLine("ASN: $it") }
            snap.carrier?.let { appendLine("Carrier: $it") }
            snap.is_proxy?.let { appendLine("Proxy/VPN (IP check): ${if (it) "yes" else "no"}") }
            snap.is_mobile_net?.let { appendLine("Mobile network (IP check): ${if (it) "yes" else "no"}") }
            snap.ip_hosting?.let { appendLine("Hosting/datacenter IP: ${if (it) "yes" else "no"}") }
            // Unlike the on-screen form, GPS age goes on its own line, e.g. "GPS age: 400s", with
            // no stale marker.
            if (snap.gps_lat != null && snap.gps_lon != null) {
                appendLine("GPS (device): ${snap.gps_lat}, ${snap.gps_lon} ±${snap.gps_accuracy_m ?: "?"}m")
                snap.gps_provider?.let { appendLine("GPS source: $it") }
                snap.gps_age_sec?.let { appendLine("GPS age: ${it}s") }
            }
            // Scan results and ARP neighbors are indented two spaces under their headings. Each
            // block is preceded by a blank line and is omitted entirely when its list is empty.
            if (snap.nearby_wifi.isNotEmpty()) {
                appendLine()
                appendLine("NEARBY WI-FI (scan)")
                snap.nearby_wifi.forEach { appendLine("  $it") }
            }
            if (snap.lan_neighbors.isNotEmpty()) {
                appendLine()
                appendLine("SAME-NETWORK DEVICES (ARP)")
                appendLine("(Other phones/PCs on your LAN — may include hostnames like DESKTOP-…)")
                snap.lan_neighbors.forEach { appendLine("  $it") }
            }
            appendLine()
            appendLine("YOUR DEVICE")
            if (snap.device_model.isNotBlank()) appendLine("Model: ${snap.device_model}")
            snap.device_name?.let { appendLine("Device name: $it") }
            snap.device_hostname?.let { appendLine("Hostname: $it") }
            if (snap.android_version.isNotBlank()) appendLine("Android: ${snap.android_version}")
            snap.phone_line?.let { appendLine("Your line (if exposed by SIM): $it") }
            snap.network_operator_code?.let { appendLine("Operator MCC/MNC: $it") }
            snap.sim_operator?.let { appendLine("SIM operator: $it") }
            snap.sim_operator_code?.let { appendLine("SIM MCC/MNC: $it") }
            snap.cell_tower?.let { appendLine("Cell tower: $it") }
            snap.link_addresses?.let { appendLine("All link IPs: $it") }
            snap.android_id?.let { appendLine("Android ID (device): $it") }
            snap.security_patch?.let { appendLine("Security patch: $it") }
            snap.build_fingerprint?.let { appendLine("Build fingerprint: $it") }
            snap.battery_pct?.let { appendLine("Battery at alert: $it%") }
            snap.screen_locked?.let { appendLine("Screen locked: ${if (it) "yes" else "no"}") }
            // This line is printed even when timezone is blank, unlike the matching display row.
            appendLine("Timezone: ${snap.timezone}")
            if (snap.locale_country.isNotBlank()) appendLine("Locale country: ${snap.locale_country}")
            snap.active_persona?.let { appendLine("Active profile: $it") }
            if (snap.app_version.isNotBlank()) appendLine("Void Walker: ${snap.app_version}")
            // The snapshot's detail is printed only when it adds something. It is skipped when
            // blank or when identical to the event detail already printed under DETECTION.
            if (snap.detection_detail.isNotBlank() && snap.detection_detail != event.detail) {
                appendLine("Sensor detail: ${snap.detection_detail}")
            }
            snap.capture_limits?.let {
                appendLine()
                appendLine("CAPTURE LIMITS")
                appendLine(it)
            }
        } else {
            appendLine("NETWORK / DEVICE")
            appendLine("(No snapshot captured for this event)")
        }

        appendLine()
        appendLine("---")
        appendLine("Generated by Void Walker for your records.")
        appendLine("Filing tips: IC3.gov (cybercrime), local police non-emergency, carrier fraud desk, venue security.")
        appendLine("Include Event ID + timestamps. GPS/IP coords are approximate — verify before legal use.")
        appendLine("Verify all details before filing with law enforcement, IC3, carrier, or venue security.")
    }

    /**
     * Produces a one-line summary. It starts with the canary name and appends the available parts
     * joined by " · ". Without a snapshot, or with no usable parts, the result is the canary name
     * alone.
     */
    fun summaryLine(event: TripEvent): String {
        val snap = event.snapshot ?: return event.canary
        val parts = buildList {
            // add on a MutableList returns true, so the let result is non-null and the elvis
            // fallback runs only when ip_country is null. In that case the cell network country is
            // used with a "cell:" prefix, e.g. "cell:us".
            snap.ip_country?.let { add(it) } ?: snap.network_country?.let { add("cell:$it") }
            snap.wifi_ssid?.let { add(it) }
            snap.public_ip?.let { add(it) }
            if (snap.lan_neighbors.isNotEmpty()) add("${snap.lan_neighbors.size} LAN device(s)")
        }
        // Example: canary "door", ip_country "US", SSID "Home", no public IP and two neighbors
        // gives "door · US · Home · 2 LAN device(s)".
        return if (parts.isEmpty()) event.canary else "${event.canary} · ${parts.joinToString(" · ")}"
    }

    /**
     * Only "test" and "simulated" get drill labels. Any other source string is reported as a live
     * detection.
     */
    private fun sourceLabel(source: String): String = when (source) {
        "test" -> "test / drill"
        "simulated" -> "simulated drill"
        else -> "live detection"
    }

    /**
     * Known response codes map to readable phrases. Any unknown code is printed exactly as stored
     * rather than hidden.
     */
    private fun responseLabel(response: String): String = when (response) {
        "deploy_decoys" -> "deploy decoys"
        "deploy_and_cut" -> "decoys + cut entry"
        "full_panic" -> "full panic"
        "false_alarm" -> "false alarm / ignore"
        "ask" -> "prompted (user chose)"
        else -> response
    }

    /**
     * Both report timestamps come from the same event.at string; only the zone differs. The local
     * one depends on the device's default zone when the report is generated, not when the event
     * happened.
     */
    private fun formatUtc(iso: String): String = format(iso, ZoneId.of("UTC"))

    private fun formatLocal(iso: String): String = format(iso, ZoneId.systemDefault())

    /**
     * Picks a unit by size, using integer division that truncates: 45 gives " (45s old)", 125
     * gives " (2m old)", and 7300 gives " (2h old)". The leading space lets callers append the
     * result directly.
     */
    private fun formatGpsAge(ageSec: Long): String = when {
        ageSec < 60 -> " (${ageSec}s old)"
        ageSec < 3600 -> " (${ageSec / 60}m old)"
        else -> " (${ageSec / 3600}h old)"
    }

    /**
     * Instant.parse accepts only an ISO-8601 instant with a zone offset or Z. If parsing or
     * formatting throws, runCatching falls back to the original string, so a bad timestamp still
     * shows up instead of failing the whole report. The z pattern letter adds the zone's short
     * name.
     */
    private fun format(iso: String, zone: ZoneId): String = runCatching {
        val instant = Instant.parse(iso)
        DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z").withZone(zone).format(instant)
    }.getOrDefault(iso)
}
