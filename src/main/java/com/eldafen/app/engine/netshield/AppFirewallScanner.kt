/*
 * Builds firewall list entries for installed apps by joining a cached package catalog with per-UID
 * live traffic, rules and lifetime byte totals, and can open an app or its system settings page.
 * ensureCatalog fills the volatile catalog once and reuses it until invalidateCatalog clears it.
 * loadEntries reads that catalog and gathers lifetime totals for catalog UIDs plus every UID with
 * live traffic. It maps each row through entryFromRow, then appends rows for traffic UIDs absent
 * from the catalog. Totals come from TrafficStats, with a 30-day NetworkStats sum used only for
 * UIDs that TrafficStats reports as negative.
 */
package com.eldafen.app.engine.netshield

import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.provider.Settings
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.NetShieldDefaults
import com.eldafen.app.data.NetShieldEnvironment
import android.content.pm.PackageManager

/**
 * Lists installed apps with cached metadata (labels, icons, UIDs) + live traffic hints from [FirewallTrafficWatcher].
 */
class AppFirewallScanner(private val context: Context) {

    /**
     * One package's display metadata. Several packages can share a uid, so rows are not unique by
     * uid.
     */
    private data class CatalogRow(
        val packageName: String,
        val label: String,
        val uid: Int,
        val versionName: String,
        val icon: Drawable?,
        val isSystem: Boolean,
        val isHidden: Boolean,
    )

    /**
     * Null until the first build and again after invalidateCatalog. Volatile so a list published
     * by one thread is seen by the others.
     */
    @Volatile
    private var catalog: List<CatalogRow>? = null

    private val pm: PackageManager = context.packageManager

    /**
     * The next ensureCatalog call rescans PackageManager instead of returning the cached rows.
     */
    fun invalidateCatalog() {
        catalog = null
    }

    private fun ensureCatalog(): List<CatalogRow> {
        catalog?.let { return it }
        // A failed package query is not cached, so the next call retries.
        val installed: List<ApplicationInfo> = runCatching {
            @Suppress("DEPRECATION") pm.getInstalledApplications(PackageManager.GET_META_DATA)
        }.getOrElse { return emptyList() }
        val rows = installed.map { info ->
            val uid = info.uid
            // Both a failed package lookup and a null versionName end up as "?".
            val ver = runCatching {
                val pi = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getPackageInfo(
                        info.packageName,
                        PackageManager.PackageInfoFlags.of(0),
                    )
                } else {
                    @Suppress("DEPRECATION") pm.getPackageInfo(info.packageName, 0)
                }
                pi.versionName ?: "?"
            }.getOrDefault("?")
            // Here an updated system app also counts as system; the fallback rows built in
            // loadEntries check FLAG_SYSTEM only.
            val isSys = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0 ||
                (info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
            // isHidden means the package has no launcher intent, the same test launchApp relies
            // on.
            CatalogRow(
                packageName = info.packageName,
                label = pm.getApplicationLabel(info).toString(),
                uid = uid,
                versionName = ver,
                icon = runCatching { pm.getApplicationIcon(info) }.getOrNull(),
                isSystem = isSys,
                isHidden = pm.getLaunchIntentForPackage(info.packageName) == null,
            )
        }.sortedBy { it.label.lowercase() }
        catalog = rows
        return rows
    }

    fun loadEntries(
        rules: Map<String, AppFirewallRule>,
        whitelistMode: Boolean,
        env: NetShieldEnvironment,
        uidTraffic: Map<Int, FirewallTrafficWatcher.UidTraffic>,
        pollIntervalMs: Long = 1000L,
    ): List<FirewallAppEntry> {
        // The poll interval is floored at 500 ms and converted to seconds, so 1000 gives 1.0 and
        // 200 gives 0.5. It is only a fallback when a traffic sample has no positive interval of
        // its own.
        val intervalSec = pollIntervalMs.coerceAtLeast(500L) / 1000.0
        val rows = ensureCatalog()
        // Taking the union means UIDs that appear only in live traffic also get lifetime totals.
        val lifetime = loadUidLifetimeTotals(rows.map { it.uid }.toSet() + uidTraffic.keys)
        // Records every UID already covered by a catalog row. Rows sharing a uid each still get
        // their own entry.
        val seen = mutableSetOf<Int>()
        val entries = rows.map { row ->
            seen.add(row.uid)
            entryFromRow(row, rules, whitelistMode, env, uidTraffic, intervalSec, lifetime)
        }.toMutableList()
        // UIDs with live traffic that are missing from the catalog.
        for ((uid, _) in uidTraffic) {
            // add returns false for a UID already seen, so each uncatalogued UID is added at most
            // once.
            if (!seen.add(uid)) continue
            // For a shared UID only the first package is shown; a UID with no packages is skipped.
            val pkg = pm.getPackagesForUid(uid)?.firstOrNull() ?: continue
            val info = runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0))
                } else {
                    @Suppress("DEPRECATION") pm.getApplicationInfo(pkg, 0)
                }
            }.getOrNull() ?: continue
            // versionName is "?" because no PackageInfo is fetched on this path.
            val row = CatalogRow(
                packageName = pkg,
                label = pm.getApplicationLabel(info).toString(),
                uid = uid,
                versionName = "?",
                icon = runCatching { pm.getApplicationIcon(info) }.getOrNull(),
                isSystem = (info.flags and ApplicationInfo.FLAG_SYSTEM) != 0,
                isHidden = pm.getLaunchIntentForPackage(pkg) == null,
            )
            entries.add(entryFromRow(row, rules, whitelistMode, env, uidTraffic, intervalSec, lifetime))
        }
        return entries
    }

    private fun entryFromRow(
        row: CatalogRow,
        rules: Map<String, AppFirewallRule>,
        whitelistMode: Boolean,
        env: NetShieldEnvironment,
        uidTraffic: Map<Int, FirewallTrafficWatcher.UidTraffic>,
        intervalSec: Double,
        lifetime: Map<Int, Pair<Long, Long>>,
    ): FirewallAppEntry {
        val effective = NetShieldDefaults.ruleFor(row.packageName, rules)
        val blocked = NetShieldDefaults.isBlocked(row.packageName, rules, whitelistMode, env)
        val traffic = uidTraffic[row.uid]
        // True whenever the watcher has an entry for the UID, even if that UID is idle.
        val trafficKnown = traffic != null
        val sendingLive = traffic != null && traffic.sending
        val receivingLive = traffic != null && traffic.receiving
        val totals = lifetime[row.uid]
        val totalTx = totals?.first
        val totalRx = totals?.second
        // In whitelist mode a missing rule denies, as in isBlocked. In blacklist mode only an
        // explicit rule can deny a network.
        val allowWifi = if (whitelistMode) {
            // Whitelist with no rule: null == true is false, so the network is denied. Blacklist
            // with no rule: null != false is true, so it is allowed. An explicit allow_wifi =
            // false denies the network in both modes.
            rules[row.packageName]?.allow_wifi == true
        } else {
            rules[row.packageName]?.allow_wifi != false
        }
        val allowMobile = if (whitelistMode) {
            rules[row.packageName]?.allow_mobile == true
        } else {
            rules[row.packageName]?.allow_mobile != false
        }
        val active = traffic?.isActive ?: false
        // trafficKnown also turns true when only lifetime totals exist, so an idle app with
        // history still shows its data.
        return FirewallAppEntry(
            packageName = row.packageName,
            label = row.label,
            uid = row.uid,
            versionName = row.versionName,
            icon = row.icon,
            isSystem = row.isSystem,
            rule = effective,
            allowWifi = allowWifi,
            allowMobile = allowMobile,
            isBlockedOnCurrentTransport = blocked,
            isActive = active,
            sending = sendingLive,
            receiving = receivingLive,
            txRateLabel = traffic?.takeIf { sendingLive }?.let {
                // Rate labels exist only while the direction is live. The sample's own interval is
                // used when positive, otherwise the floored poll interval.
                FirewallTrafficWatcher.formatRateMbps(it.txDelta, if (it.intervalSec > 0) it.intervalSec else intervalSec)
            },
            rxRateLabel = traffic?.takeIf { receivingLive }?.let {
                FirewallTrafficWatcher.formatRateMbps(it.rxDelta, if (it.intervalSec > 0) it.intervalSec else intervalSec)
            },
            txTotalLabel = totalTx?.let { FirewallTrafficWatcher.formatBytes(it) },
            rxTotalLabel = totalRx?.let { FirewallTrafficWatcher.formatBytes(it) },
            trafficKnown = trafficKnown || totalTx != null || totalRx != null,
            isHidden = row.isHidden,
        )
    }

    /** Lifetime totals per UID from TrafficStats, falling back to 30 days of wifi+mobile NetworkStats. */
    private fun loadUidLifetimeTotals(uids: Set<Int>): Map<Int, Pair<Long, Long>> {
        val out = mutableMapOf<Int, Pair<Long, Long>>()
        val needNs = mutableSetOf<Int>()
        for (uid in uids) {
            val tx = TrafficStats.getUidTxBytes(uid)
            val rx = TrafficStats.getUidRxBytes(uid)
            // Both counters must be non-negative, because TrafficStats returns a negative value
            // when it has no data. Otherwise the UID falls back to NetworkStats.
            if (tx >= 0 && rx >= 0) out[uid] = tx to rx else needNs.add(uid)
        }
        // Skips the NetworkStatsManager query entirely when TrafficStats answered for every UID.
        if (needNs.isEmpty()) return out

        val nsm = context.getSystemService(NetworkStatsManager::class.java) ?: return out
        val end = System.currentTimeMillis()
        // The window is 30 × 24 × 60 × 60 × 1000 = 2,592,000,000 ms back from now.
        val start = end - 30L * 24 * 60 * 60 * 1000
        val txByUid = mutableMapOf<Int, Long>()
        val rxByUid = mutableMapOf<Int, Long>()
        fun accumulate(networkType: Int) {
            runCatching {
                // A failure on one network type is swallowed, so sums already gathered from the
                // other type are kept.
                nsm.querySummary(networkType, "", start, end).use { stats ->
                    val bucket = NetworkStats.Bucket()
                    while (stats.hasNextBucket()) {
                        stats.getNextBucket(bucket)
                        val uid = bucket.uid
                        // Buckets with negative UIDs or for UIDs TrafficStats already covered are
                        // ignored.
                        if (uid < 0 || uid !in needNs) continue
                        // Buckets from the wifi and mobile passes add into the same per-UID
                        // totals.
                        txByUid[uid] = (txByUid[uid] ?: 0L) + bucket.txBytes
                        rxByUid[uid] = (rxByUid[uid] ?: 0L) + bucket.rxBytes
                    }
                }
            }
        }
        @Suppress("DEPRECATION")
        accumulate(ConnectivityManager.TYPE_WIFI)
        @Suppress("DEPRECATION")
        accumulate(ConnectivityManager.TYPE_MOBILE)
        for (uid in needNs) {
            val tx = txByUid[uid]
            val rx = rxByUid[uid]
            // A UID with no buckets is left out, so its entry shows no total labels.
            if (tx != null || rx != null) {
                out[uid] = (tx ?: 0L) to (rx ?: 0L)
            }
        }
        return out
    }

    fun launchAppDetails(packageName: String) {
        // FLAG_ACTIVITY_NEW_TASK lets the start work from a non-Activity context.
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }
        context.startActivity(intent)
    }

    fun launchApp(packageName: String) {
        // A package without a launcher intent is silently ignored.
        val intent = context.packageManager.getLaunchIntentForPackage(packageName) ?: return
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        context.startActivity(intent)
    }
}
