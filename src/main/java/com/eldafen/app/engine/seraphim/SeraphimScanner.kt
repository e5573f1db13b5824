/*
 * Rates each installed package for risk and wraps the result, with its label, version, installer
 * and seal status, in a SeraphimFinding. The score comes from requested permissions, the
 * permissions guarding its services and receivers, the debuggable flag, the installer, and name
 * and APK-hash lookups in SeraphimKnownBad. scan runs every installed application through scoreApp
 * and sorts the results, scorePackage scores one name, and scanActionable filters the output of
 * scan. System and OEM companion packages use a lighter weight table and skip the installer and
 * hash checks. Unless they are known bad, their total is also scaled down. PackageManager failures
 * fall back to defaults instead of throwing.
 */
package com.eldafen.app.engine.seraphim

import android.Manifest
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.data.SeraphimRisk
import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

/** Scores installed packages 0–100 from risk signals; EldaFen itself is never sealable. */
class SeraphimScanner(private val context: Context) {
    private val pm: PackageManager = context.packageManager
    /**
     * Compared with each package name to set isSelf, which keeps EldaFen out of the actionable
     * list and makes it unsealable.
     */
    private val selfPkg: String = context.packageName

    /**
     * The default argument is evaluated once per call, so the config is loaded once per scan, not
     * once per app.
     */
    fun scan(sealedPackages: Set<String> = sealedFromConfig()): List<SeraphimFinding> {
        // If listing the installed applications throws, the whole scan returns an empty list.
        val apps = runCatching {
            pm.getInstalledApplications(PackageManager.GET_META_DATA)
        }.getOrElse { return emptyList() }
        val findings = apps.mapNotNull { info -> scoreApp(info, sealedPackages) }
        // Ties on score are broken by package name, so equal scores come out in a fixed order.
        return findings.sortedWith(
            compareByDescending<SeraphimFinding> { it.riskScore }.thenBy { it.packageName },
        )
    }

    fun scorePackage(
        packageName: String,
        sealedPackages: Set<String> = sealedFromConfig(),
    ): SeraphimFinding? {
        if (packageName.isBlank()) return null
        // An uninstalled or unknown name makes the lookup throw, and that becomes null here.
        val info = runCatching {
            // From API 33 the flags-object overload is used, and earlier releases fall back to the
            // deprecated int overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(
                    packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong()),
                )
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
            }
        }.getOrNull() ?: return null
        return scoreApp(info, sealedPackages)
    }

    /**
     * For example, a user app scoring 30 is kept because 30 is at least 28, while a system package
     * scoring 30 is dropped.
     */
    fun scanActionable(sealedPackages: Set<String> = sealedFromConfig()): List<SeraphimFinding> {
        val all = scan(sealedPackages)
        return all.filter { f ->
            when {
                // The sealed case is checked first, so a sealed package is listed whatever its
                // score or system status.
                f.sealed -> true
                f.isSelf -> false
                // Sealed packages are always listed and EldaFen itself never is. System and OEM
                // companion packages need a score of at least 42, while other apps need 28.
                f.osWatchOnly || f.isSystem -> f.riskScore >= 42
                else -> f.riskScore >= 28
            }
        }.ifEmpty {
            // Nothing crosses the thresholds: fall back to the top user-installed apps.
            all.filter { !it.isSystem && !it.osWatchOnly && !it.isSelf }.take(STABLE_SCAN_SIZE)
        }
    }

    /** The hub's scan: the actionable list, run off the main thread by its caller. */
    fun scanInBackground(): List<SeraphimFinding> = scanActionable()

    /**
     * Reads the config store on every call. Only entries whose status is exactly "SEALED" count,
     * and duplicate names collapse in the set.
     */
    private fun sealedFromConfig(): Set<String> =
        EldaFenApp.instance.configStore.load().abyss_entries
            .filter { it.status == "SEALED" }
            .map { it.package_name }
            .toSet()

    /**
     * Worked example for a sideloaded user app that requests REQUEST_INSTALL_PACKAGES, has an
     * accessibility service and came from an unlisted installer: 22 + 28 + 12 for the installer +
     * 14 for the combination gives 76 before any known-bad points.
     */
    private fun scoreApp(info: ApplicationInfo, sealed: Set<String>): SeraphimFinding? {
        val pkg = info.packageName
        if (pkg.isBlank()) return null
        val isSelf = pkg == selfPkg
        // Updated system apps count as system too, so they also get the soft weights.
        val isSystem = info.flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
            info.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
        // If the label cannot be loaded, the package name is used as the label.
        val label = runCatching { pm.getApplicationLabel(info).toString() }.getOrDefault(pkg)
        val versionName = packageVersion(pkg)
        val installer = installerPackage(pkg)
        val oemCompanion = isOemCompanion(pkg, label)
        val osWatchOnly = isSystem || oemCompanion
        val soft = osWatchOnly
        var score = 0
        val reasons = mutableListOf<String>()
        val perms = requestedPermissions(pkg)
        // A service or receiver guarded by BIND_ACCESSIBILITY_SERVICE or BIND_DEVICE_ADMIN means
        // the app declares an accessibility service or a device admin receiver.
        val bound = boundPermissions(pkg)

        if (perms.hasPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)) {
            score += if (soft) 10 else 22
            reasons += "Can install other packages"
        }
        if (bound.hasPermission(Manifest.permission.BIND_ACCESSIBILITY_SERVICE)) {
            score += if (soft) 12 else 28
            reasons += "Accessibility control"
        }
        if (bound.hasPermission(Manifest.permission.BIND_DEVICE_ADMIN)) {
            score += if (soft) 12 else 26
            reasons += "Device admin"
        }
        if (perms.hasPermission(Manifest.permission.SYSTEM_ALERT_WINDOW)) {
            score += if (soft) 4 else 12
            reasons += "Draw over other apps"
        }
        // SMS signals stack but are capped together.
        var smsStack = 0
        if (perms.hasPermission(Manifest.permission.READ_SMS)) {
            smsStack += if (soft) 3 else 9
            reasons += "Read SMS"
        }
        if (perms.hasPermission(Manifest.permission.RECEIVE_SMS)) {
            smsStack += if (soft) 2 else 7
            reasons += "Receive SMS"
        }
        if (perms.hasPermission(Manifest.permission.SEND_SMS)) {
            smsStack += if (soft) 2 else 7
            reasons += "Send SMS"
        }
        // Example: a non-soft app with all three SMS permissions stacks 9 + 7 + 7 = 23, which is
        // capped to 16. The soft maximum of 7 already sits under its cap of 8.
        score += smsStack.coerceAtMost(if (soft) 8 else 16)
        if (perms.hasPermission(Manifest.permission.READ_CALL_LOG)) {
            score += if (soft) 3 else 9
            reasons += "Read call log"
        }
        if (perms.hasPermission(Manifest.permission.PROCESS_OUTGOING_CALLS)) {
            score += if (soft) 2 else 7
            reasons += "Outgoing calls"
        }
        if (perms.hasPermission(Manifest.permission.RECORD_AUDIO)) {
            score += if (soft) 2 else 6
            reasons += "Record audio"
        }
        if (perms.hasPermission(Manifest.permission.QUERY_ALL_PACKAGES)) {
            score += if (soft) 1 else 4
            reasons += "Query all packages"
        }
        // The debuggable penalty is the same 12 for soft and non-soft packages.
        if (info.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            score += 12
            reasons += "Debuggable build"
        }

        // Store installers add no points, but they record a reason and decide notFromPlay below.
        val playInstallers = setOf(
            "com.android.vending",
            "com.google.android.feedback",
            "com.aurora.store",
            "org.fdroid.fdroid",
            "com.amazon.venezia",
        )
        val mildInstallers = setOf(
            "com.google.android.packageinstaller",
            "com.android.packageinstaller",
            "com.samsung.android.packageinstaller",
            "com.google.android.apps.nbu.files",
            "com.android.chrome",
            "com.android.documentsui",
        )
        val adbInstallers = setOf("com.android.shell", "com.android.usbinstall")
        // Branch order matters. Store installers are matched first, then ADB or shell, then the
        // stock installers, then any other non-blank installer, and a blank installer counts as
        // unknown.
        if (!soft) {
            when {
                installer in playInstallers ->
                    reasons += "Installed from store ($installer)"
                installer in adbInstallers -> {
                    score += 18
                    reasons += "Installed via ADB / shell"
                }
                installer in mildInstallers -> {
                    score += 5
                    reasons += "Installed via package installer"
                }
                installer.isNotBlank() -> {
                    score += 12
                    reasons += "Sideloaded (installer: $installer)"
                }
                else -> {
                    score += 7
                    reasons += "Unknown installer"
                }
            }
        }

        // A blank or unknown installer also counts as not from the store.
        val notFromPlay = installer !in playInstallers
        val canInstall = perms.hasPermission(Manifest.permission.REQUEST_INSTALL_PACKAGES)
        val a11y = bound.hasPermission(Manifest.permission.BIND_ACCESSIBILITY_SERVICE)
        val admin = bound.hasPermission(Manifest.permission.BIND_DEVICE_ADMIN)
        // Only the first matching pair scores, so an app with all three capabilities gets 14, not
        // 36.
        if (!soft && notFromPlay) {
            when {
                canInstall && a11y -> {
                    score += 14
                    reasons += "Sideload + install-other-apps + accessibility"
                }
                canInstall && admin -> {
                    score += 12
                    reasons += "Sideload + install-other-apps + device admin"
                }
                a11y && admin -> {
                    score += 10
                    reasons += "Sideload + accessibility + device admin"
                }
            }
        }

        // The name match applies to soft packages too, and a hit also cancels the dampening below.
        val known = SeraphimKnownBad.match(pkg, label)
        known?.let { hit ->
            score += hit.points
            reasons += hit.reason
        }
        // The APK is hashed only for non-soft packages from outside the store list.
        if (!soft && notFromPlay) {
            hashBaseApk(pkg)?.let { sha ->
                SeraphimKnownBad.matchHash(sha)?.let { hit ->
                    score += hit.points
                    reasons += hit.reason
                }
            }
        }

        // System and OEM companion packages get a dampened score unless they are known bad.
        if (soft && known == null) {
            // Example: a raw soft score of 30 becomes 12. The OEM reason is added at any score,
            // and the system reason only when the scaled score is still 42 or more.
            score = (score * 0.42).toInt().coerceAtMost(58)
            when {
                oemCompanion -> reasons += "OEM companion (watch / vendor — OS watch only)"
                score >= 42 -> reasons += "System package (dampened score)"
            }
        }

        // Stacked non-soft signals plus known-bad points can exceed 100, so the score is clamped
        // to the 0–100 range.
        score = score.coerceIn(0, 100)
        val risk = SeraphimRisk.fromScore(score)
        val isSealed = pkg in sealed
        // A package cannot be sealed if it is EldaFen itself, a system or OEM companion
        // package, or already sealed.
        val sealable = !isSelf && !osWatchOnly && !isSealed

        // A finding with no reasons gets a single placeholder reason, and a blank installer is
        // shown as "unknown".
        return SeraphimFinding(
            packageName = pkg,
            label = label,
            versionName = versionName,
            riskScore = score,
            risk = risk,
            reasons = reasons.ifEmpty { listOf("No elevated signals") },
            isSystem = isSystem,
            isSelf = isSelf,
            osWatchOnly = osWatchOnly,
            installer = installer.ifBlank { "unknown" },
            sealed = isSealed,
            sealable = sealable,
        )
    }

    /**
     * Matches ignore case, and an empty list matches nothing.
     */
    private fun List<String>.hasPermission(perm: String): Boolean =
        any { it.equals(perm, ignoreCase = true) }

    /**
     * Any single substring match on the lowercased name or label is enough. That makes the package
     * osWatchOnly, and so unsealable, even when it is not flagged as a system app.
     */
    private fun isOemCompanion(pkg: String, label: String): Boolean {
        val p = pkg.lowercase()
        val l = label.lowercase()
        return p.contains("watchmanager") ||
            p.contains("heartplugin") ||
            p.contains("wearable") ||
            p.contains("galaxy.watch") ||
            p.contains("samsung.android.waterplugin") ||
            p.contains("samsung.android.gearnplugin") ||
            l.contains("galaxy watch") ||
            l.contains("galaxy wearable") ||
            l.contains("wear os")
    }

    /**
     * Returns "?" when the lookup fails or the package has no versionName.
     */
    private fun packageVersion(pkg: String): String =
        runCatching {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, 0)
            }
            info.versionName ?: "?"
        }.getOrDefault("?")

    /**
     * From API 30 the installing package comes from the install source info. A null result or a
     * failure yields an empty string.
     */
    private fun installerPackage(pkg: String): String =
        runCatching {
            (
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    pm.getInstallSourceInfo(pkg).installingPackageName
                } else {
                    @Suppress("DEPRECATION")
                    pm.getInstallerPackageName(pkg)
                }
                ).orEmpty()
        }.getOrDefault("")

    /**
     * A null flags value marks the pre-API-33 path. On failure the list is empty, so every
     * requested-permission check is false.
     */
    private fun requestedPermissions(pkg: String): List<String> =
        runCatching {
            val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                PackageManager.PackageInfoFlags.of(PackageManager.GET_PERMISSIONS.toLong())
            } else {
                null
            }
            val info = when {
                flags != null -> pm.getPackageInfo(pkg, flags)
                else -> {
                    @Suppress("DEPRECATION")
                    pm.getPackageInfo(pkg, PackageManager.GET_PERMISSIONS)
                }
            }
            info.requestedPermissions?.toList().orEmpty()
        }.getOrDefault(emptyList())

    /** Permissions that guard the package's own services and receivers. */
    private fun boundPermissions(pkg: String): List<String> =
        runCatching {
            val mask = PackageManager.GET_SERVICES or PackageManager.GET_RECEIVERS
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(mask.toLong()))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(pkg, mask)
            }
            // Components that declare no permission are skipped, and the service and receiver
            // permissions are merged into one list.
            info.services.orEmpty().mapNotNull { it.permission } +
                info.receivers.orEmpty().mapNotNull { it.permission }
        }.getOrDefault(emptyList())

    private fun hashBaseApk(pkg: String): String? =
        runCatching {
            val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                pm.getApplicationInfo(pkg, PackageManager.ApplicationInfoFlags.of(0L))
            } else {
                @Suppress("DEPRECATION")
                pm.getApplicationInfo(pkg, 0)
            }
            // If sourceDir is missing, the lambda returns null and nothing is hashed.
            val source = File(info.sourceDir ?: return@runCatching null)
            if (!source.isFile || !source.canRead()) return@runCatching null
            val size = source.length()
            // Empty files and files over the size limit are never hashed, so such APKs can never
            // get a hash match.
            if (size <= 0L || size > MAX_PACKAGE_HASH_BYTES) return@runCatching null
            val digest = MessageDigest.getInstance("SHA-256")
            FileInputStream(source).use { stream ->
                val buffer = ByteArray(65536)
                var read = stream.read(buffer)
                // Reading stops at end of stream, when read returns -1.
                while (read > 0) {
                    digest.update(buffer, 0, read)
                    read = stream.read(buffer)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 64-character SHA-256 string.
            digest.digest().joinToString(separator = "") { byte -> "%02x".format(byte) }
        }.getOrNull()

    companion object {
        // The number of top user apps that scanActionable shows when no finding passes its
        // thresholds.
        private const val STABLE_SCAN_SIZE = 12
        // 48 MiB, which is 50,331,648 bytes.
        private const val MAX_PACKAGE_HASH_BYTES = 48L * 1024L * 1024L
    }
}
