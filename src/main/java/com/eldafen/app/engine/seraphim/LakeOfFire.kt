package com.eldafen.app.engine.seraphim

import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.engine.netshield.NetShieldController
import java.io.File

/**
 * Lake of Fire — consume a sealed threat (cut Shield, clear sample, open uninstall).
 *
 * Files are deleted from their original path when writable; packages are cut from Shield
 * and handed to the system uninstall UI.
 */
object LakeOfFire {

    private const val TAG = "LakeOfFire"
    const val CANARY = "Seraphim · Lake of Fire"

    data class Result(
        val ok: Boolean,
        val message: String,
        /** True if we dispatched uninstall / app settings intent */
        val uninstallLaunched: Boolean = false,
    )

    /**
     * Consume a sealed Abyss entry — sample wiped, cut from Shield, uninstall when present.
     */
    fun consume(context: Context, entryId: String, openUninstall: Boolean = true): Result {
        val store = EldaFenApp.instance.configStore
        val cfg = store.load()
        /**
         * Only an entry that is still SEALED can burn, so an id already CONSUMED or never sealed
         * returns a failure and changes nothing.
         */
        val entry = cfg.abyss_entries.firstOrNull { it.id == entryId && it.status == "SEALED" }
            ?: return Result(false, "Not sealed in Abyss — only sealed threats can burn")

        /**
         * The app's own package is refused before anything is wiped or cut.
         */
        if (entry.package_name == context.packageName) {
            return Result(false, "Cannot burn Void Walker")
        }

        /**
         * The vault sample is destroyed for both file and package entries, before the branch on
         * entry type.
         */
        val sampleWiped = AbyssSampleStore.destroy(context, entry.id)
        if (entry.isFile) {
            val fileGone = try {
                val f = File(entry.path)
                // Deletes only a writable regular file. Otherwise it counts as gone only when
                // nothing exists at the path, so a directory or read-only file reports false.
                if (f.exists() && f.isFile && f.canWrite()) f.delete() else !f.exists()
            } catch (_: Throwable) { false }
            // The entry becomes CONSUMED even when the original file could not be removed; the
            // message then asks for a manual delete.
            store.update { c ->
                c.copy(abyss_entries = c.abyss_entries.map {
                    if (it.id == entry.id) it.copy(status = "CONSUMED") else it
                })
            }
            TripEventLogger.logHit(CANARY,
                "CONSUMED FILE ${entry.label} path=${entry.path} score=${entry.risk_score} " +
                    "sample_wiped=$sampleWiped original_gone=$fileGone · no undo",
                "live")
            val msg = buildString {
                append("Lake of Fire — file ${entry.label} consumed")
                if (sampleWiped) append(" · vault sample destroyed")
                if (fileGone) append(" · original path clear")
                else if (entry.path.isNotBlank()) append(" · original may remain (manual delete)")
            }
            Log.i(TAG, msg)
            return Result(true, msg, uninstallLaunched = false)
        }

        /**
         * Checked once, before any change. This value decides the cut-versus-delete branch, the
         * uninstall prompt and the message.
         */
        val wasInstalled = isPackageInstalled(context, entry.package_name)

        if (wasInstalled) {
            // Shield cut while the package is still present
            NetShieldController.updateRule(entry.package_name, allowWifi = false, allowMobile = false)
            // The patch also switches the rule on, so the wifi and mobile cut applies.
            NetShieldController.patchRule(entry.package_name) { it.copy(allow_wifi = false, allow_mobile = false, apply_rules = true) }

            // Kill any background processes (best-effort)
            try {
                val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                @Suppress("DEPRECATION")
                am.killBackgroundProcesses(entry.package_name)
            } catch (_: Throwable) {}
        } else {
            // A package that is already gone gets its rule removed instead of kept as a cut.
            NetShieldController.deleteRule(entry.package_name)
        }

        // Prune Shield rules for apps that are no longer on the device
        purgeOrphanShieldRules(context)

        /**
         * Maps the config current at update time, not the cfg loaded at the start.
         */
        store.update { cfg2 ->
            cfg2.copy(abyss_entries = cfg2.abyss_entries.map {
                if (it.id == entry.id) it.copy(status = "CONSUMED") else it
            })
        }

        var uninstallLaunched = false
        if (openUninstall && wasInstalled) {
            uninstallLaunched = launchUninstall(context, entry.package_name)
        }

        TripEventLogger.logHit(CANARY,
            "CONSUMED ${entry.label} (${entry.package_name}) score=${entry.risk_score} " +
                "sample_wiped=$sampleWiped still_installed=$wasInstalled uninstall_prompt=$uninstallLaunched · no undo",
            "live")

        val msg = buildString {
            append("Lake of Fire — ${entry.label} consumed")
            if (sampleWiped) append(" · vault sample destroyed")
            if (!wasInstalled) append(" · package gone · Shield rule removed")
            else if (uninstallLaunched) append(" · uninstall opened · Shield cut held until gone")
            else append(" · open Settings to uninstall · Shield cut held")
        }
        Log.i(TAG, msg)
        return Result(true, msg, uninstallLaunched)
    }

    /** Remove Shield rules for packages that are not installed (ghost cuts). */
    fun purgeOrphanShieldRules(context: Context) {
        val cfg = EldaFenApp.instance.configStore.load()
        cfg.net_shield.app_rules.keys.toList().forEach { pkg ->
            if (pkg == context.packageName) return@forEach
            if (!isPackageInstalled(context, pkg)) {
                NetShieldController.deleteRule(pkg)
                Log.i(TAG, "Purged orphan Shield rule for missing package $pkg")
            }
        }
    }

    private fun isPackageInstalled(context: Context, packageName: String): Boolean {
        return try {
            val pm = context.packageManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: Throwable) { false }
    }

    /**
     * Open system uninstall UI, falling back to the app details screen.
     * Returns true if an intent was dispatched.
     */
    private fun launchUninstall(context: Context, packageName: String): Boolean {
        val deleteIntent = Intent(Intent.ACTION_DELETE).apply {
            data = Uri.parse("package:$packageName")
            // NEW_TASK lets this start from a non-Activity context.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // App-info fallback
        val detailsIntent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:$packageName")
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        return try {
            context.startActivity(deleteIntent)
            // True means the prompt was shown, not that the package was removed.
            true
        } catch (_: Throwable) {
            try {
                context.startActivity(detailsIntent)
                true
            } catch (_: Throwable) { false }
        }
    }
}
