package com.eldafen.app.ui.seraphim

/**
 * Labels are display text kept apart from the names, so renaming an entry leaves its label
 * unchanged.
 */
private enum class SeraphimHub(val label: String) {
    DASH("Home"),
    APPS("Apps"),
    FILES("Files"),
    ABYSS("Abyss"),
}
