/*
 * Promotes a service to the foreground, falling back step by step when a call throws. Each failure
 * is logged before the next attempt, and the last attempt only posts the notification.
 */
package com.eldafen.app.engine

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.pm.ServiceInfo
import android.os.Build
import android.util.Log

object FgsCompat {
    fun startForegroundSafe(service: Service, notificationId: Int, notification: Notification) {
        try {
            // API 34 and newer take the special-use service type explicitly; older versions use
            // the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                service.startForeground(
                    notificationId,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
                )
            } else {
                service.startForeground(notificationId, notification)
            }
        } catch (e: Exception) {
            Log.w(TAG, "startForeground(specialUse) failed: ${e.message}")
            // Retries with the untyped overload; below API 34 this repeats the call that just
            // failed.
            try {
                service.startForeground(notificationId, notification)
            } catch (e2: Exception) {
                Log.e(TAG, "startForeground fallback failed: ${e2.message}")
                // Reuses the same notification ID, so a later successful startForeground updates
                // this notification rather than adding a second one.
                try {
                    service.getSystemService(NotificationManager::class.java)
                        ?.notify(notificationId, notification)
                } catch (_: Throwable) {
                    // last resort: post the notification without foreground status; failures are ignored
                }
            }
        }
    }

    private const val TAG = "FgsCompat"
}
