/*
 * Checks that FirstRunAgreement keeps its accepted flag across calls on the application context
 * and that clear resets it. A fresh Robolectric app must start unaccepted.
 */
package com.eldafen.app.license

import androidx.test.core.app.ApplicationProvider
import android.content.Context
import com.eldafen.app.ui.license.FirstRunAgreement
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FirstRunAgreementTest {
    @Test
    fun acceptancePersistsUntilCleared() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        assertFalse(FirstRunAgreement.isAccepted(ctx))
        FirstRunAgreement.accept(ctx)
        assertTrue(FirstRunAgreement.isAccepted(ctx))
        FirstRunAgreement.clear(ctx)
        assertFalse(FirstRunAgreement.isAccepted(ctx))
    }
}
