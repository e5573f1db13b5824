/*
 * Looks up the device's current public IP address and its location and network details from two
 * web lookups in turn, and writes the result into a stored event snapshot through
 * TripEventLogger.patchSnapshot. enrich handles one event and resumePending handles a batch; both
 * launch on one shared IO scope and end in enrichNow, which tries the primary fetch, falls back to
 * the second, then patches the snapshot or only clears its pending flag. Both fetch functions map
 * their response into the same IpGeo shape. Blank strings, missing keys and zero coordinates
 * become null, so the merge keeps older values for them.
 */
package com.eldafen.app.data

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Public-IP enrichment for intrusion events. Looks up geolocation and network
 * details for the device's public IP and patches the stored snapshot of the
 * event through TripEventLogger:
 *   1. Tries ip-api.com first and ipwho.is as a fallback, each with a 10s
 *      connect/read timeout.
 *   2. Fills country / region / city / ISP / ASN / proxy / mobile-net /
 *      hosting fields, keeping the snapshot's value where a lookup has none.
 *   3. If both backends fail, the failure is logged and the snapshot's
 *      enrichment_pending flag is cleared.
 */
object IntrusionEnricher {

    private const val TAG = "IntrusionEnricher"

    /**
     * parseIpApi reads only keys named here, so a key added to parsing must also be added to this
     * list; "status" is needed for the success check.
     */
    private const val IP_API_FIELDS =
        "status,country,countryCode,region,regionName,city,zip,lat,lon,timezone,isp,org,as,asname,reverse,query,proxy,mobile,hosting"

    /**
     * SupervisorJob keeps one failed coroutine from cancelling the scope, so later enrich calls
     * still run; Dispatchers.IO suits the blocking execute calls below.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * One client serves both lookups. The 10 second limits apply separately to connecting and to
     * reads, so a whole request is not capped at 10 seconds.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Fire-and-forget enrichment. Returns immediately and runs the network
     * work in this object's own IO scope, independent of the caller's lifecycle.
     */
    fun enrich(eventId: String) {
        scope.launch { enrichNow(eventId) }
    }

    /**
     * Retries enrichment for events that are still marked as pending.
     */
    fun resumePending() {
        scope.launch {
            // Events are handled one after another in this single coroutine, so a slow lookup
            // delays every later event.
            for (id in TripEventLogger.pendingEnrichmentEventIds()) {
                enrichNow(id)
                // Spaces requests 1.2 seconds apart; the pause also follows the last event, so
                // three pending ids add 3.6 seconds of waiting.
                delay(1200)
            }
        }
    }

    private suspend fun enrichNow(eventId: String) {
        // The fallback runs only when the primary returns null: a non-2xx status, no body,
        // unparsable JSON, a non-success status or a thrown network error.
        val geo = fetchIpApi() ?: fetchIpWhoIs()
        if (geo == null) {
            Log.w(TAG, "IP enrichment failed for event $eventId")
            // Only the pending flag changes here; every stored location and network field keeps
            // its earlier value.
            markEnrichmentFailed(eventId)
            return
        }
        // A non-null lookup value replaces the stored one, and a null keeps it. For example, a
        // fallback result never carries reverse DNS or the proxy, mobile and hosting flags, so
        // those stay unchanged while enrichment_pending still becomes false.
        TripEventLogger.patchSnapshot(eventId) { snap ->
            snap.copy(
                public_ip = geo.publicIp ?: snap.public_ip,
                ip_country = geo.country ?: snap.ip_country,
                isp = geo.isp ?: snap.isp,
                is_proxy = geo.proxy ?: snap.is_proxy,
                is_mobile_net = geo.mobile ?: snap.is_mobile_net,
                ip_region = geo.region ?: snap.ip_region,
                ip_city = geo.city ?: snap.ip_city,
                ip_zip = geo.zip ?: snap.ip_zip,
                ip_lat = geo.lat ?: snap.ip_lat,
                ip_lon = geo.lon ?: snap.ip_lon,
                ip_timezone = geo.timezone ?: snap.ip_timezone,
                ip_org = geo.org ?: snap.ip_org,
                ip_asn = geo.asn ?: snap.ip_asn,
                ip_reverse_dns = geo.reverseDns ?: snap.ip_reverse_dns,
                ip_hosting = geo.hosting ?: snap.ip_hosting,
                enrichment_pending = false,
            )
        }
    }

    private fun markEnrichmentFailed(eventId: String) {
        TripEventLogger.patchSnapshot(eventId) { snap -> snap.copy(enrichment_pending = false) }
    }

    /**
     * Every field is nullable, and null means this source gave no value, which enrichNow's merge
     * reads as keep the stored value.
     */
    private data class IpGeo(
        val publicIp: String?,
        val country: String?,
        val region: String?,
        val city: String?,
        val zip: String?,
        val lat: Double?,
        val lon: Double?,
        val timezone: String?,
        val isp: String?,
        val org: String?,
        val asn: String?,
        val reverseDns: String?,
        val proxy: Boolean?,
        val mobile: Boolean?,
        val hosting: Boolean?,
    )

    /** Primary: ip-api.com/json. Returns null on any failure. */
    private fun fetchIpApi(): IpGeo? = runCatching {
        val req = Request.Builder()
            .url("https://ip-api.com/json/?fields=$IP_API_FIELDS")
            .get()
            .build()
        /**
         * use closes the response on every path. Because use and runCatching are inline, the early
         * returns inside leave fetchIpApi itself with null.
         */
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = JSONObject(body)
            // Any status other than success counts as a failed lookup, so the fallback is tried.
            if (json.optString("status") != "success") return null
            parseIpApi(json)
        }
    }.getOrNull()

    private fun parseIpApi(json: JSONObject): IpGeo {
        // optString gives an empty string for a missing key, so isNotBlank serves as the presence
        // check throughout this parser.
        val cc = json.optString("countryCode")
        val cn = json.optString("country")
        // Name and code are joined when both exist: "Germany" with "DE" gives "Germany (DE)".
        // Either one alone is used as it is.
        val country = when {
            cn.isNotBlank() && cc.isNotBlank() -> "$cn ($cc)"
            cn.isNotBlank() -> cn
            cc.isNotBlank() -> cc
            else -> null
        }
        val regionName = json.optString("regionName").takeIf { it.isNotBlank() }
        val regionCode = json.optString("region").takeIf { it.isNotBlank() }
        // Regions combine the same way: "Bavaria" with "BY" gives "Bavaria (BY)".
        val region = when {
            regionName != null && regionCode != null -> "$regionName ($regionCode)"
            regionName != null -> regionName
            regionCode != null -> regionCode
            else -> null
        }
        // optDouble yields NaN for a missing or non-numeric key, and NaN and exactly 0.0 both
        // become null, so a real 0.0 coordinate is dropped too. The asn field takes "asname" only
        // when "as" is blank. has() keeps a missing flag as null, apart from a real false.
        return IpGeo(
            publicIp = json.optString("query").takeIf { it.isNotBlank() },
            country = country,
            region = region,
            city = json.optString("city").takeIf { it.isNotBlank() },
            zip = json.optString("zip").takeIf { it.isNotBlank() },
            lat = json.optDouble("lat").takeIf { !it.isNaN() && it != 0.0 },
            lon = json.optDouble("lon").takeIf { !it.isNaN() && it != 0.0 },
            timezone = json.optString("timezone").takeIf { it.isNotBlank() },
            isp = json.optString("isp").takeIf { it.isNotBlank() },
            org = json.optString("org").takeIf { it.isNotBlank() },
            asn = json.optString("as").takeIf { it.isNotBlank() }
                ?: json.optString("asname").takeIf { it.isNotBlank() },
            reverseDns = json.optString("reverse").takeIf { it.isNotBlank() },
            proxy = if (json.has("proxy")) json.optBoolean("proxy") else null,
            mobile = if (json.has("mobile")) json.optBoolean("mobile") else null,
            hosting = if (json.has("hosting")) json.optBoolean("hosting") else null,
        )
    }

    /** Fallback: ipwho.is. Returns null on any failure. */
    private fun fetchIpWhoIs(): IpGeo? = runCatching {
        val req = Request.Builder().url("https://ipwho.is/").get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) return null
            val body = resp.body?.string() ?: return null
            val json = JSONObject(body)
            // A missing success key counts as false, so the response is treated as a failure.
            if (!json.optBoolean("success", false)) return null
            val cc = json.optString("country_code")
            val cn = json.optString("country")
            val country = when {
                cn.isNotBlank() && cc.isNotBlank() -> "$cn ($cc)"
                cn.isNotBlank() -> cn
                cc.isNotBlank() -> cc
                else -> null
            }
            // This source gives one region string, so no code is joined on.
            val region = json.optString("region").takeIf { it.isNotBlank() }
            // If connection is absent, isp, org and asn all become null through the safe calls.
            val conn = json.optJSONObject("connection")
            // Timezone is accepted either as a plain string or as an object's id field, with the
            // string form checked first.
            IpGeo(
                publicIp = json.optString("ip").takeIf { it.isNotBlank() },
                country = country,
                region = region,
                city = json.optString("city").takeIf { it.isNotBlank() },
                zip = json.optString("postal").takeIf { it.isNotBlank() },
                lat = json.optDouble("latitude").takeIf { !it.isNaN() && it != 0.0 },
                lon = json.optDouble("longitude").takeIf { !it.isNaN() && it != 0.0 },
                timezone = (json.opt("timezone") as? String)?.takeIf { it.isNotBlank() }
                    ?: json.optJSONObject("timezone")?.optString("id")?.takeIf { it.isNotBlank() },
                isp = conn?.optString("isp")?.takeIf { it.isNotBlank() },
                org = conn?.optString("org")?.takeIf { it.isNotBlank() },
                asn = conn?.optString("asn")?.takeIf { it.isNotBlank() },
                // Reverse DNS and proxy/mobile/hosting flags are not taken from this source
                reverseDns = null,
                proxy = null,
                mobile = null,
                hosting = null,
            )
        }
    }.getOrNull()
}
