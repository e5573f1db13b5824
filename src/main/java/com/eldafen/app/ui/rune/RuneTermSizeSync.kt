/*
 * Recomputes columns and rows from the measured viewport in pixels and stores them in the shared
 * state.
 */
package com.eldafen.app.ui.rune

import androidx.compose.runtime.MutableState

/** Sync terminal columns/rows from the measured viewport; skipped in pipe mode. */
internal suspend fun syncTerminalSize(
    pipeMode: Boolean,
    viewportW: Float,
    viewportH: Float,
    charWidthPx: Float,
    charHeightPx: Float,
    termCols: MutableState<Int>,
    termRows: MutableState<Int>,
) {
    if (pipeMode) return
    // A side of 1 px or less is treated as not yet measured.
    if (viewportW <= 1f || viewportH <= 1f) return
    val (cols, rows) = estimateTerminalSize(
        viewportW.toInt(),
        viewportH.toInt(),
        charWidthPx,
        charHeightPx,
    )
    // Both values are written together whenever either differs, so a change in cols alone also
    // rewrites rows.
    if (cols != termCols.value || rows != termRows.value) {
        termCols.value = cols
        termRows.value = rows
    }
}
