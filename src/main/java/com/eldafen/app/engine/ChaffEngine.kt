/*
 * Runs a suspendable loop that picks a random site from the active persona, resolves its host,
 * requests it with the persona's user agent, then sleeps a randomized interval. Config is reloaded
 * on each pass, so changes to the shadow flag, daily cap or persona apply on the next pass.
 * Counters are published through a StateFlow and handed to the persistence callbacks after every
 * pass. The stop flag is only checked at the top of the loop, so a stop takes effect after the
 * current delay ends.
 */
package com.eldafen.app.engine

import com.eldafen.app.data.CadenceSeconds
import com.eldafen.app.data.ChaffStats
import com.eldafen.app.data.Persona
import com.eldafen.app.data.VoidConfig
import java.net.InetAddress
import java.time.LocalDate
import java.util.concurrent.TimeUnit
import kotlin.collections.randomOrNull
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.OkHttpClient
import okhttp3.Request

class ChaffEngine(
    private val loadConfig: () -> VoidConfig,
    private val loadPersona: (String) -> Persona?,
    private val onStatsPersist: (requests: Int, dns: Int, errors: Int) -> Unit,
    private val onBytesUsed: (bytes: Long) -> Unit,
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(12, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()

    private val _stats = MutableStateFlow(ChaffStats())
    val stats: StateFlow<ChaffStats> = _stats.asStateFlow()

    /**
     * Volatile so that a stop requested from another thread is seen by the running loop.
     */
    @Volatile private var stopRequested = false

    fun requestStop() {
        stopRequested = true
    }

    suspend fun runLoop(mode: String, durationMinutes: Int?, multiplier: Double) {
        stopRequested = false
        _stats.value = _stats.value.copy(mode = mode, running = true)
        // A null duration runs until stopped or until a break condition below; for example, 30
        // minutes gives a deadline of now plus 1,800,000 ms.
        val deadline = durationMinutes?.let { System.currentTimeMillis() + it * 60_000L }

        try {
            while (!stopRequested && (deadline == null || System.currentTimeMillis() < deadline)) {
                val config = loadConfig()
                if (mode == "shadow" && !config.shadow_enabled) break

                val usedToday = ensureTodayBytes(config)
                val capBytes = config.data_cap_mb_per_day * 1024L * 1024L
                // For example, a 50 MB cap gives 52,428,800 bytes, and the loop ends once today's
                // total reaches it.
                if (usedToday >= capBytes) break

                // A missing persona or an empty site list ends the loop instead of spinning
                // without work.
                val persona = loadPersona(config.active_persona) ?: break
                val site = persona.chaff_sites.randomOrNull() ?: break

                val host = site.substringAfter("://").substringBefore("/").substringBefore(":")
                val dnsOk = runCatching { InetAddress.getAllByName(host); true }.getOrDefault(false)
                val httpOk = httpChaff(site, persona.user_agent)
                // These are fixed estimates rather than measured sizes: 2048 bytes for success and
                // 512 for failure.
                val bytesDelta = if (httpOk) 2048L else 512L

                // The new absolute total is passed here, not the increment.
                onBytesUsed(usedToday + bytesDelta)
                _stats.value = _stats.value.copy(
                    requests = _stats.value.requests + if (httpOk) 1 else 0,
                    dnsLookups = _stats.value.dnsLookups + if (dnsOk) 1 else 0,
                    errors = _stats.value.errors + if (httpOk) 0 else 1,
                    bytesToday = usedToday + bytesDelta,
                    running = true,
                    mode = mode,
                )
                onStatsPersist(_stats.value.requests, _stats.value.dnsLookups, _stats.value.errors)

                delay(jitterMs(persona.cadence_seconds, multiplier))
            }
        } finally {
            // Runs on normal exit, exception or coroutine cancellation, so the stats never stay
            // marked as running.
            _stats.value = _stats.value.copy(running = false, mode = "idle")
        }
    }

    fun syncBytesFromConfig(cfg: VoidConfig) {
        _stats.value = _stats.value.copy(bytesToday = ensureTodayBytes(cfg))
    }

    private fun ensureTodayBytes(config: VoidConfig): Long {
        val today = LocalDate.now().toString()
        // Usage counts as zero whenever the stored day differs from today's ISO date, which resets
        // the cap daily.
        return if (config.data_cap_day != today) 0L else config.data_cap_bytes_today
    }

    private fun jitterMs(cadence: CadenceSeconds, multiplier: Double): Long {
        val minSec = cadence.min / multiplier
        val maxSec = cadence.max / multiplier
        val sleep = kotlin.random.Random.nextDouble(minSec, maxSec)
        // For example, a cadence of 10–30 s with multiplier 2 sleeps between 5 and 15 s, never
        // below 500 ms.
        return (sleep * 1000).toLong().coerceAtLeast(500)
    }

    private fun httpChaff(url: String, userAgent: String): Boolean {
        val headRequest = Request.Builder()
            .url(url)
            .head()
            .header("User-Agent", userAgent)
            .header("Accept", "text/html,application/xhtml+xml,*/*;q=0.8")
            .header("Connection", "close")
            .build()

        val headOk = runCatching {
            // Any status from 200 to 499 counts as success, including 404, so only 5xx codes and
            // exceptions fall through to the GET.
            client.newCall(headRequest).execute().use { it.code in 200..499 }
        }.getOrDefault(false)
        if (headOk) return true

        // HEAD failed or was rejected: retry with a plain GET
        val getRequest = Request.Builder()
            .url(url)
            .get()
            .header("User-Agent", userAgent)
            .build()
        return runCatching {
            client.newCall(getRequest).execute().use { it.code in 200..499 }
        }.getOrDefault(false)
    }
}
