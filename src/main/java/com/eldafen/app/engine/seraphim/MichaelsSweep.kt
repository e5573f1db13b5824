package com.eldafen.app.engine.seraphim

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.Log
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.data.SeraphimRisk
import com.eldafen.app.data.TripEventLogger

/**
 * Michael's Sweep — [AbyssVault.seal] every high-risk, sealable app found by the Seraphim scan.
 *
 * Batch-seals the worst actionable threats in one call. System apps and Void Walker itself are
 * never targeted.
 */
object MichaelsSweep {

    /** Sweep-engine canary used when logging the sweep. */
    const val CANARY = "Seraphim · Michael"

    /** Max apps sealed per sweep. */
    const val MAX_BATCH = 8

    /** Minimum Seraphim threat score for batch sealing. */
    const val MIN_SEAL_SCORE = 48

    private const val TAG = "MichaelsSweep"

    data class Plan(
        val allFindings: List<SeraphimFinding>,
        val targets: List<SeraphimFinding>,
        val alreadySealed: Int,
        val osWatchCount: Int,
    ) {
        /**
         * Includes findings that are already sealed, so this can exceed the number of current
         * targets.
         */
        val sealableCount: Int
            get() = allFindings.count { it.sealable || it.sealed }
    }

    data class Result(
        val sealed: Int,
        val failed: Int,
        val sealedNames: List<String>,
        val needsVpnConsent: Boolean,
        val message: String,
        val prepareIntent: Intent? = null,
    )

    /** Ranked high-risk, sealable, non-system targets for Michael — never the OS or Void Walker. */
    fun plan(context: Context): Plan {
        val scanner = SeraphimScanner(context)
        val all = scanner.scanActionable()
        val already = all.count { it.sealed }
        /**
         * System apps are never targets. They are only counted here, and Void Walker itself is
         * excluded from the count.
         */
        val osWatch = all.count { it.isSystem && !it.isSelf }
        /**
         * Findings scored CRITICAL or HIGH qualify even when riskScore is below MIN_SEAL_SCORE.
         * Sorting happens before take(), so the cap of MAX_BATCH keeps the highest scores.
         */
        val targets = all
            .filter { it.sealable && !it.isSystem && !it.isSelf }
            .filter { it.riskScore >= MIN_SEAL_SCORE || it.risk == SeraphimRisk.CRITICAL || it.risk == SeraphimRisk.HIGH }
            .sortedByDescending { it.riskScore }
            .take(MAX_BATCH)
        return Plan(all, targets, already, osWatch)
    }

    /**
     * Seals each target through the Abyss Vault and logs the outcome. If a seal needs VPN consent,
     * the prepare() intent is passed back in the result.
     */
    fun execute(
        context: Context,
        targets: List<SeraphimFinding>,
        hostActivity: Activity? = null,
    ): Result {
        // Returns early, so an empty sweep writes no TripEventLogger entry.
        if (targets.isEmpty()) {
            return Result(
                0, 0, emptyList(), false,
                "Michael's sweep — no high-risk Can seal targets",
            )
        }
        var sealed = 0
        var failed = 0
        val sealedNames = ArrayList<String>()
        var needsVpn = false
        var prepareIntent: Intent? = null
        // Seals run one at a time in list order. A failed seal is counted and logged, and the rest
        // still run.
        for (f in targets) {
            val r = AbyssVault.seal(context, f, hostActivity)
            if (r.ok) {
                sealed++
                sealedNames.add(f.label)
                if (r.needsVpnConsent) {
                    needsVpn = true
                    // Only successful seals are checked for consent. If several need it, the last
                    // one's prepare intent is the one kept.
                    prepareIntent = r.prepareIntent
                }
            } else {
                failed++
                Log.w(TAG, "seal failed ${f.packageName}: ${r.message}")
            }
        }
        TripEventLogger.logHit(
            CANARY,
            "SWEEP sealed=$sealed failed=$failed · ${sealedNames.joinToString(", ").ifBlank { "none" }}",
            "live",
        )
        val msg = buildString {
            append("Michael's sweep — sealed $sealed")
            if (failed > 0) append(" · $failed failed")
            if (needsVpn) append(" · approve Void Shield VPN to enforce cuts")
            // The message names at most 4 apps, while Result.sealedNames keeps them all. For example,
            // 6 sealed shows 4 names then "…".
            if (sealedNames.isNotEmpty()) append(" · ").append(sealedNames.take(4).joinToString(", "))
            if (sealedNames.size > 4) append("…")
        }
        Log.i(TAG, msg)
        return Result(sealed, failed, sealedNames, needsVpn, msg, prepareIntent)
    }
}
