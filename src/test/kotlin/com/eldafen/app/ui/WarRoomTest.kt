package com.eldafen.app.ui

import com.eldafen.app.EldaFenApp
import com.eldafen.app.ui.tripwires.TripwiresScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EldaFenApp::class)
class WarRoomTest {

    private fun tripwires() = EldaFenApp.instance.configStore.config.value.tripwires

    @Test
    fun archangelsAreAddedDisarmedAndClearedAndTheLogPaneOpens() {
        val screen = UiScreen { TripwiresScreen() }
        val first = tripwires().first()
        assertTrue(first.preset && first.enabled)
        assertTrue(screen.texts().toString(), first.label in screen.texts())

        // Disarm the first preset with its switch.
        screen.toggle(0)
        assertFalse(tripwires().first { it.id == first.id }.enabled)

        screen.tap("Custom ArchAngels")
        screen.type(0, "  Garage camera ")
        screen.tap("ADD CUSTOM ARCHANGEL")
        assertTrue(tripwires().any { !it.preset && it.label == "Garage camera" })
        assertTrue(screen.texts().toString(), "Garage camera" in screen.texts())

        screen.tap("CLEAR CUSTOM ONLY")
        assertTrue(tripwires().none { it.label == "Garage camera" })
        assertEquals(1, tripwires().count { it.id == first.id })

        screen.tap("Demon Log")
        assertTrue(screen.texts().toString(), "Intrusion log" in screen.texts())
    }
}
