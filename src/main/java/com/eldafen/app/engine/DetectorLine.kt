/*
 * Immutable record holding one detector's label, state and optional detail text.
 */
package com.eldafen.app.engine

data class DetectorLine(
    val label: String,
    val state: String,
    val detail: String = "",
)
