package com.eldafen.app.billing

import com.eldafen.app.EldaFenApp

/**
 * Feature gates for Void Walker.
 *
 * Full unlock comes from [LicenseStore] or from the Play purchase tracked by
 * [BillingManager.isLicensed].
 */
object FeatureGate {
    /** Play in-app product that unlocks full. */
    const val FULL_PRODUCT_ID: String = "void_walker_full"

    /**
     * True when the app should behave as full-unlocked.
     */
    fun isFullUnlock(): Boolean {
        val app = runCatching { EldaFenApp.instance }.getOrNull() ?: return false
        val ctx = app.applicationContext
        return LicenseStore.isLicensed(ctx) || app.billingManager.isLicensed.value
    }

    /** Alias for [isFullUnlock]. */
    fun isLicensed(): Boolean = isFullUnlock()

    fun canEnterAppShell(): Boolean = isFullUnlock()

    fun canSeal(): Boolean = isFullUnlock()

    fun canDestroyVault(): Boolean = isFullUnlock()
    fun canMichaelSweep(): Boolean = isFullUnlock()

    /** Rune features are always full. */
    fun runeFull(): Boolean = true

    /** Human-readable channel label. */
    fun channelLabel(): String = "FAMILY"

    fun isFamilyChannel(): Boolean = true
    fun isPlayChannel(): Boolean = false

    /** Upgrade copy text. */
    fun fullUnlockPitch(): String =
        if (isPlayChannel()) {
            "Unlock full Void Walker once — Seal, Abyss, Lake of Fire, and deeper tools. " +
                "One-time Play purchase or a lifetime key from keys.example."
        } else {
            "Enter your family or staff lifetime key to unlock."
        }
}
