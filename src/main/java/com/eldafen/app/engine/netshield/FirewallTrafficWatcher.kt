/*
 * Measures how many bytes each app UID sent and received since the previous poll. Each `poll()`
 * builds cumulative transmit and receive totals per UID. It takes them from NetworkStatsManager
 * summaries when usage access is granted, then from TrafficStats. It subtracts the totals stored
 * by the previous poll in `lastSnapshot` and keeps only UIDs that moved. The first poll after
 * construction or `reset()` only records a baseline. The companion object turns byte deltas into
 * display strings.
 */
package com.eldafen.app.engine.netshield

import android.app.AppOpsManager
import android.app.usage.NetworkStats
import android.app.usage.NetworkStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.TrafficStats
import android.net.Uri
import android.os.Build
import android.os.Process
import android.provider.Settings

class FirewallTrafficWatcher(private val context: Context) {

    /**
     * One UID's byte deltas over one poll interval; the flags are set only when a delta reaches
     * the 64-byte threshold applied in poll.
     */
    data class UidTraffic(
        val sending: Boolean,
        val receiving: Boolean,
        val txDelta: Long,
        val rxDelta: Long,
        val intervalSec: Double = 2.0
    ) {
        val isActive get() = sending || receiving
        /**
         * Example: txDelta 500000 over 2.0 s gives 500000 × 8 / 2 = 2,000,000 bits/s; an interval
         * of zero or less yields 0.0.
         */
        val txBitsPerSec get() = if (intervalSec <= 0) 0.0 else txDelta * 8.0 / intervalSec
        val rxBitsPerSec get() = if (intervalSec <= 0) 0.0 else rxDelta * 8.0 / intervalSec
    }

    data class PollResult(
        val traffic: Map<Int, UidTraffic>,
        val usageAccessGranted: Boolean
    )

    private val pm: PackageManager = context.packageManager
    private val appOps: AppOpsManager? = context.getSystemService(AppOpsManager::class.java)
    private val networkStats: NetworkStatsManager? = context.getSystemService(NetworkStatsManager::class.java)
    /**
     * Maps each UID to its (tx, rx) cumulative byte totals as read by the previous poll.
     */
    private var lastSnapshot = mapOf<Int, Pair<Long, Long>>()
    /**
     * Lower bound for NetworkStats queries, so those totals count only traffic since construction
     * or the last reset.
     */
    private var sessionStartMs = System.currentTimeMillis()
    private var lastPollMs = 0L
    private var warmedUp = false

    /**
     * Checks the usage-stats app-op for this app's own UID; any mode other than MODE_ALLOWED, or a
     * missing AppOpsManager, counts as not granted.
     */
    fun hasUsageAccess(): Boolean {
        val ops = appOps ?: return false
        val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    /**
     * NEW_TASK lets this intent be started from a non-activity context.
     */
    fun usageAccessSettingsIntent(): Intent =
        Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
        }

    fun poll(pollIntervalMs: Long = 2000): PollResult {
        val usageOk = hasUsageAccess()
        val now = System.currentTimeMillis()
        // Measured gap clamped to 0.5–10 s, so a 30 s pause counts as 10.0; the first poll uses
        // the argument instead, 2000 → 2.0.
        val intervalSec = if (lastPollMs > 0) {
            ((now - lastPollMs) / 1000.0).coerceIn(0.5, 10.0)
        } else {
            pollIntervalMs / 1000.0
        }

        val absolute = mutableMapOf<Int, Pair<Long, Long>>()

        if (usageOk && networkStats != null) {
            absolute.putAll(gatherAbsoluteViaNetworkStats())
        }

        // TrafficStats readings replace NetworkStats totals for any UID that both sources report.
        absolute.putAll(gatherAbsoluteViaTrafficStats(absolute.keys))

        val out = mutableMapOf<Int, UidTraffic>()
        // Without a warmed-up baseline, the poll only stores the snapshot and returns empty
        // traffic.
        if (warmedUp && lastSnapshot.isNotEmpty()) {
            val minBytes = 64L
            absolute.forEach { (uid, cur) ->
                val prev = lastSnapshot[uid] ?: return@forEach
                // A total that shrank, for example after a counter reset, gives a delta of 0
                // rather than a negative one.
                val txDelta = (cur.first - prev.first).coerceAtLeast(0L)
                val rxDelta = (cur.second - prev.second).coerceAtLeast(0L)
                // Small nonzero deltas are still reported: tx 40 and rx 100 give sending false and
                // receiving true.
                if (txDelta == 0L && rxDelta == 0L) return@forEach
                out[uid] = UidTraffic(
                    sending = txDelta >= minBytes,
                    receiving = rxDelta >= minBytes,
                    txDelta = txDelta,
                    rxDelta = rxDelta,
                    intervalSec = intervalSec
                )
            }
        } else {
            warmedUp = true
        }

        // The snapshot is replaced on every poll, even when it is empty, so the next deltas
        // measure from now.
        lastSnapshot = absolute
        lastPollMs = now
        return PollResult(out, usageOk)
    }

    fun pollUidTraffic(pollIntervalMs: Long = 2000): Map<Int, UidTraffic> =
        poll(pollIntervalMs).traffic

    /**
     * Each call consumes a real poll and moves the baseline forward.
     */
    fun pollActiveUids(): Set<Int> =
        pollUidTraffic().filterValues { it.isActive }.keys

    fun isWarmedUp(): Boolean = warmedUp && lastSnapshot.isNotEmpty() && lastPollMs > 0

    /**
     * Clears the baseline, so the next poll warms up again and NetworkStats totals restart from
     * now.
     */
    fun reset() {
        lastSnapshot = emptyMap()
        warmedUp = false
        sessionStartMs = System.currentTimeMillis()
        lastPollMs = 0L
    }

    private fun gatherAbsoluteViaNetworkStats(): Map<Int, Pair<Long, Long>> {
        val statsMgr = networkStats ?: return emptyMap()
        val end = System.currentTimeMillis()
        // The query window starts at the later of the session start or seven days before now.
        val start = sessionStartMs.coerceAtLeast(end - 7L * 24 * 60 * 60 * 1000)
        val txByUid = mutableMapOf<Int, Long>()
        val rxByUid = mutableMapOf<Int, Long>()

        for (networkType in networkTypes()) {
            // A query failure for one network type is swallowed, and that type adds nothing to the
            // totals.
            runCatching {
                statsMgr.querySummary(networkType, "", start, end).use { bucketEnum ->
                    val bucket = NetworkStats.Bucket()
                    while (bucketEnum.hasNextBucket()) {
                        bucketEnum.getNextBucket(bucket)
                        val uid = bucket.uid
                        // Skips negative and aggregate UIDs; the remaining buckets are summed
                        // across every bucket and both network types.
                        if (uid < 0) continue
                        if (uid == NetworkStats.Bucket.UID_ALL
                            || uid == NetworkStats.Bucket.UID_REMOVED
                            || uid == NetworkStats.Bucket.UID_TETHERING
                        ) continue
                        txByUid[uid] = (txByUid[uid] ?: 0L) + bucket.txBytes
                        rxByUid[uid] = (rxByUid[uid] ?: 0L) + bucket.rxBytes
                    }
                }
            }
        }

        return (txByUid.keys + rxByUid.keys).associateWith { uid ->
            (txByUid[uid] ?: 0L) to (rxByUid[uid] ?: 0L)
        }
    }

    /**
     * On the first pass it probes every installed app's UID; after that, it probes only known UIDs
     * plus those already gathered.
     */
    private fun gatherAbsoluteViaTrafficStats(already: Set<Int>): Map<Int, Pair<Long, Long>> {
        val out = mutableMapOf<Int, Pair<Long, Long>>()
        val uids = if (lastSnapshot.isNotEmpty()) {
            lastSnapshot.keys + already
        } else {
            val installed = runCatching {
                pm.getInstalledApplications(PackageManager.GET_META_DATA).map { it.uid }.toSet()
            }.getOrDefault(emptySet())
            installed + already
        }
        for (uid in uids) {
            val tx = TrafficStats.getUidTxBytes(uid)
            val rx = TrafficStats.getUidRxBytes(uid)
            // Both counters negative means no data for this UID; a single negative counter is
            // clamped to 0.
            if (tx < 0 && rx < 0) continue
            out[uid] = tx.coerceAtLeast(0L) to rx.coerceAtLeast(0L)
        }
        return out
    }

    @Suppress("DEPRECATION")
    private fun networkTypes(): List<Int> =
        listOf(
            ConnectivityManager.TYPE_WIFI,
            ConnectivityManager.TYPE_MOBILE
        )

    companion object {
        // Example: 250,000 bytes over 2 s is 1,000,000 bits/s, which prints as "1.00 Mbps";
        // numbers follow the default locale.
        fun formatRateMbps(bytesDelta: Long, intervalSec: Double): String {
            if (bytesDelta <= 0 || intervalSec <= 0) return "0 Mbps"
            val bitsPerSec = bytesDelta * 8.0 / intervalSec
            val mbps = bitsPerSec / 1_000_000.0
            return when {
                mbps >= 10.0 -> "%.1f Mbps".format(mbps)
                mbps >= 1.0 -> "%.2f Mbps".format(mbps)
                mbps >= 0.01 -> "%.2f Mbps".format(mbps)
                mbps >= 0.001 -> "%.3f Mbps".format(mbps)
                else -> "under 0.001 Mbps"
            }
        }

        fun formatRate(bytesDelta: Long, intervalSec: Double): String =
            formatRateMbps(bytesDelta, intervalSec)

        // Uses 1024-based units, so 1536 bytes prints as "1.5 KB".
        fun formatBytes(bytes: Long): String {
            if (bytes <= 0) return "0 B"
            val kb = 1024.0
            val mb = kb * 1024.0
            val gb = mb * 1024.0
            return when {
                bytes >= gb -> "%.2f GB".format(bytes / gb)
                bytes >= mb -> "%.1f MB".format(bytes / mb)
                bytes >= kb -> "%.1f KB".format(bytes / kb)
                else -> "$bytes B"
            }
        }
    }
}
