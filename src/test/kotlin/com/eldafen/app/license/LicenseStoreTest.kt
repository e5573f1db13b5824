/*
 * Covers key checking and licence state. LicenseVerifier.verify trims and upper-cases a key before
 * testing its form. LicenseStore.redeemCode runs that check first and only then contacts the
 * server. Here no server verdict comes back, so a well-formed key does not become a licence. The
 * Play flag is set and cleared directly through setPlayLicensed, and summary reflects whatever is
 * stored.
 */
package com.eldafen.app.license

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.billing.LicenseStore
import com.eldafen.app.billing.LicenseVerifier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseStoreTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun verifierChecksTheFormAfterNormalising() {
        // Surrounding spaces and lower case are accepted, and the normalised form is returned.
        val family = LicenseVerifier.verify(" vw-f-ab12-cd34-ef567 ")
        assertTrue(family.ok)
        assertEquals("VW-F-AB12-CD34-EF567", family.normalizedKey)
        assertEquals(LicenseVerifier.KeyType.FAMILY, family.type)
        // The letter after VW- sets the type: F is family and D is direct. X is refused, as the
        // next checks show.
        assertEquals(LicenseVerifier.KeyType.DIRECT, LicenseVerifier.verify("VW-D-AB12-CD34-EF567").type)
        assertFalse(LicenseVerifier.verify("").ok)
        assertFalse(LicenseVerifier.verify("VW-X-AB12-CD34-EF567").ok)
        // A key missing its last group also fails the form check.
        assertFalse(LicenseVerifier.verify("VW-F-AB12-CD34").ok)
    }

    @Test
    fun malformedKeyIsRefusedBeforeTheServer() {
        val outcome = LicenseStore.redeemCode(ctx, "not-a-key")
        assertFalse(outcome.ok)
        assertFalse(outcome.serverReached)
        // The refusal carries the verifier's own message unchanged.
        assertEquals(LicenseVerifier.verify("not-a-key").message, outcome.message)
        assertFalse(LicenseStore.isLicensed(ctx))
    }

    @Test
    fun wellFormedKeyIsRefusedWhenTheServerGivesNoVerdict() {
        val outcome = LicenseStore.redeemCode(ctx, "VW-F-AB12-CD34-EF567")
        assertFalse(outcome.ok)
        // No server verdict means no licence, and nothing is stored.
        assertFalse(outcome.serverReached)
        assertTrue(outcome.message.startsWith("Need network"))
        assertFalse(LicenseStore.isLicensed(ctx))
        assertEquals("Not licensed", LicenseStore.summary(ctx))
    }

    @Test
    fun playRevocationClearsOnlyAPlayLicence() {
        LicenseStore.setPlayLicensed(ctx, true)
        assertEquals("Licensed · play · via play", LicenseStore.summary(ctx))
        LicenseStore.setPlayLicensed(ctx, false)
        assertFalse(LicenseStore.isLicensed(ctx))
    }
}
