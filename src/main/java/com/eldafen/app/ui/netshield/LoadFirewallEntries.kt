/*
 * Asks the scanner for firewall entries built from the config's app rules and whitelist flag, plus
 * the current environment.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.runtime.MutableState
import com.eldafen.app.data.NetShieldConfig
import com.eldafen.app.data.NetShieldEnvironment
import com.eldafen.app.engine.netshield.AppFirewallScanner
import com.eldafen.app.engine.netshield.FirewallAppEntry

internal suspend fun loadFirewallEntries(
    scanner: AppFirewallScanner,
    config: NetShieldConfig,
    envState: MutableState<NetShieldEnvironment>,
): List<FirewallAppEntry> {
    // The environment is read once here, so later changes to the state don't reach a load that is
    // already running.
    return scanner.loadEntries(
        config.app_rules,
        config.whitelist_mode,
        envState.value,
        emptyMap(),
        2_000L,
    )
}
