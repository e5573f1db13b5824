/*
 * Sort orders, each pairing a constant with its display label.
 */
package com.eldafen.app.ui.netshield

enum class SortMode(val label: String) {
    NAME("Name"),
    ACTIVE_FIRST("Active first"),
    BLOCKED_FIRST("Blocked first"),
}
