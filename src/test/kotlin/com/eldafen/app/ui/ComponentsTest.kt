package com.eldafen.app.ui

import com.eldafen.app.ui.components.DataCapCard
import com.eldafen.app.ui.components.LegendCard
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class ComponentsTest {

    @Test
    fun legendOpensAndClosesOnTap() {
        val screen = UiScreen { LegendCard() }
        assertFalse(screen.texts().any { it.startsWith("Sync Stable") })

        screen.tap("Void Codex")
        assertTrue(screen.texts().toString(), screen.texts().any { it.startsWith("Sync Stable") })
        assertTrue("Hide Void Codex" in screen.texts())

        screen.tap("Hide Void Codex")
        assertFalse(screen.texts().any { it.startsWith("Sync Stable") })
    }

    @Test
    fun dataCapCountsOnlyTodaysBytesAndFlagsTheCap() {
        val mb = 1024L * 1024L
        val today = UiScreen { DataCapCard(bytesToday = 60 * mb, capMb = 50, capDay = LocalDate.now().toString()) }
        assertTrue(today.texts().toString(), "60.0 / 50 MB today" in today.texts())
        assertTrue("Cap reached — decoy engine pauses until tomorrow." in today.texts())

        // A count stored for another day is stale: the card starts the day from zero.
        val stale = UiScreen { DataCapCard(bytesToday = 60 * mb, capMb = 50, capDay = "2020-01-01") }
        assertTrue(stale.texts().toString(), "0.0 / 50 MB today" in stale.texts())
    }
}
