/*
 * Routes mode changes and tripwire events to the engine services. Each mode flag is saved through
 * the shared config store before the matching service is started, synced or stopped. A tripwire
 * hit enters through handleTripwireHit and gets an event id. routeTripResponse then picks decoys,
 * full panic or a prompt from the saved policy, and the chosen handler logs its response against
 * that id. Test and simulated hits set a drill flag and clear latched triggers. The decoy, cut,
 * panic and false-alarm handlers clear them again, so a drill leaves no tripwire marked as
 * triggered.
 */
package com.eldafen.app.domain

import android.app.NotificationManager
import android.content.Context
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ConfigStore
import com.eldafen.app.data.CoverageProfiles
import com.eldafen.app.data.PresetTripwires
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.data.TripResponse
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitor
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.trip.TripResponseActivity

/**
 * Central mode switcher.
 * UI / receiver / alarm scheduler go through this controller instead of invoking engines directly.
 */
class ModeController(private val context: Context) {

    /**
     * The getter runs on every access, so each call reaches the store the application singleton
     * holds at that moment.
     */
    private val configStore: ConfigStore
        get() = EldaFenApp.instance.configStore

    /**
     * Ends a drill without logging any response; it does nothing unless beginDrill ran since the
     * last finish.
     */
    fun cancelDrillIfNeeded() {
        finishDrillIfNeeded()
    }

    fun startVoidMode() {
        ChaffForegroundService.startVoid(context)
    }

    fun toggleShadow(enable: Boolean) {
        configStore.update { it.copy(shadow_enabled = enable) }
        // The flag is persisted first, then the service is acted on; turning shadow off stops the
        // chaff service with kill rather than syncing it.
        if (enable) ChaffForegroundService.syncShadow(context) else ChaffForegroundService.kill(context)
    }

    fun armSmart(armed: Boolean) {
        configStore.update { it.copy(smart_armed = armed) }
        // sync is called after the update so it runs against the newly saved smart_armed value.
        TripwireMonitorService.sync(context)
    }

    /** Clear tripwire / disarm auto-cover and stop background monitoring. */
    fun disarmAutoCover() {
        // All three fields are cleared in one update; an empty active_coverage means no profile is
        // applied, which applyCoverageProfile compares against.
        configStore.update {
            it.copy(
                shadow_enabled = false,
                smart_armed = false,
                active_coverage = ""
            )
        }
        ChaffForegroundService.kill(context)
        TripwireMonitorService.stop(context)
    }

    fun applyCoverageProfile(profileId: String) {
        val cfg = configStore.load()
        // Applying the profile that is already active works as a toggle. For example, if
        // active_coverage is "cover-me" and profileId is "cover-me", everything is disarmed and
        // nothing is reapplied.
        if (cfg.active_coverage == profileId) {
            disarmAutoCover()
            return
        }
        // An unknown id returns without changing the config or any service.
        val profile = CoverageProfiles.byId(profileId) ?: return
        configStore.update { current ->
            current.copy(
                shadow_enabled = profile.enableShadow,
                smart_armed = profile.armSmart,
                active_coverage = profileId,
                tripwires = current.tripwires.map { tw ->
                    if (tw.preset || PresetTripwires.presetIds().contains(tw.id)) {
                        // A preset tripwire (flagged preset, or carrying a preset id) stays
                        // enabled only if the profile lists it. Switching one off also clears its
                        // triggered flag and time, so no stale hit remains.
                        val on = profile.presetIds.contains(tw.id)
                        if (on) tw.copy(enabled = true) else tw.copy(enabled = false, triggered = false, triggered_at = null)
                    } else {
                        // Every non-preset tripwire is enabled by any profile, whatever its preset
                        // list says.
                        tw.copy(enabled = true)
                    }
                }
            )
        }
        // The shadow service is started when the profile enables it and stopped otherwise.
        if (profile.enableShadow) ChaffForegroundService.syncShadow(context) else ChaffForegroundService.kill(context)
        // Monitor sync follows the config write so it sees the profile's smart_armed value.
        TripwireMonitorService.sync(context)
    }

    /** Simulate current-network fingerprint trips (non-destructive). */
    fun simulateIntrusion() {
        // A null SSID from the fresh monitor becomes the literal text "not connected".
        val ssid = TripwireMonitor(context).currentWifiSsid() ?: "not connected"
        val label = "Current Wi-Fi"
        val detail = "Connected: $ssid"
        // The drill begins before logging, so any latched tripwire is cleared before this hit is
        // recorded.
        beginDrill()
        val eventId = TripEventLogger.logHit(label, detail, source = "simulated")
        // The label is rebuilt in the "label (live: detail)" form that the handlers split apart
        // again. Simulated hits always prompt and skip the auto-response policy.
        promptTripResponse("$label (live: $detail)", eventId)
    }

    /**
     * Tripwire hit — shows the response page, or auto-deploys decoys / full panic per settings.
     */
    fun handleTripwireHit(canaryLabel: String? = null, source: String = "live") {
        // Splits "Current Wi-Fi (live: Connected: x)" into label "Current Wi-Fi" and detail
        // "Connected: x". Null input gives "Tripwire" with empty detail. Input without the marker
        // keeps the whole string as the label, with empty detail.
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        val detail = canaryLabel?.substringAfter("(live: ", "")?.removeSuffix(")")?.trim().orEmpty()
        // Only test hits log a new event here. Live and simulated hits reuse the latest event's
        // id, which is null if nothing has been logged.
        if (source == "test" || source == "simulated") beginDrill()
        val eventId = when (source) {
            "test" -> TripEventLogger.logHit(
                canary = label,
                detail = detail.ifBlank { "Test trigger" },
                source = "test"
            )
            else -> TripEventLogger.latest()?.id
        }
        // The raw combined label is passed on, not the split one; each handler splits it again.
        routeTripResponse(canaryLabel, eventId)
    }

    private fun routeTripResponse(canaryLabel: String?, eventId: String? = null) {
        val cfg = configStore.load()
        // Any resolved value other than the two auto responses, including unexpected ones, falls
        // back to asking the user.
        when (TripResponse.resolve(cfg.trip_auto_lockdown, cfg.trip_response_default)) {
            "deploy_decoys" -> deployDecoys(canaryLabel, eventId)
            "full_panic" -> fullPanic(canaryLabel, eventId)
            else -> promptTripResponse(canaryLabel, eventId)
        }
    }

    /** Flood decoy traffic and show the decoys-deployed alert. */
    fun deployDecoys(canaryLabel: String? = null, eventId: String? = null) {
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        TripEventLogger.logResponse(
            canary = label,
            response = "deploy_decoys",
            eventId = eventId
        )
        // The response is logged before the flood and the alert, and the drill is finished last.
        ChaffForegroundService.smartFlood(context)
        ChaffForegroundService.showDecoysDeployedAlert(context, canaryLabel)
        finishDrillIfNeeded()
    }

    /** Decoys plus cut the observed network entry path. */
    fun deployDecoysAndCutEntry(canaryLabel: String? = null, eventId: String? = null) {
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        // Uses the snapshot stored with this event, or the latest event's snapshot when the id is
        // null or not found. A null snapshot still lets the blocker act on the live link.
        val snapshot = eventId?.let { TripEventLogger.findById(it)?.snapshot }
            ?: TripEventLogger.latest()?.snapshot
        // The blocker's summary text is both logged as the detail and shown in the alert.
        val detail = NetworkEntryBlocker.cutEntryPath(context, snapshot)
        TripEventLogger.logResponse(
            canary = label,
            response = "deploy_and_cut",
            detail = detail,
            eventId = eventId
        )
        ChaffForegroundService.smartFlood(context)
        ChaffForegroundService.showDecoysAndCutAlert(context, canaryLabel, detail)
        finishDrillIfNeeded()
    }

    /** Log the response and hand off to the lockdown helper's full panic. */
    fun fullPanic(canaryLabel: String? = null, eventId: String? = null) {
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        TripEventLogger.logResponse(
            canary = label,
            response = "full_panic",
            eventId = eventId
        )
        // The drill is cleared only after the panic hand-off returns.
        LockdownHelper.fullPanic(context, canaryLabel)
        finishDrillIfNeeded()
    }

    /**
     * Dismiss a false alarm, log it, re-arm the canary for future trips, and cancel any
     * tripwire alert notification still showing.
     */
    fun dismissFalseAlarm(canaryLabel: String? = null, eventId: String? = null) {
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        TripEventLogger.logResponse(
            canary = label,
            response = "false_alarm",
            detail = "False alarm / test — ignored",
            eventId = eventId
        )
        val manager = TripwireManager()
        val cfg = configStore.load()
        // Matches a tripwire by its label, ignoring case, or by its label appearing inside the raw
        // combined label, and takes the first match. With no match, all triggered states are reset
        // instead of re-arming one.
        val tw = cfg.tripwires.firstOrNull {
            it.label.equals(label, ignoreCase = true) ||
                (canaryLabel != null && canaryLabel.contains(it.label, ignoreCase = true))
        }
        if (tw != null) manager.rearmCanary(tw.id) else manager.resetTriggered()
        // Cancelling the alert is best effort; any failure is swallowed so the drill is still
        // finished.
        try {
            val nm = context.getSystemService(NotificationManager::class.java)
            nm?.cancel(ChaffForegroundService.ALERT_ID)
        } catch (_: Throwable) {
        }
        finishDrillIfNeeded()
    }

    /** Show notification + response screen for manual re-open or Simulate Intrusion. */
    fun promptTripResponse(canaryLabel: String? = null, eventId: String? = null) {
        val label = canaryLabel?.substringBefore(" (live:")?.trim() ?: canaryLabel ?: "Tripwire"
        // The same resolved id goes to the log, the notification and the screen, so all three
        // refer to one event.
        val id = eventId ?: TripEventLogger.latest()?.id
        TripEventLogger.logResponse(
            canary = label,
            response = "ask",
            eventId = id
        )
        ChaffForegroundService.showTripChoiceAlert(context, canaryLabel, id)
        // Unlike the response handlers, this does not finish a drill.
        TripResponseActivity.launch(context, canaryLabel, eventId = id)
    }

    /** Routes through trip response policy. */
    fun triggerSmartFlood(canaryLabel: String? = null) {
        // Uses the default source "live", so no drill starts and no new event is logged.
        handleTripwireHit(canaryLabel)
    }

    /** Hard stop: disarms auto-cover and stops the background services. */
    fun killSwitch() = disarmAutoCover()

    /** Schedule entry applies persona + mode. */
    fun applyScheduleWindow(persona: String, mode: String) {
        // The persona is saved even for an unrecognised mode. Matching ignores case, so "Smart"
        // works, and an unknown mode changes nothing else.
        configStore.update { it.copy(active_persona = persona) }
        when (mode.lowercase()) {
            "shadow" -> toggleShadow(true)
            "smart" -> {
                toggleShadow(true)
                // Smart mode turns shadow on first and then arms monitoring.
                armSmart(true)
            }
            "void" -> startVoidMode()
            "cover" -> applyCoverageProfile("cover-me")
        }
    }

    companion object {
        /**
         * Lives in the companion, so it is shared by all controller instances. Volatile makes a
         * drill started on one thread visible to a response handled on another.
         */
        @Volatile
        private var activeDrill: Boolean = false

        private fun beginDrill() {
            activeDrill = true
            // Surface the alarm UI/log in this drill even if a prior sensor was already latched.
            TripwireManager().resetTriggered()
        }

        /** Restore two-state integrity after a drill. */
        private fun finishDrillIfNeeded() {
            // Triggers are cleared only while a drill is active, so live hits keep their latched
            // state after a response.
            if (!activeDrill) return
            activeDrill = false
            TripwireManager().resetTriggered()
        }
    }
}
