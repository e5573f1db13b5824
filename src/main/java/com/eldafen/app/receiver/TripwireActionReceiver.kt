/*
 * Dispatches broadcasts by action string: tripwire responses go to LockdownHelper or
 * ModeController, and the simulate-intrusion and kill-switch intents go to ModeController. The
 * canary label and event id extras are read up front and are null when absent, then forwarded to
 * the handlers that take them. An action not matched by the when block does nothing.
 */
package com.eldafen.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.eldafen.app.domain.LockdownHelper
import com.eldafen.app.domain.ModeController

/**
 * Handles tripwire notification actions and the simulate-intrusion and
 * kill-switch security intents.
 */
class TripwireActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val canaryLabel = intent.getStringExtra(EXTRA_CANARY)
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        // A ModeController is built on every broadcast, even for the lockdown and panel actions
        // that never use it.
        val modeCtrl = ModeController(context)

        when (intent.action) {
            // ── Tripwire response intents ────────────────────────────────
            ACTION_LOCKDOWN -> {
                // The two lockdown actions differ only in openDataSettings.
                LockdownHelper.execute(context, canaryLabel, openDataSettings = false)
            }
            ACTION_LOCKDOWN_DATA -> {
                LockdownHelper.execute(context, canaryLabel, openDataSettings = true)
            }
            // Home and panel actions stop EldaFen first, then hand the user to a system screen.
            ACTION_GO_HOME -> {
                LockdownHelper.stopEldaFen(context)
                LockdownHelper.goHomeAndCloseWindows(context)
            }
            ACTION_WIFI_PANEL -> {
                LockdownHelper.stopEldaFen(context)
                LockdownHelper.openWifiPanel(context)
            }
            ACTION_DATA_PANEL -> {
                LockdownHelper.stopEldaFen(context)
                LockdownHelper.openMobileDataPanel(context)
            }
            // The ModeController tripwire actions receive both the canary label and the event id,
            // while LockdownHelper.execute takes only the label.
            ACTION_FULL_PANIC -> {
                modeCtrl.fullPanic(canaryLabel, eventId)
            }
            ACTION_DEPLOY_DECOYS -> {
                modeCtrl.deployDecoys(canaryLabel, eventId)
            }
            ACTION_DEPLOY_AND_CUT -> {
                modeCtrl.deployDecoysAndCutEntry(canaryLabel, eventId)
            }
            ACTION_FALSE_ALARM -> {
                modeCtrl.dismissFalseAlarm(canaryLabel, eventId)
            }

            // ── Security intents ─────────────────────────────────────────
            ACTION_SIMULATE_INTRUSION -> {
                modeCtrl.simulateIntrusion()
            }
            ACTION_KILL_SWITCH -> {
                modeCtrl.killSwitch()
            }
        }
    }

    companion object {
        /**
         * Senders must use these exact strings, because the when block compares actions by
         * equality and silently ignores any mismatch.
         */
        const val EXTRA_CANARY = "canary_label"
        const val EXTRA_EVENT_ID = "event_id"

        /**
         * The tripwire response actions share the TRIPWIRE_ prefix; the two security actions below
         * do not.
         */
        const val ACTION_LOCKDOWN = "com.eldafen.TRIPWIRE_LOCKDOWN"
        const val ACTION_LOCKDOWN_DATA = "com.eldafen.TRIPWIRE_LOCKDOWN_DATA"
        const val ACTION_GO_HOME = "com.eldafen.TRIPWIRE_GO_HOME"
        const val ACTION_WIFI_PANEL = "com.eldafen.TRIPWIRE_WIFI_PANEL"
        const val ACTION_DATA_PANEL = "com.eldafen.TRIPWIRE_DATA_PANEL"
        const val ACTION_FULL_PANIC = "com.eldafen.TRIPWIRE_FULL_PANIC"
        const val ACTION_DEPLOY_DECOYS = "com.eldafen.TRIPWIRE_DEPLOY_DECOYS"
        const val ACTION_DEPLOY_AND_CUT = "com.eldafen.TRIPWIRE_DEPLOY_AND_CUT"
        const val ACTION_FALSE_ALARM = "com.eldafen.TRIPWIRE_FALSE_ALARM"

        const val ACTION_SIMULATE_INTRUSION = "com.eldafen.SIMULATE_INTRUSION"
        const val ACTION_KILL_SWITCH = "com.eldafen.KILL_SWITCH"
    }
}
