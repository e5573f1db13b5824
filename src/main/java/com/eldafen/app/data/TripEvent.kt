package com.eldafen.app.data

import kotlinx.serialization.Serializable

/**
 * One recorded canary trigger.
 */
@Serializable
data class TripEvent(
    val id: String = "",
    val at: String = "",            // when it fired
    val canary: String = "",        // which canary fired
    val detail: String = "",        // what it saw
    val source: String = SOURCE_LIVE,  // live | simulated | test
    val response: String? = null,   // what Void Walker did about it
    val snapshot: IntrusionSnapshot? = null,
) {
    companion object {
        /**
         * Values for source; an event built without one counts as live.
         */
        const val SOURCE_LIVE = "live"
        const val SOURCE_SIMULATED = "simulated"
        const val SOURCE_TEST = "test"

        /**
         * Values for response, which stays null until one is set; they are serialized as plain
         * strings, so renaming one breaks matching on saved events.
         */
        const val RESPONSE_ASK = "ask"
        const val RESPONSE_DEPLOY_DECOYS = "deploy_decoys"
        const val RESPONSE_FULL_PANIC = "full_panic"
        const val RESPONSE_FALSE_ALARM = "false_alarm"
        const val RESPONSE_DEPLOY_AND_CUT = "deploy_and_cut"
    }
}
