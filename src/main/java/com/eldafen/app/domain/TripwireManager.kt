/*
 * Keeps the tripwire (canary) list stored in the app config, and every edit rewrites the config
 * through configStore.update with a copied list. Rearming and disabling then notify
 * TripwireMonitorService so its state follows the stored flags. Adding or toggling a tripwire also
 * sets active_coverage to "custom".
 */
package com.eldafen.app.domain

import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ConfigStore
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.data.Tripwire
import com.eldafen.app.data.VoidConfig
import com.eldafen.app.engine.TripwireMonitorService
import java.time.Instant
import java.util.UUID

class TripwireManager {
    /**
     * A getter, so the store is fetched from the app instance on each access rather than captured
     * at construction.
     */
    private val configStore get() = EldaFenApp.instance.configStore

    fun list(): List<Tripwire> = configStore.load().tripwires

    fun add(label: String): Tripwire {
        val tw = Tripwire(
            id = UUID.randomUUID().toString().replace("-", "").take(16),
            label = label,
            created = Instant.now().toString(),
        )
        configStore.update { cfg ->
            cfg.copy(tripwires = cfg.tripwires + tw, active_coverage = "custom")
        }
        return tw
    }

    fun clear() {
        configStore.update { it.copy(tripwires = emptyList()) }
    }

    /** Remove only manually added canaries; preset armor stays. */
    fun clearCustomOnly() {
        configStore.update { cfg ->
            cfg.copy(
                tripwires = cfg.tripwires.filter { it.preset || it.id in PresetTripwires.presetIds() },
            )
        }
    }

    fun restorePresets() {
        configStore.restorePresets()
    }

    fun resetTriggered() {
        configStore.update { cfg ->
            cfg.copy(tripwires = cfg.tripwires.map { tw ->
                tw.copy(triggered = false, triggered_at = null)
            })
        }
        // The monitor is notified only after every trigger flag is cleared in the store.
        TripwireMonitorService.onCanariesRearmed(fullReset = true)
    }

    /** Clear triggered state for one canary without wiping other armor. */
    fun rearmCanary(id: String) {
        configStore.update { cfg ->
            cfg.copy(tripwires = cfg.tripwires.map { tw ->
                if (tw.id == id) tw.copy(triggered = false, triggered_at = null) else tw
            })
        }
        TripwireMonitorService.onCanariesRearmed(fullReset = false, singleCanaryId = id)
    }

    /** Marks the canary with [id] as triggered, or every canary when [id] is null. */
    fun markTriggered(id: String? = null) {
        configStore.update { cfg ->
            cfg.copy(tripwires = cfg.tripwires.map { tw ->
                when {
                    // Non-matching ids pass through unchanged, and a null id sends every tripwire
                    // to the else branch.
                    id != null && tw.id != id -> tw
                    else -> tw.copy(triggered = true, triggered_at = Instant.now().toString())
                }
            })
        }
    }

    fun setPresetEnabled(id: String, enabled: Boolean) {
        configStore.update { cfg ->
            cfg.copy(
                tripwires = cfg.tripwires.map { tw ->
                    if (tw.id != id) tw
                    else if (enabled) tw.copy(enabled = true)
                    else tw.copy(enabled = false, triggered = false, triggered_at = null)
                },
                active_coverage = "custom",
            )
        }
        // Disabling also clears the trigger flags above and drops the monitor's cooldown for this
        // id, while enabling leaves both alone.
        if (!enabled) TripwireMonitorService.clearCanaryCooldown(id)
    }

    fun enabledCount(): Int = list().count { it.enabled }
}
