/*
 * Serializable record for one sealed item, either a package or a file, holding its risk score,
 * reasons, status and flags; fields missing from input take the defaults shown.
 */
package com.eldafen.app.data

import kotlinx.serialization.Serializable

@Serializable
data class AbyssEntry(
    val id: String,
    val package_name: String,
    val label: String,
    val risk_score: Int = 0,
    val reasons: List<String> = emptyList(),
    val sealed_at: String = "",
    val status: String = "SEALED",
    val shield_cut: Boolean = true,
    val force_stopped: Boolean = false,
    val kind: String = KIND_PACKAGE,
    val path: String = "",
    val sha256: String = ""
) {
    /**
     * Compares only against the file kind, so any other kind string reads as not a file.
     */
    val isFile: Boolean get() = kind == KIND_FILE

    companion object {
        const val KIND_PACKAGE = "package"
        const val KIND_FILE = "file"
        /**
         * The constructor's status default spells out this sealed value literally.
         */
        const val STATUS_SEALED = "SEALED"
        const val STATUS_RELEASED = "RELEASED"
        const val STATUS_CONSUMED = "CONSUMED"
    }
}
