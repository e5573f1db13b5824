/*
 * Immutable record of a file's path, name, size, SHA-256 hash, extension, risk score with its
 * level, reasons and seal flags.
 */
package com.eldafen.app.data

data class SeraphimFileFinding(
    val path: String,
    val name: String,
    val sizeBytes: Long,
    val riskScore: Int,
    val risk: SeraphimRisk,
    val reasons: List<String>,
    val sha256: String,
    val extension: String,
    val sealed: Boolean,
    val sealable: Boolean,
)
