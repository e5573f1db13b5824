package com.eldafen.app.ui.netshield

import com.eldafen.app.engine.netshield.FirewallTrafficWatcher

internal suspend fun pollFirewallTraffic(
    trafficWatcher: FirewallTrafficWatcher,
): FirewallTrafficWatcher.PollResult {
    // After a reset this first poll records the baseline that the next poll measures from.
    return trafficWatcher.poll(2_000L)
}
