/*
 * Tests the file scanner on public Downloads and the rule deciding storage access below Android
 * 11. The first test checks the scores, their order and the count of scanned files. The second
 * test switches the SDK level and permission and restores the level afterwards.
 */
package com.eldafen.app.seraphim

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.os.Build
import com.eldafen.app.data.SeraphimRisk
import com.eldafen.app.engine.seraphim.SeraphimFileScanner
import com.eldafen.app.engine.seraphim.SeraphimStorageAccess
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class SeraphimFilesTest {

    @Test
    fun fileScanFindsThreatsInPublicStorage() {
        Fx.download("invoice.pdf.apk", ByteArray(2048))
        Fx.download("eicar.sh", Fx.EICAR.toByteArray())
        Fx.download("notes.txt", "shopping list".toByteArray())

        val report = SeraphimFileScanner(Fx.app).scanActionable()

        // eicar.sh: 22 shell + 6 Downloads, then the known-bad digest; the double-extension APK:
        // 42 + 30 + 6 + 10 tiny package.
        assertEquals(listOf("eicar.sh", "invoice.pdf.apk"), report.findings.map { it.name })
        // 42 + 30 + 6 + 10 = 88; eicar.sh reaches 100 through its digest, so it is listed first.
        assertEquals(listOf(100, 88), report.findings.map { it.riskScore })
        assertTrue(report.findings.all { it.risk == SeraphimRisk.CRITICAL && it.sealable && it.sha256.length == 64 })
        // All three files count as scanned, though notes.txt produces no finding.
        assertEquals(3, report.filesScanned)
    }

    @Test
    fun legacyReadDecidesPublicTreesBelowAndroid11() {
        // Saved so that finally restores it, even when an assertion fails while SDK_INT is forced.
        val sdk = Build.VERSION.SDK_INT
        try {
            // Forces SDK_INT to Q (API 29), where READ_EXTERNAL_STORAGE alone decides access to
            // the public trees.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.Q)
            assertFalse(SeraphimStorageAccess.canScanPublicTrees(Fx.app))
            shadowOf(Fx.app).grantPermissions(READ_EXTERNAL_STORAGE)
            assertTrue(SeraphimStorageAccess.canScanPublicTrees(Fx.app))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
