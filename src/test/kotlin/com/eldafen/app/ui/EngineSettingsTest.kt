package com.eldafen.app.ui

import com.eldafen.app.EldaFenApp
import com.eldafen.app.ui.settings.SettingsScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EldaFenApp::class)
class EngineSettingsTest {

    private fun config() = EldaFenApp.instance.configStore.config.value

    @Test
    fun engineControlsWriteTheConfigClampedAndTheGuideOpensAndCloses() {
        val screen = UiScreen { SettingsScreen() }

        screen.tap("FULL PANIC")
        assertEquals("full_panic", config().trip_response_default)
        assertTrue(screen.texts().toString(), "✓ FULL PANIC" in screen.texts())

        // Void burst minutes, then the daily cap: each keystroke is clamped into range.
        screen.type(0, "500")
        assertEquals(180, config().void_mode_minutes)
        screen.type(1, "5")
        assertEquals(10, config().data_cap_mb_per_day)

        screen.tap("PARANOID")
        assertEquals("paranoid", config().monitor_sensitivity)

        assertTrue(config().rune_pipe_mode)
        screen.tap("Classic Rune")
        assertFalse(config().rune_pipe_mode)

        screen.tap("Everyday user guide")
        assertTrue(screen.texts().toString(), "What Void Walker is" in screen.texts())
        screen.tap("Back to Engine")
        assertTrue("FULL PANIC" in screen.texts() || "✓ FULL PANIC" in screen.texts())
    }
}
