package com.eldafen.app.ui.seraphim

/**
 * File-private, so no other file can use it; declaration order fixes the ordinals.
 */
private enum class FilesSubPane(val label: String) {
    THREATS("Threats"),
    DUST("Dust Sweep"),
}
