/*
 * Forwards to the discovery object's poll and returns its snapshot unchanged.
 */
package com.eldafen.app.ui.netshield

import com.eldafen.app.engine.netshield.NetShieldBroadcastDiscovery

internal suspend fun pollNetworkDiscovery(
    networkDiscovery: NetShieldBroadcastDiscovery,
): NetShieldBroadcastDiscovery.Snapshot = networkDiscovery.poll()
