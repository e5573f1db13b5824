/*
 * Holds the bottom-nav label strings as constants; VOID_SHIELD is an alias with the same value as
 * NET_SHIELD.
 */
package com.eldafen.app.ui

/** Shared bottom-nav labels. */
object NavLabels {
    const val HOME = "Home"
    const val WAR_ROOM = "War Room"
    const val DECOY_ID = "Decoy ID"

    const val RUNE_TERMINAL = "Rune Terminal"
    const val ENGINE = "Engine"
    const val NET_SHIELD = "Void Shield"
    const val VOID_SHIELD = NET_SHIELD
    const val PATROL = "Patrol"
}
