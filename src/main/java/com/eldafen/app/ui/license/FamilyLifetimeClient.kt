/*
 * Turns a lifetime key into an ActivateResult for the unlock screen. activate runs on the IO
 * dispatcher. It first checks the key locally, then redeems it through LicenseStore, then maps the
 * outcome flags in order: ok, device limit, server reached, and anything else as a network error.
 */
package com.eldafen.app.ui.license

import android.content.Context
import com.eldafen.app.EldaFenApp
import com.eldafen.app.billing.LicenseStore
import com.eldafen.app.billing.LicenseVerifier
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What [FamilyLifetimeClient.activate] reports to [UnlockScreen]. */
sealed class ActivateResult {
    data class Ok(val alreadyActive: Boolean) : ActivateResult()
    data class DeviceLimitReached(val message: String) : ActivateResult()
    data class Invalid(val message: String) : ActivateResult()
    data class NetworkError(val message: String) : ActivateResult()
}

/**
 * Lifetime key activation for the unlock screen: the offline check, then the server through
 * [LicenseStore.redeemCode], off the main thread.
 */
object FamilyLifetimeClient {
    suspend fun activate(context: Context, key: String): ActivateResult = withContext(Dispatchers.IO) {
        val verification = LicenseVerifier.verify(key)
        // A malformed key never reaches the server.
        if (!verification.ok) return@withContext ActivateResult.Invalid(verification.message)

        // This is read before redeeming, so Ok can tell a repeat activation from a fresh one. Only
        // an existing licence whose source is "code" counts.
        val wasActive = LicenseStore.isLicensed(context) && LicenseStore.licenseSource(context) == "code"
        val outcome = LicenseStore.redeemCode(context, key)
        when {
            outcome.ok -> {
                // After a successful redeem, the billing manager refreshes from the store so other
                // screens pick up the new licence.
                EldaFenApp.instance.billingManager.refreshFromStore()
                ActivateResult.Ok(alreadyActive = wasActive)
            }
            outcome.deviceLimitReached -> ActivateResult.DeviceLimitReached(outcome.message)
            // The device-limit check runs first. After that, a server that answered without
            // success means an invalid key, and no answer at all falls through to a network error.
            outcome.serverReached -> ActivateResult.Invalid(outcome.message)
            else -> ActivateResult.NetworkError(outcome.message)
        }
    }
}
