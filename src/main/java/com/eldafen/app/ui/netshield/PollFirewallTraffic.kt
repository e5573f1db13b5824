package com.eldafen.app.ui.netshield

import com.eldafen.app.engine.netshield.FirewallTrafficWatcher

internal suspend fun pollFirewallTraffic(
    trafficWatcher: FirewallTrafficWatcher,
): FirewallTrafficWatcher.PollResult {
    // Reset runs first so earlier watcher state does not carry into this poll's result.
    trafficWatcher.reset()
    return trafficWatcher.poll(2_000L)
}
