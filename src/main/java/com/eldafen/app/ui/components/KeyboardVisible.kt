/*
 * Exposes soft-keyboard visibility as Compose state. A global layout listener recomputes it from
 * how far the visible window frame stops short of the root view's bottom, and it is re-registered
 * whenever the view or threshold changes.
 */
package com.eldafen.app.ui.components

import android.app.Activity
import android.graphics.Rect
import android.view.ViewTreeObserver
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView

/** True when the soft keyboard covers more than [minFraction] of the screen height. */
@Composable
fun rememberKeyboardVisible(minFraction: Float = 0.12f): Boolean {
    val view = LocalView.current
    val context = LocalContext.current
    var visible by remember { mutableStateOf(false) }

    DisposableEffect(view, minFraction) {
        val activity = context as? Activity
        // Prefers the activity's decor view, falling back to the composition's root view when the
        // context is not an Activity.
        val root = activity?.window?.decorView ?: view.rootView

        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect()
            root.getWindowVisibleDisplayFrame(frame)
            val screenH = root.rootView.height.coerceAtLeast(1)
            // Example: screenH 2000 and frame.bottom 1400 give covered 600, which exceeds 2000 ×
            // 0.12 = 240, so visible becomes true.
            val covered = screenH - frame.bottom
            visible = covered > screenH * minFraction
        }
        root.viewTreeObserver.addOnGlobalLayoutListener(listener)
        // Runs once immediately so the state is correct without waiting for the next layout pass.
        listener.onGlobalLayout()
        onDispose {
            root.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }

    return visible
}
