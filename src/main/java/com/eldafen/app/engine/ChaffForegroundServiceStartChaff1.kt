package com.eldafen.app.engine

import android.app.Service

suspend fun ChaffForegroundService.startChaffRun(mode: String, minutes: Int?, multiplier: Double) {
    // Only "void" mode counts a session, and it is counted before the loop starts.
    if (mode == "void") {
        app.configStore.update {
            it.copy(
                stats = it.stats.copy(sessions = it.stats.sessions + 1),
            )
        }
    }
    engine.runLoop(mode, minutes, multiplier)
    // Runs only after runLoop returns; the notification is removed and the service stops itself.
    stopForeground(Service.STOP_FOREGROUND_REMOVE)
    stopSelf()
}
