/*
 * Reports whether the app may read shared storage outside its private data, and builds what the UI
 * needs to request that access. On Android 11 and later, scanning public trees needs all-files
 * access; before that, the legacy read permission decides, and the all-files check always passes.
 * Callers can request mediaRuntimePermissions at runtime, launch manageAllFilesIntent for the
 * settings screen, and show accessSummary as the current state.
 */
package com.eldafen.app.engine.seraphim

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import androidx.core.content.ContextCompat

/** Whether Seraphim is allowed to read scan roots outside the app’s private data. */
object SeraphimStorageAccess {

    fun hasAllFilesAccess(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            // Before Android 11 there is no all-files gate, so this reports true and the legacy
            // read permission governs scanning.
            true
        }

    fun hasLegacyRead(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later, any one of the three media grants counts as readable; for
            // example, granting images alone yields true.
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ==
                PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
        } else {
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED
        }

    /** True if we can enumerate typical public dirs (Downloads, etc.). */
    fun canScanPublicTrees(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) hasAllFilesAccess() else hasLegacyRead(context)

    /**
     * The array depends on the SDK level, so it stays in step with the grants that hasLegacyRead
     * checks.
     */
    fun mediaRuntimePermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf(
                Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_MEDIA_AUDIO,
            )
        } else {
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

    fun manageAllFilesIntent(context: Context): Intent {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                data = Uri.parse("package:${context.packageName}")
            }
        }
        // Before Android 11 the all-files settings screen does not exist, so this falls back to
        // the app's details page.
        return Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
            data = Uri.parse("package:${context.packageName}")
        }
    }

    fun accessSummary(context: Context): String = when {
        // Before Android 11, hasAllFilesAccess is always true, so this branch reduces to legacy
        // read; for example, SDK 29 with READ_EXTERNAL_STORAGE shows ON. On Android 11 and later,
        // media grants without all-files access fall through to the partial message.
        canScanPublicTrees(context) && hasAllFilesAccess() -> "All files access · ON"
        hasLegacyRead(context) -> "Media read · partial (need All files for APKs)"
        else -> "Storage access · OFF — grant All files to scan Downloads"
    }
}
