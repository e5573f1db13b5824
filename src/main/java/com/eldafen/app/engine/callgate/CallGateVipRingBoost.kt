package com.eldafen.app.engine.callgate

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.eldafen.app.data.CallGateStore

/**
 * Lets a VIP's call ring through silent or vibrate mode: the ringer goes to normal for one call and
 * the user's mode comes back after [RESTORE_MS].
 */
object CallGateVipRingBoost {

    private const val TAG = "VoidVipRingBoost"

    /** How long the ringer stays on for the VIP's call. */
    const val RESTORE_MS = 45_000L

    private val mainHandler = Handler(Looper.getMainLooper())

    /** Mode to restore, or null while no boost is armed. */
    @Volatile private var savedMode: Int? = null

    private val restore = Runnable {
        val mode = savedMode ?: return@Runnable
        savedMode = null
        lastAudio?.let { am -> runCatching { am.ringerMode = mode } }
        Log.i(TAG, "ringer restored mode=$mode")
    }

    @Volatile private var lastAudio: AudioManager? = null

    /** Raises the ringer for the VIP [label] when "VIP breaks silent" is on and the phone is quiet. */
    fun armIfNeeded(context: Context, label: String) {
        if (!CallGateStore.get(context).vipBreakSilentEnabled()) return
        val am = context.getSystemService(AudioManager::class.java) ?: return
        val mode = am.ringerMode
        // An armed boost keeps the mode it saved first, so a second VIP call does not save "normal".
        if (mode == AudioManager.RINGER_MODE_NORMAL && savedMode == null) return
        runCatching {
            if (savedMode == null) savedMode = mode
            lastAudio = am
            am.ringerMode = AudioManager.RINGER_MODE_NORMAL
            Log.i(TAG, "VIP ring boost for $label (was mode=$mode)")
        }.onFailure {
            // Do-not-disturb needs notification-policy access to lift silent mode.
            savedMode = null
            Log.w(TAG, "ring boost refused: ${it.message}")
            return
        }
        mainHandler.removeCallbacks(restore)
        mainHandler.postDelayed(restore, RESTORE_MS)
    }
}
