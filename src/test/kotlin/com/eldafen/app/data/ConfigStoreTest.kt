/*
 * Checks ConfigStore's persistence of VoidConfig as JSON under the app's files directory, and its
 * preset maintenance. Tests write a config with save or update, run ensurePresets or
 * restorePresets, and read back through a new ConfigStore so the file rather than in-memory state
 * is asserted. The app-start test instead uses the store the application already built.
 */
package com.eldafen.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.EldaFenApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigStoreTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val file = File(context.filesDir, "void-walker/config.json")

    @Test
    fun appStartSeedsThePresetsIntoANewConfigFile() {
        // No save happens here: the test expects application startup to have created the file with
        // the presets in presetIds order.
        val store = EldaFenApp.instance.configStore
        assertTrue(file.exists())
        assertEquals(PresetTripwires.presetIds().toList(), store.load().tripwires.map { it.id })
    }

    @Test
    fun updateSavesToFileAndFlowAndUnreadableFileGivesDefaults() {
        val store = ConfigStore(context)
        store.update { it.copy(void_mode_minutes = 10, trusted_wifi_ssids = listOf("Home")) }
        assertEquals(10, store.config.value.void_mode_minutes)
        // A second ConfigStore on the same context reads the file, so this proves update wrote to
        // disk as well as to config.
        val reread = ConfigStore(context).load()
        assertEquals(10, reread.void_mode_minutes)
        assertEquals(listOf("Home"), reread.trusted_wifi_ssids)

        file.writeText("{ not json")
        // An unparseable file yields the default VoidConfig rather than an exception.
        assertEquals(VoidConfig(), ConfigStore(context).load())
    }

    @Test
    fun ensurePresetsMergesRenamesLegacyLabelAndCompactsEvents() {
        val store = ConfigStore(context)
        val custom = Tripwire(id = "c1", label = "Mine")
        val stale = Tripwire(id = PresetTripwires.DNS_MISMATCH, label = "old", enabled = false, triggered = true)
        val at = "2026-01-02T03:04:05Z"
        store.save(
            VoidConfig(
                tripwires = listOf(custom, stale),
                trip_events = listOf(
                    TripEvent(id = "e1", at = at, canary = "Coffee-shop Wi-Fi", snapshot = IntrusionSnapshot()),
                    TripEvent(id = "e2", at = at, canary = "DNS mismatch"),
                    TripEvent(id = "e3", at = at, canary = "DNS mismatch", snapshot = IntrusionSnapshot()),
                ),
            ),
        )
        // Expected outcome: the custom tripwire keeps first place, the stale preset keeps its
        // enabled and triggered state but gets its current label and preset flag, and the missing
        // presets follow in order.
        store.ensurePresets()

        val cfg = ConfigStore(context).load()
        assertEquals(
            listOf("c1", PresetTripwires.DNS_MISMATCH, PresetTripwires.WIFI_PROBE, PresetTripwires.AFTER_HOURS, PresetTripwires.PORT_SCAN),
            cfg.tripwires.map { it.id },
        )
        val dns = cfg.tripwires[1]
        assertEquals("DNS mismatch", dns.label)
        assertTrue(dns.preset && !dns.enabled && dns.triggered)
        // e2 has no snapshot and shares its canary and time with e3, which has one, so only e2 is
        // expected to go; e1 survives with its old canary label replaced.
        assertEquals(listOf("e1", "e3"), cfg.trip_events.map { it.id })
        assertEquals(PresetTripwires.CURRENT_WIFI_LABEL, cfg.trip_events[0].canary)
    }

    @Test
    fun restorePresetsPutsPresetsFirstKeepsTheirStateAndDropsRetiredOnes() {
        val store = ConfigStore(context)
        store.save(
            VoidConfig(
                tripwires = listOf(
                    Tripwire(id = "c1", label = "Mine"),
                    Tripwire(id = "preset-retired", label = "Old", preset = true),
                    Tripwire(id = PresetTripwires.AFTER_HOURS, label = "x", enabled = false, triggered_at = "t"),
                ),
            ),
        )
        store.restorePresets()

        val cfg = store.config.value
        // The retired entry is flagged preset but absent from presetIds, so it is dropped, and the
        // custom tripwire moves after the presets.
        assertEquals(PresetTripwires.presetIds().toList() + "c1", cfg.tripwires.map { it.id })
        val afterHours = cfg.tripwires.single { it.id == PresetTripwires.AFTER_HOURS }
        // The label is reset to the preset's while enabled and triggered_at carry over.
        assertEquals("After-hours activity", afterHours.label)
        assertEquals(false, afterHours.enabled)
        assertEquals("t", afterHours.triggered_at)
    }
}
