package com.eldafen.app.ui.netshield

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.eldafen.app.data.NetShieldConfig
import com.eldafen.app.data.NetShieldEnvironment
import com.eldafen.app.data.VoidConfig
import com.eldafen.app.engine.netshield.AppFirewallScanner
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.engine.netshield.FirewallTrafficWatcher
import com.eldafen.app.engine.netshield.NetShieldBroadcastDiscovery

// This file holds one section of the network shield screen: small state readers and writers,
// the lifecycle effect that tracks usage access, and the builder for the list of rows.
private fun readConfig(config: State<VoidConfig>): VoidConfig {
    return config.value
}

/**
 * These helpers only forward to .value. A write recomposes whatever read the state.
 */
private fun readSearch(search: MutableState<String>): String {
    return search.value
}

private fun writeSearch(search: MutableState<String>, value: String) {
    search.value = value
}

private fun readFilter(filter: MutableState<AppFilter>): AppFilter {
    return filter.value
}

private fun writeFilter(filter: MutableState<AppFilter>, value: AppFilter) {
    filter.value = value
}

private fun readSortMode(sort: MutableState<SortMode>): SortMode {
    return sort.value
}

private fun writeSortMode(sort: MutableState<SortMode>, value: SortMode) {
    sort.value = value
}

private fun readShowSearch(showSearch: MutableState<Boolean>): Boolean {
    return showSearch.value
}

private fun writeShowSearch(showSearch: MutableState<Boolean>, value: Boolean) {
    showSearch.value = value
}

private fun readShowFilterMenu(showFilterMenu: MutableState<Boolean>): Boolean {
    return showFilterMenu.value
}

private fun writeShowFilterMenu(showFilterMenu: MutableState<Boolean>, value: Boolean) {
    showFilterMenu.value = value
}

private fun readShowSortMenu(showSortMenu: MutableState<Boolean>): Boolean {
    return showSortMenu.value
}

private fun writeShowSortMenu(showSortMenu: MutableState<Boolean>, value: Boolean) {
    showSortMenu.value = value
}

private fun readShowOverflow(showOverflow: MutableState<Boolean>): Boolean {
    return showOverflow.value
}

private fun writeShowOverflow(showOverflow: MutableState<Boolean>, value: Boolean) {
    showOverflow.value = value
}

private fun readShowAccessLog(showAccessLog: MutableState<Boolean>): Boolean {
    return showAccessLog.value
}

private fun writeShowAccessLog(showAccessLog: MutableState<Boolean>, value: Boolean) {
    showAccessLog.value = value
}

private fun readExpandedPackages(expandedPackages: MutableState<Set<String>>): Set<String> {
    return expandedPackages.value
}

private fun writeExpandedPackages(expandedPackages: MutableState<Set<String>>, value: Set<String>) {
    expandedPackages.value = value
}

private fun readUidTraffic(uidTraffic: MutableState<Map<Int, FirewallTrafficWatcher.UidTraffic>>): Map<Int, FirewallTrafficWatcher.UidTraffic> {
    return uidTraffic.value
}

private fun writeUidTraffic(uidTraffic: MutableState<Map<Int, FirewallTrafficWatcher.UidTraffic>>, value: Map<Int, FirewallTrafficWatcher.UidTraffic>) {
    uidTraffic.value = value
}

private fun readEntries(entries: MutableState<List<FirewallAppEntry>>): List<FirewallAppEntry> {
    return entries.value
}

private fun writeEntries(entries: MutableState<List<FirewallAppEntry>>, value: List<FirewallAppEntry>) {
    entries.value = value
}

private fun readTrafficReady(trafficReady: MutableState<Boolean>): Boolean {
    return trafficReady.value
}

private fun writeTrafficReady(trafficReady: MutableState<Boolean>, value: Boolean) {
    trafficReady.value = value
}

private fun readUsageAccessGranted(usageAccessGranted: MutableState<Boolean>): Boolean {
    return usageAccessGranted.value
}

private fun writeUsageAccessGranted(usageAccessGranted: MutableState<Boolean>, value: Boolean) {
    usageAccessGranted.value = value
}

private fun readNetworkSnap(networkSnap: MutableState<NetShieldBroadcastDiscovery.Snapshot>): NetShieldBroadcastDiscovery.Snapshot {
    return networkSnap.value
}

private fun writeNetworkSnap(networkSnap: MutableState<NetShieldBroadcastDiscovery.Snapshot>, value: NetShieldBroadcastDiscovery.Snapshot) {
    networkSnap.value = value
}

private fun readEnv(env: MutableState<NetShieldEnvironment>): NetShieldEnvironment {
    return env.value
}

private fun writeEnv(env: MutableState<NetShieldEnvironment>, value: NetShieldEnvironment) {
    env.value = value
}

private fun createUsageAccessEffect(
    lifecycleOwner: LifecycleOwner,
    trafficWatcher: FirewallTrafficWatcher,
    usageAccessGranted: MutableState<Boolean>,
    effectScope: DisposableEffectScope,
): DisposableEffectResult {
    // Usage access can only be granted from system settings, so it is re-read on every ON_RESUME,
    // including the return from the screen that openUsageAccessSettings opens. Adding the observer
    // to a lifecycle that is already resumed replays ON_RESUME, which also gives the first check.
    val observer: LifecycleEventObserver = LifecycleEventObserver { _: LifecycleOwner, event: Lifecycle.Event ->
        if (event == Lifecycle.Event.ON_RESUME) {
            val granted: Boolean = trafficWatcher.hasUsageAccess()
            writeUsageAccessGranted(usageAccessGranted, granted)
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer on dispose stops a departed composition from still writing into
    // usageAccessGranted.
    return effectScope.onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
}

private fun onFilterPicked(
    trafficWatcher: FirewallTrafficWatcher,
    filterState: MutableState<AppFilter>,
    showFilterMenuState: MutableState<Boolean>,
    trafficReadyState: MutableState<Boolean>,
    it: AppFilter,
) {
    // The filter is stored and the menu closed before the reset, for every choice.
    writeFilter(filterState, it)
    writeShowFilterMenu(showFilterMenuState, false)
    // Only a switch to ACTIVE resets the watcher. Traffic readiness drops to false so the empty
    // notice shows the waiting state until something sets it again.
    if (it === AppFilter.ACTIVE) {
        trafficWatcher.reset()
        writeTrafficReady(trafficReadyState, false)
    }
}

private fun openUsageAccessSettings(context: Context, trafficWatcher: FirewallTrafficWatcher) {
    // Coming back from this settings screen resumes the lifecycle, and the usage access effect
    // then picks up the new grant.
    context.startActivity(trafficWatcher.usageAccessSettingsIntent())
}

private fun buildListContent(
    filtered: List<FirewallAppEntry>,
    filterState: MutableState<AppFilter>,
    accent: Long,
    networkSnapState: MutableState<NetShieldBroadcastDiscovery.Snapshot>,
    usageAccessGrantedState: MutableState<Boolean>,
    trafficReadyState: MutableState<Boolean>,
    shield: NetShieldConfig,
    expandedPackagesState: MutableState<Set<String>>,
    scanner: AppFirewallScanner,
    listScope: LazyListScope,
) {
    // The placeholder is always the first row, whatever the filter or list size.
    listScope.item(key = "wire-gauge-placeholder", contentType = null) { WireGaugePlaceholder() }
    if (readFilter(filterState) === AppFilter.NETWORK) {
        listScope.item(key = "hdr-lan", contentType = null) { LanHeader(accent, readNetworkSnap(networkSnapState)) }
        if (readNetworkSnap(networkSnapState).lan.isEmpty()) {
            listScope.item(key = "lan-empty", contentType = null) { LanEmptyNotice() }
        } else {
            val items: List<NetShieldBroadcastDiscovery.LanRow> = readNetworkSnap(networkSnapState).lan
            // Lazy list keys must be unique across the whole list, and duplicates throw. The
            // "lan-" and "wifi-" prefixes keep the two sections apart, so an IP must appear only
            // once per snapshot.
            val keyFn: (NetShieldBroadcastDiscovery.LanRow) -> Any = { "lan-${it.ip}" }
            listScope.items(items, key = keyFn) { row -> LanRowItem(row, accent) }
        }
        // The Wi-Fi section follows the LAN section even when the LAN list is empty.
        listScope.item(key = "hdr-wifi", contentType = null) { WifiHeader(accent, readNetworkSnap(networkSnapState)) }
        if (readNetworkSnap(networkSnapState).wifi.isEmpty()) {
            listScope.item(key = "wifi-empty", contentType = null) { WifiEmptyNotice() }
        } else {
            val items: List<NetShieldBroadcastDiscovery.WifiRow> = readNetworkSnap(networkSnapState).wifi
            // Two Wi-Fi rows with the same summary would give the same key.
            val keyFn: (NetShieldBroadcastDiscovery.WifiRow) -> Any = { "wifi-${it.summary}" }
            listScope.items(items, key = keyFn) { row -> WifiRowItem(row, accent) }
        }
    } else if (readFilter(filterState) === AppFilter.ACTIVE) {
        listScope.item(key = "active-legend", contentType = null) { ActiveLegend() }
        // Under ACTIVE, the legend is always shown, and the notice is added only when no app
        // passes the filter. App rows are still added below.
        if (filtered.isEmpty()) {
            listScope.item(key = "active-empty", contentType = null) {
                ActiveEmptyNotice(readUsageAccessGranted(usageAccessGrantedState), readTrafficReady(trafficReadyState))
            }
        }
    } else if (readFilter(filterState) === AppFilter.SYSTEM && filtered.isEmpty()) {
        listScope.item(key = "system-empty", contentType = null) { SystemEmptyNotice() }
    } else if (readFilter(filterState) === AppFilter.ALL && !filtered.isEmpty()) {
        listScope.item(key = "all-legend", contentType = null) { AllLegend() }
    } else if (readFilter(filterState) === AppFilter.SYSTEM && !filtered.isEmpty()) {
        listScope.item(key = "system-legend", contentType = null) { SystemLegend() }
    }
    // Every filter except NETWORK lists its apps here, keyed by package name. An empty list adds
    // no rows.
    if (readFilter(filterState) !== AppFilter.NETWORK) {
        val keyFn: (FirewallAppEntry) -> Any = { it.packageName }
        listScope.items(filtered, key = keyFn) { entry ->
            AppEntryItem(entry, shield, accent, expandedPackagesState, scanner, filterState)
        }
    }
}
