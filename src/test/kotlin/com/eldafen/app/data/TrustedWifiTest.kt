/*
 * Checks that TrustedWifi.add and remove compare SSIDs ignoring quotes, surrounding spaces and
 * case.
 */
package com.eldafen.app.data

import org.junit.Assert.assertEquals
import org.junit.Test

class TrustedWifiTest {
    @Test
    fun addNormalizesAndSkipsDuplicatesBlanksAndUnknown() {
        // Quotes and padding are stripped before storing, so this adds plain Home.
        var list = TrustedWifi.add(emptyList(), " \"Home \" ")
        assertEquals(listOf("Home"), list)
        list = TrustedWifi.add(list, "HOME")
        list = TrustedWifi.add(list, "  ")
        list = TrustedWifi.add(list, "<unknown ssid>")
        assertEquals(listOf("Home"), list)
    }

    @Test
    fun removeMatchesCaseInsensitively() {
        assertEquals(listOf("Cafe"), TrustedWifi.remove(listOf("Home", "Cafe"), "\"home\""))
    }
}
