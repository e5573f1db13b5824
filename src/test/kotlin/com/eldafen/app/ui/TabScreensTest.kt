package com.eldafen.app.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ScheduleWindow
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.home.HomeScreen
import com.eldafen.app.ui.personas.PersonasScreen
import com.eldafen.app.ui.schedule.ScheduleScreen
import com.eldafen.app.ui.settings.TrustedWifiSection
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = EldaFenApp::class)
class TabScreensTest {

    private fun config() = EldaFenApp.instance.configStore.config.value

    @Test
    fun homeArmourChipArmsBothHalvesAndStopTurnsAllOff() {
        val screen = UiScreen {
            val ctx = LocalContext.current
            HomeScreen(modeController = remember { ModeController(ctx) })
        }
        assertTrue(screen.texts().toString(), "Full Armor of God : Off" in screen.texts())

        screen.tap("Full Armor of God")
        assertEquals("cover-me", config().active_coverage)
        assertTrue(config().shadow_enabled && config().smart_armed)
        assertTrue(screen.texts().toString(), "Full Armor of God : Activated" in screen.texts())

        screen.tap("Stop Void Walker")
        assertEquals("", config().active_coverage)
        assertFalse(config().shadow_enabled || config().smart_armed)
        assertTrue("Full Armor of God : Off" in screen.texts())
    }

    @Test
    fun homeAdvancedModesRunOneHalfAloneOrANarrowerProfile() {
        val screen = UiScreen {
            val ctx = LocalContext.current
            HomeScreen(modeController = remember { ModeController(ctx) })
        }
        screen.tap("Advanced modes")
        screen.tap("Decoy traffic · off")
        assertTrue(config().shadow_enabled)
        assertFalse(config().smart_armed)
        assertTrue(screen.texts().toString(), "Full Armor of God : Incomplete" in screen.texts())

        screen.tap("Public Wi-Fi")
        assertEquals("public-wifi", config().active_coverage)
        val presets = config().tripwires.filter { it.preset }
        assertEquals(setOf("preset-wifi-probe", "preset-dns-mismatch"), presets.filter { it.enabled }.map { it.id }.toSet())
    }

    @Test
    fun decoyIdRosterComesFromTheAssetsAndATapActivatesOne() {
        val screen = UiScreen { PersonasScreen() }
        assertTrue(screen.texts().toString(), listOf("✓ Ghost US", "Ghost EU", "Night Owl").all { it in screen.texts() })

        screen.tap("Night Owl")
        assertEquals("night-owl", config().active_persona)
        assertTrue("✓ Night Owl" in screen.texts() && "Ghost US" in screen.texts())
    }

    @Test
    fun patrolWindowIsSavedToTheConfigAndClearedAgain() {
        val screen = UiScreen { ScheduleScreen() }
        screen.type(0, "SAT")
        screen.tap("ADD WINDOW")
        assertEquals(listOf(ScheduleWindow("sat", "09:00", "17:00", "ghost-us", "shadow")), config().schedule)
        assertTrue(screen.texts().toString(), "sat 09:00–17:00 · ghost-us (shadow)" in screen.texts())

        screen.tap("CLEAR ALL WINDOWS")
        assertTrue(config().schedule.isEmpty())
        assertTrue("Patrol idle" in screen.texts())
    }

    @Test
    fun trustedWifiIsSavedUnderTheFieldTheMonitorReads() {
        val screen = UiScreen {
            val cfg by EldaFenApp.instance.configStore.config.collectAsState()
            TrustedWifiSection(cfg.trusted_wifi_ssids)
        }
        screen.type(0, "HomeNet")
        screen.tap("ADD NETWORK")
        assertEquals(listOf("HomeNet"), config().trusted_wifi_ssids)

        // A second add of the same name is refused and nothing is written.
        screen.type(0, "HomeNet")
        screen.tap("ADD NETWORK")
        assertEquals(listOf("HomeNet"), config().trusted_wifi_ssids)
        assertTrue(screen.texts().toString(), "\"HomeNet\" is already saved." in screen.texts())

        screen.tap("Remove")
        assertTrue(config().trusted_wifi_ssids.isEmpty())
    }
}
