/*
 * Carries a bootstrap phase label with a percentage that defaults to 0.
 */
package com.eldafen.app.engine.rune

data class BootstrapProgress(
    val phase: String,
    val percent: Int = 0,
)
