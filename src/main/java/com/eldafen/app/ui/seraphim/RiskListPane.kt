package com.eldafen.app.ui.seraphim

/**
 * Reordering these entries changes their ordinal values and their order in entries.
 */
private enum class RiskListPane(val label: String) {
    ABYSS_READY("Can seal"),
    OS_WATCH("OS watch only"),
}
