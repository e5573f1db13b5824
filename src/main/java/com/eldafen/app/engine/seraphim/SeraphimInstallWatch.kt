package com.eldafen.app.engine.seraphim

import android.content.Context
import android.content.Intent
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.data.SeraphimRisk
import com.eldafen.app.data.TripEventLogger

/** Seraphim · Install watch — scores each newly installed or updated package. */
object SeraphimInstallWatch {

    const val CANARY = "Seraphim · Install watch"

    /**
     * Scores the package and logs a Demon-log row when it rates MEDIUM or worse. Returns the
     * finding, or null when the package cannot be looked up.
     */
    fun onPackageChanged(context: Context, packageName: String, action: String): SeraphimFinding? {
        val finding = SeraphimScanner(context).scorePackage(packageName) ?: return null
        if (finding.isSelf || finding.risk == SeraphimRisk.LOW) return finding
        val verb = if (action == Intent.ACTION_PACKAGE_REPLACED) "UPDATED" else "INSTALLED"
        TripEventLogger.logHit(
            CANARY,
            "$verb ${finding.label} (${finding.packageName}) score=${finding.riskScore} risk=${finding.risk} " +
                "installer=${finding.installer} · ${finding.reasons.take(3).joinToString("; ")}",
            "live",
        )
        return finding
    }
}
