/*
 * Tests DustSweep, which measures the app's cache and leftover APK downloads and then deletes the
 * items it is given. The scan's items are passed straight to sweep. A second test checks that
 * sweep refuses items pointing outside the cache, or at files that are not APKs, and leaves them
 * on disk.
 */
package com.eldafen.app.seraphim

import com.eldafen.app.engine.seraphim.DustSweep
import com.eldafen.app.rune.installRune
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DustSweepTest {

    private val ctx get() = Fx.app

    /** The app's start installs Rune in the background, which makes folders in the cache. */
    @Before
    fun startupRuneWorkDone() = installRune(Fx.app)

    @Test
    fun measureCountsNestedCachesOnceThenSweepsCacheAndChosenApk() {
        File(ctx.cacheDir, "a.tmp").writeBytes(ByteArray(1000))
        File(ctx.cacheDir, "image_cache").apply { mkdirs() }.resolve("b.png").writeBytes(ByteArray(500))
        val apk = Fx.download("old-installer.apk", ByteArray(300))

        val report = DustSweep.scan(ctx)
        // 1000 bytes at the top of the cache plus 500 in a nested folder give 1500, each file
        // counted once.
        assertEquals(1500L, report.vwCacheBytes)
        assertEquals(300L, report.leftoverApkBytes)
        assertEquals(1, report.apkCount)

        val result = DustSweep.sweep(ctx, report.items)
        // 1800 is the 1500 cache bytes plus the 300-byte APK.
        assertEquals(1800L, result.freedBytes)
        assertEquals(0, result.failedCount)
        assertFalse(apk.exists())
        assertTrue(ctx.cacheDir.listFiles()!!.isEmpty())
        // The sweep logs a trip event tagged with DustSweep's canary, read here as the first
        // entry.
        assertTrue(Fx.config().trip_events.first().canary == DustSweep.CANARY)
    }

    @Test
    fun sweepRefusesPathsOutsideItsOwnPlaces() {
        val outside = Fx.download("keep", ByteArray(10)).parentFile!!
        val notApk = Fx.download("photo.jpg", ByteArray(10))
        // Both items are mislabelled: a Downloads folder given as cache, and a JPEG given as a
        // leftover APK; each must fail.
        val items = listOf(
            DustSweep.DustItem("x", DustSweep.Kind.VW_CACHE, "x", outside.absolutePath, 10, ""),
            DustSweep.DustItem("y", DustSweep.Kind.LEFTOVER_APK, "y", notApk.absolutePath, 10, ""),
        )
        val result = DustSweep.sweep(ctx, items)
        assertEquals(2, result.failedCount)
        assertTrue(notApk.exists() && File(outside, "keep").exists())
    }
}
