/*
 * Names the trip response modes, gives their labels, and decides which mode applies.
 */
package com.eldafen.app.data

object TripResponse {
    const val ASK = "ask"
    const val DEPLOY_DECOYS = "deploy_decoys"
    const val FULL_PANIC = "full_panic"

    fun label(mode: String): String = when (mode) {
        DEPLOY_DECOYS -> "Auto deploy decoys"
        FULL_PANIC -> "Auto full panic"
        else -> "Ask every time"
    }

    /**
     * Auto lockdown overrides any preference, and an unknown string falls back to ASK.
     */
    fun resolve(autoLockdown: Boolean, preferred: String): String = when {
        autoLockdown -> FULL_PANIC
        preferred in setOf(ASK, DEPLOY_DECOYS, FULL_PANIC) -> preferred
        else -> ASK
    }
}
