/*
 * Checks DnsWatch.evaluate, which takes a boolean flag, the current resolver list and the stored
 * baseline, and returns a state, a detail and, with no baseline, the servers to adopt.
 */
package com.eldafen.app.engine

import org.junit.Assert.assertEquals
import org.junit.Test

class DnsWatchTest {
    @Test
    fun firstServersBecomeTheBaselineAndOnlyARealChangeAlerts() {
        val first = DnsWatch.evaluate(false, listOf("8.8.4.4", "fe80::1%wlan0"), emptySet())
        assertEquals(setOf("8.8.8.8"), first.adoptBaseline)
        // A pair's secondary and a router on the same private /24 are no change.
        assertEquals("clear", DnsWatch.evaluate(false, listOf("8.8.8.8"), setOf("8.8.8.8")).state)
        assertEquals("clear", DnsWatch.evaluate(false, listOf("192.168.1.254"), setOf("192.168.1.1")).state)
        val moved = DnsWatch.evaluate(false, listOf("192.168.1.1"), setOf("8.8.8.8"))
        assertEquals("alert" to "8.8.8.8 → 192.168.1.1", moved.state to moved.detail)
        // With the first argument true, a moved resolver gives watching instead of alert.
        assertEquals("watching", DnsWatch.evaluate(true, listOf("10.0.0.1"), setOf("8.8.8.8")).state)
    }
}
