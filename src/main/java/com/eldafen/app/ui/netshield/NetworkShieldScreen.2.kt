package com.eldafen.app.ui.netshield

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.TripwireMonitor
import com.eldafen.app.engine.netshield.AppFirewallScanner
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.engine.netshield.FirewallTrafficWatcher
import com.eldafen.app.engine.netshield.NetShieldBroadcastDiscovery
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.netshield.NetShieldEnvironmentProbe
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private val ShieldSurface = androidx.compose.ui.graphics.Color(0xFF141414)

@Composable
fun NetworkShieldScreen() {
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    val shield = config.net_shield
    val context = LocalContext.current
    val monitor = remember { TripwireMonitor(context) }
    val scanner = remember { AppFirewallScanner(context) }
    val trafficWatcher = remember { FirewallTrafficWatcher(context) }
    val networkDiscovery = remember { NetShieldBroadcastDiscovery(context) }
    val envProbe = remember { NetShieldEnvironmentProbe(context) }
    var search by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(AppFilter.ACTIVE) }
    var sort by rememberSaveable { mutableStateOf(SortMode.ACTIVE_FIRST) }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    var showFilterMenu by rememberSaveable { mutableStateOf(false) }
    var showSortMenu by rememberSaveable { mutableStateOf(false) }
    var showOverflow by rememberSaveable { mutableStateOf(false) }
    var showAccessLog by rememberSaveable { mutableStateOf(false) }
    var expandedPackages by rememberSaveable { mutableStateOf(setOf<String>()) }
    var uidTraffic by remember { mutableStateOf(mapOf<Int, FirewallTrafficWatcher.UidTraffic>()) }
    var trafficReady by remember { mutableStateOf(false) }
    // This is read once at first composition. After that it is updated by the lifecycle observer
    // and by each poll result.
    var usageAccessGranted by remember { mutableStateOf(trafficWatcher.hasUsageAccess()) }
    var networkSnap by remember {
        mutableStateOf(NetShieldBroadcastDiscovery.Snapshot(emptyList(), emptyList()))
    }
    var entries by remember { mutableStateOf<List<FirewallAppEntry>>(emptyList()) }
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) {
            NetShieldController.syncState(context)
        }
    }
    // This is seeded synchronously from the shield at first composition. The scan and the polling
    // loop replace it later.
    var env by remember { mutableStateOf(envProbe.snapshot(shield)) }
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) NetShieldController.enable(context)
    }
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    val hasNotif = hasNotificationPermission(context)
    val accent = VoidCategory.tabAccent("Void Shield")
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner) {
        val observer = trafficWatcher.observer(lifecycleOwner) { usageAccessGranted = it }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the screen leaves composition or the lifecycle owner changes,
        // so the callback does not outlive the screen.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(Unit) {
        // Resets the watcher before the first scan so no earlier counters are carried into this
        // screen.
        trafficWatcher.reset()
        withContext(Dispatchers.Default) {
            scanner.scan(shield) { env = it }
        }
    }
    // Keyed on lockdown mode and filter, so a change to either cancels this loop and starts a new
    // one with a fresh warm-up. Changes to other shield settings do not restart it.
    LaunchedEffect(shield.lockdown_mode, filter) {
        withContext(Dispatchers.Default) {
            trafficWatcher.warmUp()
        }
        delay(400L)
        while (true) {
            // The captured `shield` keeps the value from when this effect started, so each pass
            // reloads the config to give the probe current settings.
            val latest = EldaFenApp.instance.configStore.load().net_shield
            // The ACTIVE and NETWORK views poll every 2 s and the others every 6 s. The same value
            // is passed to poll() and used as the wait between passes.
            val pollMs = when (filter) {
                AppFilter.ACTIVE, AppFilter.NETWORK -> 2_000L
                else -> 6_000L
            }
            val result = withContext(Dispatchers.Default) {
                trafficWatcher.poll(pollMs, filter)
            }
            uidTraffic = result.traffic
            usageAccessGranted = result.usageAccessGranted
            // trafficReady only becomes true after the watcher reports warm-up. Choosing a filter
            // sets it back to false and resets the watcher, so stale rates from the previous view
            // are not shown.
            if (trafficWatcher.isWarmedUp()) trafficReady = true
            env = envProbe.snapshot(latest)
            if (filter == AppFilter.NETWORK) {
                networkSnap = withContext(Dispatchers.Default) { networkDiscovery.snapshot() }
            }
            delay(pollMs)
        }
    }
    // env and uidTraffic are replaced on every poll, so the entry list is rebuilt off the main
    // thread on each pass.
    LaunchedEffect(shield.app_rules, shield.whitelist_mode, shield.lockdown_mode, env, uidTraffic) {
        entries = withContext(Dispatchers.Default) {
            scanner.entries(shield, env, uidTraffic)
        }
    }
    val filtered = remember(entries, search, filter, sort) {
        val matched = entries.filter { entry ->
            val searchMatch = search.isBlank() ||
                entry.label.contains(search, ignoreCase = true) ||
                entry.packageName.contains(search, ignoreCase = true)
            val mode = when (filter) {
                AppFilter.ALL -> !entry.isSystem
                AppFilter.ACTIVE -> entry.isActive && !entry.isSystem && !entry.isHidden &&
                    !entry.isBlockedOnCurrentTransport
                // The NETWORK filter matches no apps. That view is built from networkSnap instead.
                AppFilter.NETWORK -> false
                AppFilter.BLOCKED -> entry.isBlockedOnCurrentTransport
                AppFilter.SYSTEM -> entry.isSystem || entry.isHidden
            }
            searchMatch && mode
        }
        when {
            // The ACTIVE filter ignores the chosen sort. Its score is sending = 2 plus receiving =
            // 1, so both gives 3, sending only 2, receiving only 1 and idle 0. The order is
            // reversed to put the highest first. Entries with a rate label come next (false sorts
            // before true), then names alphabetically.
            filter == AppFilter.ACTIVE -> matched.sortedWith(
                compareBy<FirewallAppEntry> { (if (it.sending) 2 else 0) + (if (it.receiving) 1 else 0) }
                    .reversed()
                    .thenBy { it.txRateLabel == null && it.rxRateLabel == null }
                    .thenBy { it.label.lowercase() },
            )
            sort == SortMode.NAME -> matched.sortedBy { it.label.lowercase() }
            // Active apps come first. Among those, apps sending or receiving sort ahead of quiet
            // ones, since false sorts before true.
            sort == SortMode.ACTIVE_FIRST -> matched.sortedWith(
                compareByDescending<FirewallAppEntry> { it.isActive }
                    .thenBy { !it.sending && !it.receiving }
                    .thenBy { it.label.lowercase() },
            )
            // The sort is stable, so blocked and unblocked groups each keep the order the scanner
            // produced.
            sort == SortMode.BLOCKED_FIRST -> matched.sortedByDescending {
                it.isBlockedOnCurrentTransport
            }
            else -> matched
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        NetShieldHeader(
            accent = accent,
            shieldEnabled = shield.enabled,
            onSearchToggle = { showSearch = !showSearch },
            onEnabledChange = { wantEnabled ->
                if (wantEnabled) {
                    // The context may not be an Activity. In that case no consent intent is
                    // requested and the shield is enabled directly.
                    val activity = context as? Activity
                    val intent = activity?.let { NetShieldController.prepareIntent(it) }
                    // A null intent from prepareIntent enables the shield without going through
                    // the consent launcher.
                    if (intent != null) vpnLauncher.launch(intent) else NetShieldController.enable(context)
                } else {
                    NetShieldController.disable(context)
                }
            },
            onFilterMenuOpen = { showFilterMenu = true },
            filterMenuExpanded = showFilterMenu,
            onFilterDismiss = { showFilterMenu = false },
            filter = filter,
            onFilterSelected = { next ->
                filter = next
                showFilterMenu = false
                trafficReady = false
                trafficWatcher.reset()
            },
            onSortMenuOpen = { showSortMenu = true },
            sortMenuExpanded = showSortMenu,
            sort = sort,
            onSortSelected = { next ->
                sort = next
                showSortMenu = false
            },
            onSortDismiss = { showSortMenu = false },
            overflowExpanded = showOverflow,
            onOverflowOpen = { showOverflow = true },
            onOverflowDismiss = { showOverflow = false },
            whitelistMode = shield.whitelist_mode,
            lockdownMode = shield.lockdown_mode,
            onWhitelistChange = { NetShieldController.setWhitelistMode(it) },
            onLockdownChange = { NetShieldController.setLockdownMode(it) },
            accessLogSize = shield.access_log.size,
            accessLogMax = 50,
            onViewAccessLog = {
                showAccessLog = true
                showOverflow = false
            },
        )
        if (showSearch) {
            TextField(
                value = search,
                onValueChange = { search = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .background(VoidBlack)
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                placeholder = { Text("Search apps") },
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedTextColor = VoidNeonGreen,
                    unfocusedTextColor = VoidNeonGreen,
                    focusedContainerColor = ShieldSurface,
                    unfocusedContainerColor = ShieldSurface,
                    cursorColor = accent,
                    focusedIndicatorColor = accent,
                    unfocusedIndicatorColor = VoidDim,
                ),
            )
        }
        if (!shield.enabled) {
            DisabledBanner(accent, entries.any { it.isBlockedOnCurrentTransport })
        }
        // This banner is not shown while the NETWORK filter is selected.
        if (!usageAccessGranted && filter != AppFilter.NETWORK) {
            UsageAccessBanner(accent) { trafficWatcher.openUsageAccessSettings(context) }
        }
        if (!hasNotif) {
            NotificationPermissionBanner(accent) {
                // POST_NOTIFICATIONS can only be requested at runtime from API 33. On older
                // versions, tapping the banner does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // The 50 in the clear toast matches the accessLogMax given to the header and footer, so
        // all three should change together.
        if (showAccessLog) {
            AccessLogPanel(
                accent = accent,
                log = shield.access_log,
                onClose = { showAccessLog = false },
                onClear = {
                    NetShieldController.clearAccessLog()
                    Toast.makeText(context, "Access log cleared · 0 / 50", Toast.LENGTH_SHORT).show()
                },
                onExport = {
                    val report = NetShieldController.formatAccessLog(shield.access_log)
                    if (shield.access_log.isEmpty()) {
                        Toast.makeText(context, "Access log is empty", Toast.LENGTH_SHORT).show()
                    } else {
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Void Walker — Void Shield access log")
                            putExtra(Intent.EXTRA_TEXT, report)
                        }
                        context.startActivity(Intent.createChooser(send, "Share access log"))
                    }
                },
            )
        } else {
            LazyColumn(modifier = Modifier.weight(1f)) {
                itemsFiltered(
                    ritems = filtered,
                    filter = filter,
                    accent = accent,
                    networkSnapshot = networkSnap,
                    usageAccessGranted = usageAccessGranted,
                    trafficReady = trafficReady,
                    shield = shield,
                    expandedPackages = expandedPackages,
                    scanner = scanner,
                )
            }
            NetShieldFooter(
                accent = accent,
                shieldEnabled = shield.enabled,
                onWifi = env.onWifi,
                lockdownMode = shield.lockdown_mode,
                filter = filter,
                blockedCount = entries.count {
                    // Uses the same predicate as the ACTIVE filter, but without the search text.
                    it.isActive && !it.isSystem && !it.isHidden && !it.isBlockedOnCurrentTransport
                },
                wifiAppCount = entries.count {
                    // Counts user apps with known traffic that are not marked active.
                    it.trafficKnown && !it.isActive && !it.isSystem && !it.isHidden
                },
                networkEndpointCount = networkSnap.total,
                usageAccessGranted = usageAccessGranted,
                accessLogSize = shield.access_log.size,
                accessLogMax = 50,
            )
        }
    }
}
