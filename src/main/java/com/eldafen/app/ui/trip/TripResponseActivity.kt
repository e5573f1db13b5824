/*
 * Shows the response screen for one trip event and turns the user's choice into a ModeController
 * action. onCreate reads the launch extras once and builds a single ModeController. It then
 * observes the app config so the shown event is chosen again on every config change. Each action
 * callback runs its ModeController call and then finishes the activity. Outside review mode,
 * onDestroy afterwards calls cancelDrillIfNeeded. The companion builds the launch intent.
 */
package com.eldafen.app.ui.trip

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.TripEvent
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.theme.EldaFenTheme

/**
 * Response screen for a trip event. Shows the event and offers the
 * response actions (deploy decoys, deploy and cut entry, full panic,
 * false alarm). In review-only mode it can simply be closed.
 */
class TripResponseActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing string extras come back as null and the missing boolean as false, so a bare
        // intent opens a non-review screen with no canary and no event id.
        val canary = intent.getStringExtra(EXTRA_CANARY)
        val eventId = intent.getStringExtra(EXTRA_EVENT_ID)
        val reviewOnly = intent.getBooleanExtra(EXTRA_REVIEW_ONLY, false)
        // This controller is shared by all four callbacks; onDestroy cannot reach it and builds
        // its own.
        val mc = ModeController(this)

        setContent {
            EldaFenTheme {
                // collectAsState recomposes on each config emission, so the event lookup below
                // runs again against the new trip_events list.
                val config by EldaFenApp.instance.configStore.config
                    .collectAsState()

                // Fall back to the first recorded event when the id is missing or unknown.
                val event: TripEvent? = if (eventId != null) {
                    // With events [a, b], id "b" selects b and id "z" selects a; an empty list
                    // yields null, which is passed on as the event.
                    config.trip_events.firstOrNull { it.id == eventId }
                        ?: config.trip_events.firstOrNull()
                } else {
                    config.trip_events.firstOrNull()
                }

                // Actions receive the raw canary and eventId extras, not the id of the resolved
                // event, so a fallback event is not what they are told about.
                TripResponseContent(
                    event = event,
                    canaryLabel = canary,
                    reviewOnly = reviewOnly,
                    onDeployAndCut = {
                        mc.deployDecoysAndCutEntry(canary, eventId)
                        finish()
                    },
                    onDeployDecoys = {
                        mc.deployDecoys(canary, eventId)
                        finish()
                    },
                    onFullPanic = {
                        mc.fullPanic(canary, eventId)
                        finish()
                    },
                    onFalseAlarm = {
                        mc.dismissFalseAlarm(canary, eventId)
                        finish()
                    },
                    onClose = if (reviewOnly) ({ finish() }) else null,
                )
            }
        }
    }

    override fun onDestroy() {
        // This runs on every destroy outside review mode other than a configuration change,
        // including the one that follows finish() after any response action.
        if (!intent.getBooleanExtra(EXTRA_REVIEW_ONLY, false) && !isChangingConfigurations) {
            // A fresh ModeController is built here because the one from onCreate is local to that
            // method.
            ModeController(this).cancelDrillIfNeeded()
        }
        super.onDestroy()
    }

    companion object {
        const val EXTRA_CANARY = "canary_label"
        const val EXTRA_EVENT_ID = "event_id"
        const val EXTRA_REVIEW_ONLY = "review_only"

        /**
         * The eventId default is evaluated on each call and is null when TripEventLogger has no
         * latest event.
         */
        fun launch(
            context: Context,
            canaryLabel: String? = null,
            eventId: String? = TripEventLogger.latest()?.id,
            reviewOnly: Boolean = false,
        ) {
            val i = Intent(context, TripResponseActivity::class.java)
            // Starting an activity from a non-Activity context needs NEW_TASK, since there is no
            // existing task to join.
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            i.putExtra(EXTRA_CANARY, canaryLabel)
            i.putExtra(EXTRA_EVENT_ID, eventId)
            i.putExtra(EXTRA_REVIEW_ONLY, reviewOnly)
            context.startActivity(i)
        }

        /**
         * Review launches carry no canary; onDestroy then skips cancelDrillIfNeeded, and the
         * screen gets a close callback.
         */
        fun launchReview(context: Context, eventId: String) {
            launch(context, canaryLabel = null, eventId = eventId, reviewOnly = true)
        }
    }
}
