/*
 * Checks that applying a coverage profile arms shadow mode and smart arming, enables a chosen set
 * of tripwires, records the profile and starts two services, and that applying the same profile
 * again turns it off.
 */
package com.eldafen.app.domain

import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CoverageProfileTest {
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp

    @Test
    fun profileArmsItsArchAngelsAndReapplyingDisarms() {
        app.configStore.update { it.copy(tripwires = PresetTripwires.defaults()) }
        val custom = TripwireManager().add("Front door")
        val mc = ModeController(app)

        mc.applyCoverageProfile("public-wifi")

        var cfg = app.configStore.load()
        assertTrue(cfg.shadow_enabled && cfg.smart_armed)
        assertEquals("public-wifi", cfg.active_coverage)
        // Of the presets only wifi-probe and dns-mismatch stay on, and the custom tripwire added
        // before the profile stays enabled too.
        assertEquals(
            setOf("preset-wifi-probe", "preset-dns-mismatch", custom.id),
            cfg.tripwires.filter { it.enabled }.map { it.id }.toSet(),
        )
        // The shadow service is expected to start before the monitor sync.
        val started = listOf(shadowOf(app).nextStartedService, shadowOf(app).nextStartedService)
        assertEquals(
            listOf(ChaffForegroundService.ACTION_SHADOW, TripwireMonitorService.ACTION_SYNC),
            started.map { it.action },
        )

        mc.applyCoverageProfile("public-wifi")

        cfg = app.configStore.load()
        assertFalse(cfg.shadow_enabled || cfg.smart_armed)
        // Reapplying the active profile acts as a toggle and clears active_coverage to empty.
        assertEquals("", cfg.active_coverage)
    }
}
