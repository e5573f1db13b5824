/*
 * Wraps IntrusionEventScreen and forwards every argument to it unchanged, so the activity depends
 * only on this internal entry point.
 */
package com.eldafen.app.ui.trip

import androidx.compose.runtime.Composable
import com.eldafen.app.data.TripEvent

/**
 * Content composable for the trip event response screen.
 */
@Composable
internal fun TripResponseContent(
    event: TripEvent?,
    canaryLabel: String?,
    reviewOnly: Boolean,
    onDeployAndCut: () -> Unit,
    onDeployDecoys: () -> Unit,
    onFullPanic: () -> Unit,
    onFalseAlarm: () -> Unit,
    onClose: (() -> Unit)?,
) {
    // onClose stays nullable; the activity passes null outside review mode, leaving only the four
    // action callbacks as exits.
    IntrusionEventScreen(
        event = event,
        canaryLabel = canaryLabel,
        reviewOnly = reviewOnly,
        onDeployAndCut = onDeployAndCut,
        onDeployDecoys = onDeployDecoys,
        onFullPanic = onFullPanic,
        onFalseAlarm = onFalseAlarm,
        onClose = onClose,
    )
}
