/*
 * Builds a single NetShieldEnvironment reading from the active network's capabilities, the
 * screen's interactive state and a Wi-Fi check. The lockdown flag is copied from the passed
 * config, not detected.
 */
package com.eldafen.app.engine.netshield

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.PowerManager
import com.eldafen.app.data.NetShieldConfig
import com.eldafen.app.data.NetShieldEnvironment
import com.eldafen.app.engine.TripwireMonitor

class NetShieldEnvironmentProbe(context: Context) {

    /**
     * Holding the application context keeps the probe from pinning an Activity passed by the
     * caller.
     */
    private val appContext = context.applicationContext
    private val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
    private val power = appContext.getSystemService(PowerManager::class.java)
    private val monitor = TripwireMonitor(appContext)

    fun snapshot(config: NetShieldConfig): NetShieldEnvironment {
        val network = connectivity.activeNetwork
        val capabilities = network?.let { connectivity.getNetworkCapabilities(it) }
        // Roaming is true only for a cellular active network that lacks NOT_ROAMING; no active
        // network or null capabilities gives false.
        val roaming =
            capabilities != null &&
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) &&
                !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)

        return NetShieldEnvironment(
            onWifi = monitor.isOnWifi(),
            screenOn = power.isInteractive,
            roaming = roaming,
            lockdownActive = config.lockdown_mode,
        )
    }
}
