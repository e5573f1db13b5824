/*
 * Holds one label-and-value row for display, optionally indented; indent defaults to false.
 */
package com.eldafen.app.data

data class SnapshotDisplayLine(
    val label: String,
    val value: String,
    val indent: Boolean = false,
)
