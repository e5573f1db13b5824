/*
 * Drives the decoy-traffic foreground service under Robolectric. startVoid queues a start intent,
 * the test builds the service from that intent and runs its start command, then polls the
 * companion stats flow and the config store for the outcome. Both tests use the same app config
 * store and the same companion stats. The second test seeds today's cap before starting so the run
 * has no budget. waitFor both idles the main looper and sleeps, so work posted to the looper and
 * work on other threads can land before each check.
 */
package com.eldafen.app.engine

import android.os.Looper
import com.eldafen.app.EldaFenApp
import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaffForegroundServiceTest {
    private val app = RuntimeEnvironment.getApplication() as EldaFenApp
    private val today = LocalDate.now().toString()

    @Test
    fun voidBurstSendsDecoysAndChargesTheDailyCap() {
        ChaffForegroundService.startVoid(app)
        val start = shadowOf(app).nextStartedService
        assertEquals(ChaffForegroundService.ACTION_VOID, start.action)
        // Flags 0 and start id 1 are passed to onStartCommand, and the controller is kept so the
        // test can destroy the service at the end.
        val service = Robolectric.buildService(ChaffForegroundService::class.java, start).create().startCommand(0, 1)

        // The decoy sites are out of reach here, so each pass counts an error and 512 bytes.
        val stats = waitFor { ChaffForegroundService.stats.value.takeIf { it.errors > 0 } }
        assertEquals("void" to true, stats.mode to stats.running)
        val cfg = app.configStore.load()
        assertEquals(1, cfg.stats.sessions)
        // One failed pass is charged at 512 bytes against today. The day is stored in the
        // LocalDate.toString form, so it must equal today exactly.
        assertEquals(today to 512L, cfg.data_cap_day to cfg.data_cap_bytes_today)

        // Destroying the service must clear the shared running flag.
        service.destroy()
        assertFalse(ChaffForegroundService.stats.value.running)
    }

    @Test
    fun runEndsAtOnceWhenTodaysCapIsUsed() {
        app.configStore.update {
            // 1 MB per day is 1,048,576 bytes, so the counter already equals the cap before the
            // run starts.
            it.copy(data_cap_mb_per_day = 1, data_cap_bytes_today = 1_048_576, data_cap_day = today)
        }
        ChaffForegroundService.startVoid(app)
        val service = Robolectric.buildService(ChaffForegroundService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()

        // The service must stop itself; the test never destroys it here.
        waitFor { shadowOf(service).isStoppedBySelf.takeIf { it } }
        assertEquals(1_048_576L, app.configStore.load().data_cap_bytes_today)
        assertTrue(ChaffForegroundService.stats.value.let { it.requests + it.errors == 0 })
    }

    /**
     * Tries up to 600 times with 50 ms sleeps, about 30 seconds, and returns the first non-null
     * value. T : Any keeps null free to mean "not yet".
     */
    private fun <T : Any> waitFor(check: () -> T?): T {
        repeat(600) {
            shadowOf(Looper.getMainLooper()).idle()
            check()?.let { return it }
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }
}
