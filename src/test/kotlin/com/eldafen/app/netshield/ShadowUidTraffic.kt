package com.eldafen.app.netshield

import android.net.TrafficStats
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Per-UID byte counters for tests; Robolectric's own TrafficStats reports none. */
@Implements(TrafficStats::class)
class ShadowUidTraffic {
    companion object {
        /** uid to (tx, rx) bytes; a missing uid reads as unsupported (-1). */
        val counters = ConcurrentHashMap<Int, Pair<Long, Long>>()

        @JvmStatic
        @Implementation
        fun getUidTxBytes(uid: Int): Long = counters[uid]?.first ?: -1L

        @JvmStatic
        @Implementation
        fun getUidRxBytes(uid: Int): Long = counters[uid]?.second ?: -1L

        @JvmStatic
        @Implementation
        fun getTotalTxBytes(): Long = counters.values.sumOf { it.first }

        @JvmStatic
        @Implementation
        fun getTotalRxBytes(): Long = counters.values.sumOf { it.second }
    }
}
