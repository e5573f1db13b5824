/*
 * Filters package install and update broadcasts and passes each new or updated package name to
 * SeraphimInstallWatch on a background thread. goAsync keeps the broadcast alive until that worker
 * ends, and the finally block finishes it on every path.
 */
package com.eldafen.app.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import com.eldafen.app.engine.seraphim.SeraphimInstallWatch

import kotlin.concurrent.thread

/**
 * Watches for new installs and updates and hands them to SeraphimInstallWatch.
 */
class SeraphimInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return
        if (action != Intent.ACTION_PACKAGE_ADDED && action != Intent.ACTION_PACKAGE_REPLACED) return

        // An update also sends ADDED with EXTRA_REPLACING set, so skipping it here means updates
        // are handled once, through REPLACED.
        if (action == Intent.ACTION_PACKAGE_ADDED &&
            intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        ) {
            return
        }

        // The data URI has the form package:name, so its scheme-specific part is the package name;
        // a blank or missing name ends processing.
        val packageName = intent.data?.schemeSpecificPart?.takeIf { it.isNotBlank() } ?: return
        val appContext = context.applicationContext
        val pendingResult = goAsync()

        thread(name = "seraphim-install-watch") {
            try {
                SeraphimInstallWatch.onPackageChanged(appContext, packageName, action)
            } catch (e: Exception) {
                Log.e(TAG, "install watch failed for $packageName", e)
            } finally {
                // This must run even after a failure, or the pending broadcast would never be
                // released.
                pendingResult.finish()
            }
        }
    }

    companion object {
        private const val TAG = "SeraphimInstallRx"
    }
}
