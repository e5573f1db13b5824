/*
 * Hides the zoom HUD after a 700 ms pause, unless a pinch is still holding the live scale away
 * from 1.
 */
package com.eldafen.app.ui.callgate

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.math.abs

internal suspend fun CoroutineScope.hideZoomHudWhenSettled(
    zoomHudToken: MutableState<Int>,
    pinchLive: MutableFloatState,
    showZoomHud: MutableState<Boolean>,
) {
    // A token of 0 means the HUD was never flashed, so there is nothing to hide.
    if (zoomHudToken.value == 0) return
    delay(700)
    // Hide the HUD only once no pinch gesture is in progress
    if (abs(pinchLive.floatValue - 1f) < 0.001f) {
        showZoomHud.value = false
    }
}
