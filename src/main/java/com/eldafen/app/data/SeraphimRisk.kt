/*
 * Maps an integer score to four ascending risk levels.
 */
package com.eldafen.app.data

enum class SeraphimRisk {
    LOW,
    MEDIUM,
    HIGH,
    CRITICAL,
    ;

    companion object {
        fun fromScore(score: Int): SeraphimRisk = when {
            // Checked highest first, so 55 gives HIGH, and anything below 28, negatives included,
            // gives LOW.
            score >= 70 -> CRITICAL
            score >= 48 -> HIGH
            score >= 28 -> MEDIUM
            else -> LOW
        }
    }
}
