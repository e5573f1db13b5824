package com.eldafen.app.ui.netshield

import com.eldafen.app.engine.netshield.FirewallTrafficWatcher

internal suspend fun pollFirewallTraffic(
    trafficWatcher: FirewallTrafficWatcher,
): FirewallTrafficWatcher.PollResult {
    // Reset runs first, so this poll records a fresh baseline that the next poll measures from.
    trafficWatcher.reset()
    return trafficWatcher.poll(2_000L)
}
