/*
 * Groups display lines under one title, which may be null to leave the section untitled.
 */
package com.eldafen.app.data

data class SnapshotDisplaySection(
    val title: String?,
    val lines: List<SnapshotDisplayLine>,
)
