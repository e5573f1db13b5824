/*
 * Remembers whether the first-run notice was accepted, using a private shared-preferences file.
 * isAccepted reads a boolean flag, accept sets that flag and also stores the acceptance time, and
 * clear wipes the file. Any exception is treated as not accepted or is silently dropped, so a
 * failed write simply leaves the notice pending.
 */
package com.eldafen.app.ui.license

import android.content.Context

/**
 * First launch: notice + consent, remembered in shared preferences until cleared.
 */
internal object FirstRunAgreement {
    private const val PREFS = "void_walker_first_run"
    private const val KEY_ACCEPTED = "notice_accepted_v2"

    fun isAccepted(context: Context): Boolean = try {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_ACCEPTED, false)
    } catch (e: Throwable) {
        false
    }

    fun accept(context: Context) {
        try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_ACCEPTED, true)
                .putLong("accepted_ms", System.currentTimeMillis())
                .apply()
        } catch (e: Throwable) {
            // Failures are ignored.
        }
    }

    /**
     * Clearing removes every key in this preferences file, so the stored acceptance time goes
     * along with the flag.
     */
    fun clear(context: Context) {
        try {
            context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
        } catch (e: Throwable) {
            // Failures are ignored.
        }
    }
}
