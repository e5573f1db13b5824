package com.eldafen.app.ui.callgate

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

/** Removes the lifecycle observer when the screen's `DisposableEffect` leaves composition. */
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val obs: LifecycleEventObserver,
) : DisposableEffectResult {

    /**
     * Without this, the observer would stay registered on the lifecycle after the screen leaves
     * composition.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(obs)
    }
}
