package com.eldafen.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.telephony.TelephonyManager
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.TripwireMonitor
import java.net.Inet4Address
import java.time.ZoneId
import java.util.Locale

class IntrusionContextCollector(private val context: Context) {
    private val monitor = TripwireMonitor(context)

    /**
     * Builds one snapshot of the device's current network, radio, location and build state. Fields
     * that cannot be read stay null.
     */
    fun collect(detectionDetail: String = ""): IntrusionSnapshot {
        val cfg = EldaFenApp.instance.configStore.load()
        val cm = context.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork
        // With no active network, link is null, so link_addresses, private_ip and gateway all
        // end up null.
        val link = network?.let { cm.getLinkProperties(it) }

        val ips = link?.linkAddresses?.mapNotNull { la ->
            (la.address as? Inet4Address)?.hostAddress
        }?.joinToString(", ")

        // Only the first IPv4 address is kept as private_ip.
        val localIp = link?.linkAddresses?.firstOrNull { it.address is Inet4Address }
            ?.address?.hostAddress
        // First route with an IPv4 gateway. It is also passed to formatLanNeighbors.
        val gateway = link?.routes?.firstOrNull { it.gateway != null && it.gateway is Inet4Address }
            ?.gateway?.hostAddress

        val tm = context.getSystemService(TelephonyManager::class.java)
        // Locale.US keeps the upper-casing independent of the device language. A blank ISO code is
        // stored as null, not as an empty string.
        val networkCountry = tm?.networkCountryIso?.uppercase(Locale.US)?.takeIf { it.isNotBlank() }
        val sim = tm?.simCountryIso?.uppercase(Locale.US)?.takeIf { it.isNotBlank() }
        val carrier = tm?.networkOperatorName?.takeIf { it.isNotBlank() }

        val arpRows = LanDiscovery.readArpTable()
        val lanNeighbors = LanDiscovery.formatLanNeighbors(arpRows, gateway)
        // Kept in a val because both wifi_bssid and the vendor lookup need it.
        val bssid = monitor.currentWifiBssid()
        val wifiLink = NetworkForensics.wifiLink(context)
        val gps = NetworkForensics.gpsFix(context)

        // The trim drops the trailing space when MODEL is empty. passive_only is always true.
        return IntrusionSnapshot(
            network_type = monitor.networkLabel(),
            wifi_ssid = monitor.currentWifiSsid(),
            wifi_bssid = bssid,
            dns_servers = monitor.dnsSummary(),
            vpn_active = monitor.isVpnActive(),
            private_ip = localIp,
            gateway = gateway,
            network_country = networkCountry,
            sim_country = sim,
            carrier = carrier,
            timezone = ZoneId.systemDefault().id,
            locale_country = Locale.getDefault().country.uppercase(Locale.US),
            detection_detail = detectionDetail,
            active_persona = cfg.active_persona,
            device_model = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            device_name = LanDiscovery.deviceName(context),
            device_hostname = LanDiscovery.localHostname(),
            android_version = Build.VERSION.RELEASE,
            app_version = "1.0.0-family-b624 (624)",
            phone_line = CellTowerCollector.phoneLineIfAvailable(context),
            network_operator_code = CellTowerCollector.operatorCode(context),
            cell_tower = CellTowerCollector.summary(context),
            link_addresses = ips.takeIf { !it.isNullOrBlank() },
            nearby_wifi = LanDiscovery.nearbyWifiAps(context),
            lan_neighbors = lanNeighbors,
            wifi_rssi_dbm = wifiLink?.rssiDbm,
            wifi_link_speed_mbps = wifiLink?.linkSpeedMbps,
            wifi_frequency_mhz = wifiLink?.frequencyMhz,
            ipv6_addresses = NetworkForensics.ipv6Summary(context),
            interface_name = NetworkForensics.interfaceName(context),
            mtu = NetworkForensics.mtu(context),
            network_metered = NetworkForensics.isMetered(context),
            captive_portal = NetworkForensics.captivePortal(context),
            internet_validated = NetworkForensics.validatedInternet(context),
            vpn_package = NetworkForensics.vpnPackage(context),
            gps_lat = gps?.lat,
            gps_lon = gps?.lon,
            gps_accuracy_m = gps?.accuracyM,
            gps_provider = gps?.provider,
            gps_age_sec = gps?.ageSec,
            android_id = NetworkForensics.androidId(context),
            security_patch = NetworkForensics.securityPatch(),
            build_fingerprint = NetworkForensics.buildFingerprint(),
            sim_operator = NetworkForensics.simOperatorName(context),
            sim_operator_code = NetworkForensics.simOperatorCode(context),
            battery_pct = NetworkForensics.batteryPct(context),
            screen_locked = NetworkForensics.screenLocked(context),
            bssid_vendor = MacVendorLookup.vendor(bssid),
            passive_only = true,
            capture_limits = LIMITS_NOTE,
            enrichment_pending = true,
        )
    }

    companion object {
        /**
         * The same fixed text is attached to every snapshot.
         */
        const val LIMITS_NOTE =
            "Captures network scene, GPS (if permitted), public IP geo/ASN, LAN neighbors (ARP/hostname/MAC vendor). " +
                "Cannot read a remote attacker's phone number or PC login. LAN devices appear only if they share your Wi-Fi."
    }
}
