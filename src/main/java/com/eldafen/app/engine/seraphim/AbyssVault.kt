/*
 * Seals flagged apps and files into a vault whose entries live in the shared config store. For an
 * app, seal switches the network shield on, denies Wi-Fi and mobile for the package, tries to stop
 * its background processes, then stores a SEALED entry, writes a sample record and logs a hit. For
 * a file, sealFile copies the bytes into the sample store, or only metadata above the size limit,
 * saves the entry, then deletes the original. release undoes either kind: it reopens network
 * routes, or restores file bytes before clearing the sample. sealAndBurnFile runs sealFile and
 * then passes the new entry to LakeOfFire.
 */
package com.eldafen.app.engine.seraphim

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.net.VpnService
import android.util.Log
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.AbyssEntry
import com.eldafen.app.data.SeraphimFileFinding
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.engine.netshield.NetShieldController
import java.io.File
import java.time.Instant
import java.util.UUID

/** Abyss Vault — seal apps for network cut + force-stop; file sealing is metadata + sample. */
object AbyssVault {

    private const val TAG = "AbyssVault"
    /**
     * Passed as the first argument of every logHit call in this object, so all vault events share
     * one tag.
     */
    const val CANARY = "Seraphim · Abyss"

    /** Files above this size (48 MiB) are sealed by metadata only. */
    private const val MAX_FILE_SAMPLE_BYTES = 50_331_648L

    /**
     * Carries the outcome back to the UI. needsVpnConsent and prepareIntent are filled only by
     * seal, and entry is absent on app release and on early failures.
     */
    data class SealResult(
        val ok: Boolean,
        val message: String,
        val entry: AbyssEntry? = null,
        val needsVpnConsent: Boolean = false,
        val prepareIntent: android.content.Intent? = null,
    )

    /**
     * Reads the config again on each call and sorts on the stored sealed_at string, newest first.
     */
    fun sealedEntries(): List<AbyssEntry> =
        EldaFenApp.instance.configStore.load().abyss_entries
            .filter { it.status == "SEALED" }
            .sortedByDescending { it.sealed_at }

    /** Released file seals that still have quarantined bytes — eligible for restore. */
    fun restorableFileEntries(context: Context): List<AbyssEntry> =
        EldaFenApp.instance.configStore.load().abyss_entries
            .filter { entry ->
                entry.isFile &&
                    entry.status == "RELEASED" &&
                    AbyssSampleStore.hasBinarySample(context, entry.id)
            }
            .sortedByDescending { it.sealed_at }

    /**
     * File entries hold keys starting with "file:" in package_name, so an app name only matches
     * app seals.
     */
    fun isSealed(packageName: String): Boolean =
        sealedEntries().any { it.package_name == packageName }

    fun seal(
        context: Context,
        finding: SeraphimFinding,
        activity: Activity? = null,
    ): SealResult {
        if (finding.isSelf) {
            return SealResult(false, "Cannot seal Void Walker itself")
        }
        if (finding.isSystem) {
            return SealResult(
                false,
                "System packages: alert only — seal blocked (foolproof)",
            )
        }
        if (isSealed(finding.packageName)) {
            return SealResult(false, "Already sealed in Abyss Vault")
        }

        // VpnService.prepare returns null once the app already holds VPN consent, and an Intent
        // otherwise.
        val needsVpn = VpnService.prepare(context) != null
        // Without an Activity the caller still gets needsVpnConsent=true, but has no intent to
        // launch.
        val prepareIntent = if (needsVpn && activity != null) {
            NetShieldController.prepareIntent(activity)
        } else {
            null
        }

        if (!needsVpn) {
            NetShieldController.enable(context)
        } else {
            // Without consent the shield is only marked enabled in config and is not started here,
            // so the cut waits for approval.
            EldaFenApp.instance.configStore.update { cfg ->
                cfg.copy(net_shield = cfg.net_shield.copy(enabled = true))
            }
        }

        // Both network paths are denied first, then the rule is switched on so the cut applies on
        // every route.
        NetShieldController.updateRule(finding.packageName, false, false)
        NetShieldController.patchRule(finding.packageName) { rule ->
            rule.copy(allow_wifi = false, allow_mobile = false, apply_rules = true)
        }
        // A failed stop is recorded in the entry but does not abort the seal.
        val forceStopped = forceStop(context, finding.packageName)

        // The id is the first 12 characters of a random UUID, hyphen included, e.g.
        // "3f2a9c1e-7b4".
        val entry = AbyssEntry(
            id = UUID.randomUUID().toString().take(12),
            package_name = finding.packageName,
            label = finding.label,
            risk_score = finding.riskScore,
            reasons = finding.reasons,
            sealed_at = Instant.now().toString(),
            status = "SEALED",
            shield_cut = true,
            force_stopped = forceStopped,
        )

        // Drops any older SEALED entry for the same package while keeping RELEASED history. The
        // new entry is placed first.
        EldaFenApp.instance.configStore.update { cfg ->
            val deduped = cfg.abyss_entries.filterNot {
                it.package_name == finding.packageName && it.status == "SEALED"
            }
            cfg.copy(abyss_entries = listOf(entry) + deduped)
        }
        // The sample is written only after the entry is saved in config.
        AbyssSampleStore.writeSealSample(context, entry)

        // Only the first three reasons go into the log line to keep it short.
        TripEventLogger.logHit(
            CANARY,
            "SEALED ${finding.label} (${finding.packageName}) score=${finding.riskScore} shield_cut=true force_stop=$forceStopped · ${finding.reasons.take(3).joinToString("; ")}",
            "live",
        )

        // E.g. forceStopped=true and needsVpn=false give "Sealed in Abyss — Shield cut ·
        // force-stopped".
        val msg = buildString {
            append("Sealed in Abyss — Shield cut")
            if (forceStopped) append(" · force-stopped")
            if (needsVpn) append(" · approve Void Shield VPN to enforce cut")
        }
        Log.i(TAG, msg)
        return SealResult(true, msg, entry, needsVpn, prepareIntent)
    }

    /** Unblock an app, or restore a file from its vault sample, and mark the seal released. */
    fun release(context: Context, packageName: String): SealResult {
        val config = EldaFenApp.instance.configStore
        val cfg = config.load()
        // Takes the first match in list order, which is the newest because seals are prepended. A
        // RELEASED file entry that still has a binary sample also matches, so a restore can be
        // retried later.
        val entry = cfg.abyss_entries.firstOrNull {
            it.package_name == packageName &&
                (
                    it.status == "SEALED" ||
                        (
                            it.isFile &&
                                it.status == "RELEASED" &&
                                AbyssSampleStore.hasBinarySample(context, it.id)
                            )
                    )
        }
            ?: return SealResult(false, "Not sealed")

        if (entry.isFile) {
            // The entry's own saved path is the restore target. On failure the sample and the
            // entry are left unchanged.
            val restore = AbyssSampleStore.restoreToPath(context, entry.id, entry.path)
            if (!restore.ok) {
                TripEventLogger.logHit(
                    CANARY,
                    "RELEASE FAILED file ${entry.label} path=${entry.path} · ${restore.message}",
                    "live",
                )
                return SealResult(false, "Could not restore ${entry.label}: ${restore.message}", entry)
            }
            // The sample is destroyed only after a successful restore, so a failed write never
            // loses the vaulted bytes.
            AbyssSampleStore.destroy(context, entry.id)
            config.update { current ->
                current.copy(
                    abyss_entries = current.abyss_entries.map { item ->
                        if (item.id == entry.id) item.copy(status = "RELEASED") else item
                    },
                )
            }
            TripEventLogger.logHit(
                CANARY,
                "RELEASED+RESTORED file ${entry.label} path=${entry.path} bytes=${restore.bytesWritten} · vault sample cleared",
                "live",
            )
            return SealResult(
                true,
                "Restored ${entry.label} to original path · will show on next file scan",
                entry.copy(status = "RELEASED"),
            )
        }

        // Passes true for the two flags that seal set to false, reopening Wi-Fi and mobile for the
        // package.
        NetShieldController.updateRule(packageName, true, true)
        config.update { current ->
            current.copy(
                abyss_entries = current.abyss_entries.map { item ->
                    if (item.id == entry.id) item.copy(status = "RELEASED") else item
                },
            )
        }
        TripEventLogger.logHit(
            CANARY,
            "RELEASED ${entry.label} ($packageName) from Abyss Vault",
            "live",
        )
        return SealResult(true, "Released from Abyss — network allowed again")
    }

    /** Files: sample (or metadata for large files) vaulted, original deleted when writable and sampled. Re-allow: Release from Abyss. */
    fun sealFile(context: Context, finding: SeraphimFileFinding): SealResult {
        // Relies on the finding's own flag; duplicates by path or hash are also pruned when the
        // entry is saved.
        if (finding.sealed) return SealResult(false, "Already sealed in Abyss Vault")

        val source = File(finding.path)
        if (!source.exists() || !source.isFile || !source.canRead()) {
            return SealResult(false, "File not readable — cannot seal")
        }

        val sizeBytes = source.length()
        // Comparison is strict: a file of exactly 50,331,648 bytes is still sampled, while a 60 MB
        // file gets a metadata seal.
        val tooLargeForSample = sizeBytes > MAX_FILE_SAMPLE_BYTES

        val id = UUID.randomUUID().toString().take(12)
        // Key is "file:", up to 16 characters of the hash (or the id when the hash is blank), then
        // ":" and the name. E.g. blank hash, id "3f2a9c1e-7b4", name "a.apk" gives
        // "file:3f2a9c1e-7b4:a.apk".
        val entry = AbyssEntry(
            id = id,
            package_name = "file:${finding.sha256.ifBlank { id }.take(16)}:${finding.name}",
            label = finding.name,
            risk_score = finding.riskScore,
            reasons = if (tooLargeForSample) {
                finding.reasons + "Large file — metadata seal (no full vault binary)"
            } else {
                finding.reasons
            },
            sealed_at = Instant.now().toString(),
            status = "SEALED",
            shield_cut = false,
            force_stopped = false,
            kind = "file",
            path = finding.path,
            sha256 = finding.sha256,
        )

        // The metadata path ignores writeSealSample's result and counts as success.
        val sampleOk = if (tooLargeForSample) {
            AbyssSampleStore.writeSealSample(context, entry)
            true
        } else {
            AbyssSampleStore.writeFileSample(context, entry.id, source)
        }
        // Returning here leaves the config and the original file untouched.
        if (!sampleOk) {
            return SealResult(false, "Could not copy sample into Abyss vault")
        }

        EldaFenApp.instance.configStore.update { cfg ->
            val deduped = cfg.abyss_entries.filterNot {
                // Replaces an older sealed entry for the same path, or for the same non-blank
                // hash. The blank check stops unhashed files from all matching each other.
                it.status == "SEALED" &&
                    it.isFile &&
                    (it.path == finding.path || (finding.sha256.isNotBlank() && it.sha256 == finding.sha256))
            }
            cfg.copy(abyss_entries = listOf(entry) + deduped)
        }

        // The original is deleted only after the sample and the entry are stored, so any earlier
        // failure leaves the file untouched; a delete error just reports the original as still
        // present. A metadata-only seal keeps the original, since no binary copy exists to restore.
        val quarantined = try {
            !tooLargeForSample && source.canWrite() && source.delete()
        } catch (_: Throwable) {
            false
        }

        // deleted_original reports whether the source was really removed.
        TripEventLogger.logHit(
            CANARY,
            "SEALED FILE ${finding.name} path=${finding.path} score=${finding.riskScore} sha=${finding.sha256.take(16)} sample=${!tooLargeForSample} large=$tooLargeForSample deleted_original=$quarantined · ${entry.reasons.take(3).joinToString("; ")}",
            "live",
        )

        val msg = buildString {
            if (tooLargeForSample) {
                append("File sealed in Abyss — metadata only (too large for full sample)")
            } else {
                append("File sealed in Abyss — sample vaulted")
            }
            // A metadata-only seal always takes the second branch, because the delete step skips
            // large files.
            if (quarantined) append(" · original deleted")
            else append(" · original still on storage (remove if still present)")
        }
        Log.i(TAG, msg)
        return SealResult(true, msg, entry)
    }

    /**
     * Seals first, and burns only when the seal succeeded and produced an entry.
     */
    fun sealAndBurnFile(context: Context, finding: SeraphimFileFinding): SealResult {
        val sealed = sealFile(context, finding)
        // A failed seal is returned unchanged, so nothing is burned.
        if (!sealed.ok || sealed.entry == null) return sealed
        val burned = LakeOfFire.consume(context, sealed.entry.id, false)
        // ok mirrors the burn. The CONSUMED or SEALED status is set only on this returned copy,
        // not written to config here.
        return SealResult(
            ok = burned.ok,
            message = if (burned.ok) {
                "Lake of Fire — ${finding.name} sealed + burned · gone for good"
            } else {
                "Sealed but burn failed: ${burned.message}"
            },
            entry = sealed.entry.copy(status = if (burned.ok) "CONSUMED" else "SEALED"),
        )
    }

    /**
     * Returns true whenever the call does not throw. Any throwable is logged and becomes false.
     */
    private fun forceStop(context: Context, packageName: String): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Needs the KILL_BACKGROUND_PROCESSES permission, otherwise it throws
            // SecurityException and the catch below handles it.
            am.killBackgroundProcesses(packageName)
            true
        } catch (t: Throwable) {
            Log.w(TAG, "force-stop failed for $packageName", t)
            false
        }
    }
}
