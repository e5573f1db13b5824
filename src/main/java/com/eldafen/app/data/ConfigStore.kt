/*
 * Persists VoidConfig as pretty-printed JSON under filesDir and mirrors the last saved value in a
 * StateFlow. The flow is seeded by load at construction. save writes the file, then publishes to
 * the flow. update, ensurePresets and restorePresets read the flow's value and go through save.
 * ensurePresets merges preset tripwires, then renames legacy event labels, then compacts the
 * trip-event log, saving only when something changed. All synchronized methods share the instance
 * lock.
 */
package com.eldafen.app.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class ConfigStore(context: Context) {
    /**
     * mkdirs runs at construction so later writeText has a directory, and an existing directory is
     * fine.
     */
    private val root = File(context.filesDir, "void-walker").apply { mkdirs() }
    private val configFile = File(root, "config.json")

    private val json = Json {
        // Lets files holding fields VoidConfig lacks still decode instead of falling back to
        // defaults.
        ignoreUnknownKeys = true
        prettyPrint = true
    }

    /**
     * load runs during construction, so configFile and json must be declared above this line or
     * they would still be null.
     */
    private val _config = MutableStateFlow(load())
    val config: StateFlow<VoidConfig> = _config.asStateFlow()

    fun exists(): Boolean = configFile.exists()

    // Locked with save, so a read never meets a half-written file from another thread.
    @Synchronized
    fun load(): VoidConfig {
        if (!configFile.exists()) return VoidConfig()
        return runCatching {
            json.decodeFromString<VoidConfig>(configFile.readText())
        }.getOrElse { VoidConfig() }
    }

    @Synchronized
    fun save(config: VoidConfig) {
        // The file is written before the flow is updated, so if writeText throws, observers keep
        // the old value.
        configFile.writeText(json.encodeToString(config))
        _config.value = config
    }

    // Read and save run under one lock, so concurrent updates (the enricher's thread) are not lost.
    @Synchronized
    fun update(block: (VoidConfig) -> VoidConfig) {
        // block receives the in-memory value, not a fresh read of the file.
        save(block(_config.value))
    }

    @Synchronized
    fun ensurePresets() {
        val current = _config.value
        val presets = PresetTripwires.defaults()
        val presetById = presets.associateBy { it.id }
        val merged = when {
            current.tripwires.isEmpty() -> presets
            else -> {
                // Existing tripwires with a preset id get fresh label and description and
                // preset=true, keeping their other fields. Absent presets are appended. For
                // example, [custom A, x(old label)] with presets [x, y] becomes [A, x(new label),
                // y].
                val missing = presets.filter { it.id !in current.tripwires.map { it.id }.toSet() }
                val updated = current.tripwires.map { t ->
                    val preset = presetById[t.id]
                    if (preset != null) {
                        t.copy(label = preset.label, description = preset.description, preset = true)
                    } else {
                        t
                    }
                }
                updated + missing
            }
        }
        // Data-class equality skips the write when the merge changed nothing.
        if (merged != current.tripwires) {
            save(current.copy(tripwires = merged))
        }
        // Both steps read _config afresh, so they see the merge just saved, and they run under
        // this call's lock.
        migrateLegacyLabels()
        compactTripEventLog()
    }

    private fun compactTripEventLog() {
        val current = _config.value
        // Saves only when compaction changed the number of events.
        val compacted = TripEventLogger.compactStorage(current.trip_events)
        if (compacted.size != current.trip_events.size) {
            save(current.copy(trip_events = compacted))
        }
    }

    // Renames events still carrying the old Wi-Fi canary name to the current preset label.
    private fun migrateLegacyLabels() {
        val current = _config.value
        // first throws if no default has this id.
        val wifiLabel = PresetTripwires.defaults().first { it.id == "preset-wifi-probe" }.label
        val legacy = "Coffee-shop Wi-Fi"
        if (current.trip_events.any { it.canary == legacy }) {
            save(
                current.copy(
                    trip_events = current.trip_events.map { e ->
                        if (e.canary == legacy) e.copy(canary = wifiLabel) else e
                    },
                ),
            )
        }
    }

    @Synchronized
    fun restorePresets() {
        val current = _config.value
        val presets = PresetTripwires.defaults()
        val presetIds = PresetTripwires.presetIds()
        // Keeps only user tripwires: not flagged preset and not using a preset id.
        val custom = current.tripwires.filter { it.preset != true && it.id !in presetIds }
        // Each preset is reset to its default but keeps the enabled, triggered and triggered_at
        // values of an existing tripwire with the same id. Presets come in default order, with
        // custom ones after.
        val restored = presets.map { preset ->
            val existing = current.tripwires.find { it.id == preset.id }
            existing?.let {
                preset.copy(
                    enabled = it.enabled,
                    triggered = it.triggered,
                    triggered_at = it.triggered_at,
                )
            } ?: preset
        }
        save(current.copy(tripwires = restored + custom))
    }
}
