/*
 * Shows a per-app network firewall screen and keeps it in step with the stored shield
 * configuration, which is collected as Compose state. Startup coroutines sync the controller,
 * clean up rules and load app entries. A polling loop then refreshes per-UID traffic, the
 * environment snapshot and, in the NETWORK view, LAN and Wi‑Fi discovery. Each change to rules,
 * modes, environment or traffic reloads the entries through the scanner. The entries are filtered
 * and sorted in memory and drawn by itemsFiltered, AppEntryItem and AppFirewallRow. User actions
 * go to NetShieldController, and the config it writes comes back through collectAsState to
 * recompose the screen.
 */
package com.eldafen.app.ui.netshield

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.ImageView
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.AppFirewallRule
import com.eldafen.app.data.FirewallAccessEvent
import com.eldafen.app.data.NetShieldConfig
import com.eldafen.app.data.NetShieldDefaults
import com.eldafen.app.engine.TripwireMonitor
import com.eldafen.app.engine.netshield.AppFirewallScanner
import com.eldafen.app.engine.netshield.FirewallAppEntry
import com.eldafen.app.engine.netshield.FirewallTrafficWatcher
import com.eldafen.app.engine.netshield.NetShieldBroadcastDiscovery
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.netshield.NetShieldEnvironmentProbe
import com.eldafen.app.ui.components.VoidCrossHeaderIcon
import com.eldafen.app.ui.components.VoidCrossMark
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.voidPremiumSurfaceBrush
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Interval handed to scanner.loadEntries with every traffic map. The polling loop below does not
 * use it for its own sleep, which it picks per filter (2 000 or 6 000 ms).
 */
private const val TRAFFIC_POLL_MS = 2000L

// Dark background surface.
private val ShieldSurface = Color(0xFF141414)

// Slightly lighter raised surface.
private val ShieldSurfaceRaised = Color(0xFF1A1A1A)

/**
 * Friendly names for known system packages, keyed by package name.
 */
private val knownSystemFriendlyNames = mapOf(
    "com.sec.epdg" to "Samsung Wi‑Fi calling",
    "com.samsung.android.bbc.bbcagent" to "Samsung BBC Agent",
    "com.android.systemui" to "Phone system UI",
    "com.android.phone" to "Phone dialer service",
    "com.android.providers.downloads" to "Download manager",
    "com.google.android.gms" to "Google Play services",
    "com.google.android.gsf" to "Google services framework",
    "com.samsung.android.networkdiagnostic" to "Samsung network diagnostic",
    "com.sec.android.diagmonagent" to "Samsung diagnostics",
    "com.samsung.android.lool" to "Device care",
    "com.android.vending" to "Google Play Store",
    "com.google.android.apps.maps" to "Google Maps",
    "com.android.chrome" to "Chrome",
    "com.sec.android.app.sbrowser" to "Samsung Internet"
)


/**
 * Root composable of the shield screen. It owns all screen state, starts the background effects
 * and routes every control callback either to local state or to NetShieldController.
 */
@Composable
fun NetworkShieldScreen() {
    // Config arrives as a StateFlow-backed State, so each write by the controller (rule edits,
    // mode toggles, access log changes) recomposes the screen with a new `shield`.
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    val shield = config.net_shield
    val context = LocalContext.current
    // The engine helpers are remembered without keys, so one instance of each lives as long as
    // this composition. The traffic watcher in particular keeps state (reset, warm-up) across
    // polls, and recreating it would lose that state.
    val monitor = remember { TripwireMonitor(context) }
    val scanner = remember { AppFirewallScanner(context) }
    val trafficWatcher = remember { FirewallTrafficWatcher(context) }
    val networkDiscovery = remember { NetShieldBroadcastDiscovery(context) }
    val envProbe = remember { NetShieldEnvironmentProbe(context) }
    // UI choices use rememberSaveable, so search text, filter, sort, menu visibility and the
    // access-log panel survive configuration changes. Traffic and entries below use plain remember
    // and are rebuilt by the effects.
    var search by rememberSaveable { mutableStateOf("") }
    var filter by rememberSaveable { mutableStateOf(AppFilter.ACTIVE) }
    var sort by rememberSaveable { mutableStateOf(SortMode.ACTIVE_FIRST) }
    var showSearch by rememberSaveable { mutableStateOf(false) }
    var showFilterMenu by rememberSaveable { mutableStateOf(false) }
    var showSortMenu by rememberSaveable { mutableStateOf(false) }
    var showOverflow by rememberSaveable { mutableStateOf(false) }
    var showAccessLog by rememberSaveable { mutableStateOf(false) }
    // Expansion is tracked by package name rather than by list position. A row therefore stays
    // expanded when re-sorting or a new poll moves it in the list.
    var expandedPackages by rememberSaveable { mutableStateOf(setOf<String>()) }
    // Per-UID traffic from the latest poll. Writing it is one of the triggers that reloads
    // `entries` in the effect keyed on uidTraffic.
    var uidTraffic by remember { mutableStateOf(mapOf<Int, FirewallTrafficWatcher.UidTraffic>()) }
    // Stays false until the watcher reports it is warmed up. It is set back to false only when the
    // user picks another filter, and the ACTIVE empty notice reads it to show "Measuring
    // traffic…".
    var trafficReady by remember { mutableStateOf(false) }
    // Initial usage-access check made during the first composition. It is refreshed on every
    // ON_RESUME and on every poll result.
    var usageAccessGranted by remember { mutableStateOf(trafficWatcher.hasUsageAccess()) }
    // Starts with empty LAN and Wi‑Fi lists. It is refreshed only while the NETWORK filter is
    // active, so other filters keep the last snapshot, and the footer count uses it.
    var networkSnap by remember {
        mutableStateOf(NetShieldBroadcastDiscovery.Snapshot(emptyList(), emptyList()))
    }
    // Empty until the startup effect or the entries effect finishes its first load, so the list
    // and footer counts start at zero.
    var entries by remember { mutableStateOf<List<FirewallAppEntry>>(emptyList()) }
    // One-off controller sync on a background dispatcher. It runs once when the screen enters
    // composition and is not repeated on recomposition.
    LaunchedEffect(Unit) {
        withContext(Dispatchers.Default) {
            NetShieldController.sync(context)
        }
    }
    // The environment is held as a State object rather than a bare delegate so that the same
    // holder can be handed to loadFirewallEntries. `env` below reads and writes through it. The
    // first snapshot is taken synchronously from the shield config of the first composition.
    val envState = remember { mutableStateOf(envProbe.snapshot(shield)) }
    var env by envState
    // Launcher for the consent screen returned by prepareIntent. The shield is enabled only on
    // RESULT_OK. On cancel nothing is written, so the switch, which mirrors shield.enabled, stays
    // off.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) NetShieldController.enable(context)
    }
    // The grant result is not read here. The banner depends on hasNotif, which is recomputed from
    // the system permission whenever this composable recomposes.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }
    // Evaluated on each composition. On SDK below 33 it is always true, so the notification banner
    // never appears there.
    val hasNotif = hasNotificationPermission(context)
    val accent = VoidCategory.tabAccent("Void Shield")
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer and the old one is
    // removed in onDispose. Without the removal the observer would keep writing state after the
    // screen has left composition.
    DisposableEffect(lifecycleOwner) {
        // Returning from the usage-access settings screen fires ON_RESUME, so the banner can
        // disappear without waiting for the next poll.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) usageAccessGranted = trafficWatcher.hasUsageAccess()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    // Startup sequence, run once. The watcher is reset before any poll, and the orphan purge runs
    // before the entry load, so loadFirewallEntries sees the rule set as it stands after the
    // purge.
    LaunchedEffect(Unit) {
        trafficWatcher.reset()
        withContext(Dispatchers.Default) {
            purgeOrphanShieldRules(context)
            // Uses the `shield` captured at first composition. Later environment refreshes come
            // from the polling loop, which reads the config from the store each time.
            env = envProbe.snapshot(shield)
            entries = loadFirewallEntries(scanner, shield, envState)
        }
    }
    // Keyed on lockdown mode and filter. Changing either cancels the running loop and starts a new
    // one, which is why picking a filter also resets the watcher and trafficReady.
    LaunchedEffect(shield.lockdown_mode, filter) {
        withContext(Dispatchers.Default) {
            // One poll on entry to the effect, before the loop starts, so the watcher has a first
            // sample.
            pollFirewallTraffic(trafficWatcher)
        }
        // Short pause between that first sample and the first timed poll of the loop.
        delay(400L)
        while (true) {
            // Reads the config fresh from the store on every round, because the captured `shield`
            // is fixed when this effect starts and the effect restarts only on lockdown or filter
            // changes, not on rule edits.
            val latest = EldaFenApp.instance.configStore.load().net_shield
            // The interval depends on the view. For example, ACTIVE or NETWORK polls every 2 000
            // ms, while ALL, BLOCKED or SYSTEM polls every 6 000 ms.
            val pollMs = when (filter) {
                AppFilter.ACTIVE, AppFilter.NETWORK -> 2_000L
                else -> 6_000L
            }
            // The same interval passed to poll is also the one slept after the round.
            val result = withContext(Dispatchers.Default) {
                trafficWatcher.poll(pollMs)
            }
            // This assignment is a key of the entries effect below, so every poll result leads to
            // a fresh scanner.loadEntries call.
            uidTraffic = result.traffic
            usageAccessGranted = result.usageAccessGranted
            // Latches to true once the watcher is warmed up. Later polls never set it back to
            // false.
            if (trafficWatcher.isWarmedUp()) trafficReady = true
            // `env` is also a key of the entries effect, so a snapshot that differs from the
            // previous one (by equals) reloads the entries.
            env = envProbe.snapshot(latest)
            // LAN and Wi‑Fi discovery runs only in the NETWORK view. It runs on a background
            // dispatcher because it is a blocking call.
            if (filter == AppFilter.NETWORK) {
                networkSnap = withContext(Dispatchers.Default) { pollNetworkDiscovery(networkDiscovery) }
            }
            // The sleep comes after the work, so the real period is pollMs plus the time the round
            // took.
            delay(pollMs)
        }
    }
    // Reloads entries whenever rules, whitelist or lockdown mode, environment or traffic change.
    // LaunchedEffect cancels a load still in progress when a key changes, so only the newest load
    // is assigned.
    LaunchedEffect(shield.app_rules, shield.whitelist_mode, shield.lockdown_mode, env, uidTraffic) {
        entries = withContext(Dispatchers.Default) {
            scanner.loadEntries(
                shield.app_rules, shield.whitelist_mode, env, uidTraffic, TRAFFIC_POLL_MS,
            )
        }
    }
    // Filtering and sorting run in memory and are cached until the entries, the search text, the
    // filter or the sort mode change.
    val filtered = remember(entries, search, filter, sort) {
        val matched = entries.filter { entry ->
            val searchMatch = search.isBlank() ||
                entry.label.contains(search, ignoreCase = true) ||
                entry.packageName.contains(search, ignoreCase = true)
            // Filter rules. ALL lists user apps only, and SYSTEM takes both system and hidden
            // apps. NETWORK matches no entry, because that view shows network sections instead of
            // apps.
            val mode = when (filter) {
                AppFilter.ALL -> !entry.isSystem
                // Blocked apps are left out of ACTIVE even when they are still trying to send, so
                // they appear only under BLOCKED.
                AppFilter.ACTIVE -> entry.isActive && !entry.isSystem && !entry.isHidden &&
                    !entry.isBlockedOnCurrentTransport
                AppFilter.NETWORK -> false
                AppFilter.BLOCKED -> entry.isBlockedOnCurrentTransport
                AppFilter.SYSTEM -> entry.isSystem || entry.isHidden
            }
            // Both the search condition and the filter condition must hold. A blank search matches
            // every entry.
            searchMatch && mode
        }
        when {
            // ACTIVE ignores the chosen sort. Score = 2 for sending + 1 for receiving, so both =
            // 3, sending only = 2, receiving only = 1, idle = 0. The reversed order puts 3 first.
            // Entries with at least one rate label come before those with none (false sorts before
            // true), and the rest are ordered by lower-cased name.
            filter == AppFilter.ACTIVE -> matched.sortedWith(
                compareBy<FirewallAppEntry> { (if (it.sending) 2 else 0) + (if (it.receiving) 1 else 0) }
                    .reversed()
                    .thenBy { it.txRateLabel == null && it.rxRateLabel == null }
                    .thenBy { it.label.lowercase() },
            )
            // Lower-casing makes the name order case-insensitive, so "zeta" and "Zeta" sort
            // together.
            sort == SortMode.NAME -> matched.sortedBy { it.label.lowercase() }
            // Active apps come first. Inside each group, apps that are sending or receiving come
            // before idle ones, and then apps are ordered by name.
            sort == SortMode.ACTIVE_FIRST -> matched.sortedWith(
                compareByDescending<FirewallAppEntry> { it.isActive }
                    .thenBy { !it.sending && !it.receiving }
                    .thenBy { it.label.lowercase() },
            )
            // sortedByDescending is stable, so blocked apps come first while each group keeps the
            // order in which the scanner returned it.
            sort == SortMode.BLOCKED_FIRST -> matched.sortedByDescending {
                it.isBlockedOnCurrentTransport
            }
            else -> matched
        }
    }
    // Vertical stack of header, optional search field and banners, then either the access log
    // panel or the app list with the footer.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Header callbacks only flip local flags or call the controller. Picking a filter also
        // resets trafficReady and the watcher, and the filter key then restarts the polling loop.
        NetShieldHeader(
            accent = accent,
            enabled = shield.enabled,
            onToggleSearch = { showSearch = !showSearch },
            onToggle = { wantEnabled ->
                if (wantEnabled) {
                    // The context may not be an Activity. In that case no consent intent is built
                    // and the shield is enabled directly.
                    val activity = context as? Activity
                    val intent = activity?.let { NetShieldController.prepareIntent(it) }
                    // A non-null intent means the consent screen has to run first. Enabling then
                    // happens only in the vpnLauncher callback, and only on RESULT_OK.
                    if (intent != null) vpnLauncher.launch(intent) else NetShieldController.enable(context)
                } else {
                    // Turning the switch off needs no consent step.
                    NetShieldController.disable(context)
                }
            },
            onFilterClick = { showFilterMenu = true },
            showFilterMenu = showFilterMenu,
            onDismissFilter = { showFilterMenu = false },
            currentFilter = filter,
            onSelectFilter = { next ->
                filter = next
                showFilterMenu = false
                trafficReady = false
                trafficWatcher.reset()
            },
            onSortClick = { showSortMenu = true },
            showSortMenu = showSortMenu,
            currentSort = sort,
            onSelectSort = { next ->
                sort = next
                showSortMenu = false
            },
            onDismissSort = { showSortMenu = false },
            showOverflow = showOverflow,
            onOverflowClick = { showOverflow = true },
            onDismissOverflow = { showOverflow = false },
            whitelistMode = shield.whitelist_mode,
            lockdownMode = shield.lockdown_mode,
            onToggleWhitelist = { NetShieldController.setWhitelistMode(it) },
            onToggleLockdown = { NetShieldController.setLockdownMode(it) },
            accessLogCount = shield.access_log.size,
            accessLogMax = NetShieldDefaults.MAX_ACCESS_LOG,
            onShowAccessLog = {
                showAccessLog = true
                showOverflow = false
            },
        )
        // The field is shown only while search is toggled on. The search text itself is kept when
        // the field is hidden, so the list stays filtered.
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
        // The banner text changes when at least one loaded entry is blocked on the current
        // transport. It then warns that saved block rules are not being enforced.
        if (!shield.enabled) {
            DisabledBanner(accent, entries.any { it.isBlockedOnCurrentTransport })
        }
        // Hidden in the NETWORK view, which does not use per-app traffic.
        if (!usageAccessGranted && filter != AppFilter.NETWORK) {
            UsageAccessBanner(accent) { openUsageAccessSettings(context, trafficWatcher) }
        }
        // The whole banner is clickable. Its request goes through notifLauncher.
        if (!hasNotif) {
            NotificationPermissionBanner(accent) {
                // POST_NOTIFICATIONS exists as a runtime permission only from API 33. Older
                // versions never reach here anyway, because hasNotif is true there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        }
        // The access log panel takes the place of both the app list and the footer until it is
        // closed.
        if (showAccessLog) {
            AccessLogPanel(
                accent = accent,
                events = shield.access_log,
                onClose = { showAccessLog = false },
                onClearAll = {
                    NetShieldController.clearAccessLog()
                    Toast.makeText(context, "Access log cleared · 0 / 50", Toast.LENGTH_SHORT).show()
                },
                onShare = {
                    val report = NetShieldController.formatAccessLog(shield.access_log)
                    if (shield.access_log.isEmpty()) {
                        // Guard for an empty log. The panel's Share button is already disabled in
                        // that case.
                        Toast.makeText(context, "Access log is empty", Toast.LENGTH_SHORT).show()
                    } else {
                        // Plain-text share intent holding the formatted report, with a subject
                        // line for mail-style targets.
                        val send = Intent(Intent.ACTION_SEND).apply {
                            type = "text/plain"
                            putExtra(Intent.EXTRA_SUBJECT, "Void Walker — Void Shield access log")
                            putExtra(Intent.EXTRA_TEXT, report)
                        }
                        // Wrapped in a chooser so the user picks the target app each time.
                        context.startActivity(Intent.createChooser(send, "Share access log"))
                    }
                },
            )
        } else {
            // weight(1f) gives the list all remaining height and keeps the footer pinned beneath
            // it.
            LazyColumn(modifier = Modifier.weight(1f)) {
                // Receives the filtered and sorted list. The expansion toggle adds or removes the
                // package from the saved set.
                itemsFiltered(
                    entries = filtered,
                    filter = filter,
                    accent = accent,
                    networkSnapshot = networkSnap,
                    usageAccessGranted = usageAccessGranted,
                    trafficReady = trafficReady,
                    shield = shield,
                    expandedPackages = expandedPackages,
                    onToggleExpand = { pkg ->
                        expandedPackages =
                            if (pkg in expandedPackages) expandedPackages - pkg else expandedPackages + pkg
                    },
                    scanner = scanner,
                )
            }
            // The footer counts use the full `entries`, not `filtered`, so the search text does
            // not change them.
            NetShieldFooter(
                accent = accent,
                enabled = shield.enabled,
                onWifi = env.onWifi,
                lockdown = shield.lockdown_mode,
                filter = filter,
                liveCount = entries.count {
                    // Same condition as the ACTIVE filter without the search part, so "live"
                    // matches what the ACTIVE list would show with an empty search.
                    it.isActive && !it.isSystem && !it.isHidden && !it.isBlockedOnCurrentTransport
                },
                quietCount = entries.count {
                    // Counts user apps with known traffic that are not active at the moment. Apps
                    // with no traffic data are counted neither live nor quiet.
                    it.trafficKnown && !it.isActive && !it.isSystem && !it.isHidden
                },
                networkCount = networkSnap.total,
                usageAccessGranted = usageAccessGranted,
                accessLogCount = shield.access_log.size,
                accessLogMax = NetShieldDefaults.MAX_ACCESS_LOG,
            )
        }
    }
}


// ══════════════════════════════════════════════════════════════
// HEADER COMPONENTS
// ══════════════════════════════════════════════════════════════

// Header row of the network shield screen: the shield toggle,
// search, filter, sort and overflow controls with their dropdown menus.
@Composable
private fun NetShieldHeader(
    accent: Color,
    enabled: Boolean,
    onToggleSearch: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onFilterClick: () -> Unit,
    showFilterMenu: Boolean,
    onDismissFilter: () -> Unit,
    currentFilter: AppFilter,
    onSelectFilter: (AppFilter) -> Unit,
    onSortClick: () -> Unit,
    showSortMenu: Boolean,
    onDismissSort: () -> Unit,
    currentSort: SortMode,
    onSelectSort: (SortMode) -> Unit,
    showOverflow: Boolean,
    onOverflowClick: () -> Unit,
    onDismissOverflow: () -> Unit,
    whitelistMode: Boolean,
    lockdownMode: Boolean,
    onToggleWhitelist: (Boolean) -> Unit,
    onToggleLockdown: (Boolean) -> Unit,
    accessLogCount: Int,
    accessLogMax: Int,
    onShowAccessLog: () -> Unit
) {
    // Glowing header bar. A Spacer splits it into the toggle on the left and the action icons on
    // the right.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShieldSurface)
            .voidGlowBorder(accent, 0.45f)
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Header icon that reflects whether the shield is enabled.
        VoidCrossHeaderIcon(
            enabled,
            accent,
            modifier = Modifier.padding(start = 8.dp).size(32.dp)
        )

        // The checked state comes from config, not from local state, so the switch moves only once
        // the controller has written enabled. A cancelled consent leaves it off.
        Switch(
            checked = enabled,
            onCheckedChange = onToggle,
            modifier = Modifier.padding(start = 4.dp),
            colors = SwitchDefaults.colors(
                checkedThumbColor = VoidBlack,
                checkedTrackColor = VoidNeonGreen,
                uncheckedThumbColor = VoidDim,
                uncheckedTrackColor = VoidDeepPurple.copy(alpha = 0.6f)
            )
        )

        // Takes the free width so the search, filter, sort and overflow icons sit at the right
        // edge.
        Spacer(Modifier.weight(1f))

        // Search
        IconButton(onClick = onToggleSearch) {
            Icon(Icons.Default.Search, null, tint = accent)
        }

        // Filter
        Box {
            IconButton(onClick = onFilterClick) {
                Icon(Icons.Default.FilterList, null, tint = accent)
            }
            // Open state is hoisted to the screen. Selecting an item calls onSelectFilter, which
            // also closes the menu.
            DropdownMenu(expanded = showFilterMenu, onDismissRequest = onDismissFilter, modifier = Modifier.background(ShieldSurfaceRaised)) {
                // Menu order follows the declaration order of AppFilter. The label marks the
                // current filter.
                AppFilter.entries.forEach { filter ->
                    DropdownMenuItem(
                        text = { NetShieldFilterLabel(filter, currentFilter) },
                        onClick = { onSelectFilter(filter) }
                    )
                }
            }
        }

        // Sort
        Box {
            IconButton(onClick = onSortClick) {
                Icon(Icons.Default.Tune, null, tint = accent)
            }
            // Same pattern for sort modes. A selection changes only the ordering and does not
            // touch polling.
            DropdownMenu(expanded = showSortMenu, onDismissRequest = onDismissSort, modifier = Modifier.background(ShieldSurfaceRaised)) {
                SortMode.entries.forEach { sort ->
                    DropdownMenuItem(
                        text = { NetShieldSortLabel(sort, currentSort) },
                        onClick = { onSelectSort(sort) }
                    )
                }
            }
        }

        // Overflow menu
        Box {
            IconButton(onClick = onOverflowClick) {
                Icon(Icons.Default.MoreVert, null, tint = accent)
            }
            // The mode toggles below do not close this menu. Only dismissing it or opening the
            // access log does.
            DropdownMenu(expanded = showOverflow, onDismissRequest = onDismissOverflow, modifier = Modifier.background(ShieldSurfaceRaised)) {
                // Each toggle passes the inverse of the current flag. The controller persists it,
                // and the new value comes back through config.
                DropdownMenuItem(
                    text = { NetShieldModeLabel(whitelistMode) },
                    onClick = { onToggleWhitelist(!whitelistMode) }
                )

                // Flipping lockdown also changes a key of the polling effect, so the traffic loop
                // restarts.
                DropdownMenuItem(
                    text = { NetShieldLockdownLabel(lockdownMode) },
                    onClick = { onToggleLockdown(!lockdownMode) }
                )

                // Shows how full the access log is against its maximum. Tapping it hides the list
                // in favour of the log panel.
                DropdownMenuItem(
                    text = { NetShieldAccessLogLabel(accessLogCount, accessLogMax) },
                    onClick = onShowAccessLog
                )
            }
        }
    }
}

// Banners of the network shield screen: the disabled-state text banner, the usage
// access banner and the notification permission banner.


@Composable
private fun DisabledBanner(accent: Color, hasBlockedRules: Boolean = false) {
    // Two texts: one stresses that saved block rules are not enforced, the other just says the
    // shield is off.
    val text = if (hasBlockedRules) {
        "Void Shield is OFF — block rules are saved but not enforced until you turn the switch ON"
    } else {
        "Void Shield is disabled, use the switch above to enable Void Shield"
    }
    // Full-width monospace banner in warning yellow, with a faint accent border.
    Text(
        text = text,
        modifier = Modifier
            .fillMaxWidth()

            .background(ShieldSurface)
            .voidGlowBorder(accent, 0.2f)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = VoidYellow,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        fontFamily = FontFamily.Monospace
    )
}

@Composable
private fun UsageAccessBanner(accent: Color, onOpenSettings: () -> Unit) {
    // The whole row is the tap target. It opens usage-access settings through the callback.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(VoidDeepPurple.copy(alpha = 0.35f))
            .voidGlowBorder(accent, 0.2f)
            .clickable(onClick = onOpenSettings)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Tune,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = VoidYellow
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Tap to grant Usage Access — required for live Chrome & other app traffic on Android",
            color = VoidYellow,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}

@Composable
private fun NotificationPermissionBanner(accent: Color, onRequest: () -> Unit) {
    // The whole row is the tap target. It triggers the notification permission request.
    Row(
        modifier = Modifier
            .fillMaxWidth()

            .background(ShieldSurface)
            .voidGlowBorder(accent, 0.15f)
            .clickable(onClick = onRequest)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            imageVector = Icons.Default.Notifications,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = VoidRed
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Tap to grant notification permissions (for access attempt notifications, error messages, etc.)",
            color = VoidYellow,
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            lineHeight = 15.sp
        )
    }
}


// Expandable row showing one app's firewall state, traffic, conditions and access log.
@Composable
private fun AppFirewallRow(
    accent: Color,
    entry: FirewallAppEntry,
    expanded: Boolean,
    firewallActive: Boolean,
    showLiveRates: Boolean,
    accessEvents: List<FirewallAccessEvent>,
    onToggleExpand: () -> Unit,
    onToggleWifi: () -> Unit,
    onToggleMobile: () -> Unit,
    onPatchRule: ((AppFirewallRule) -> AppFirewallRule) -> Unit,
    onDeleteRule: () -> Unit,
    onClearAccess: () -> Unit,
    onOpenSettings: () -> Unit,
    onLaunchApp: () -> Unit,
) {
    // The stored rule supplies the condition checkboxes. The allowWifi and allowMobile values
    // shown by the indicators come from the entry itself.
    val rule = entry.rule
    // Row colour priority: hidden before system before active. A hidden system app is therefore
    // drawn yellow.
    val rowAccent = when {
        entry.isHidden -> VoidYellow
        entry.isSystem -> VoidPurple
        entry.isActive -> VoidNeonGreen
        else -> accent
    }
    val rowShape = RoundedCornerShape(12.dp)
    // An expanded or active row gets the strongest border, system and hidden rows a medium one.
    // Plain rows get 0.25, which the modifier chain below does not use.
    val borderAlpha = when {
        expanded -> 0.55f
        entry.isActive -> 0.55f
        entry.isSystem || entry.isHidden -> 0.40f
        else -> 0.25f
    }
    // The whole card is clickable to expand or collapse. Checkboxes and icon buttons inside it
    // handle their own clicks.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 6.dp, vertical = 4.dp)
            .then(
                when {
                    // Glow border and gradient surface only for system, hidden, expanded or active
                    // rows. Every other row gets a flat surface.
                    entry.isSystem || entry.isHidden || expanded || entry.isActive -> {
                        Modifier
                            .voidGlowBorder(
                                color = rowAccent,
                                alpha = borderAlpha,
                                cornerRadius = 12.dp,
                                strokeWidth = 1.1.dp,
                            )
                            .clip(rowShape)
                            .background(
                                brush = voidPremiumSurfaceBrush(rowAccent),
                                shape = rowShape,
                            )
                    }
                    else -> {
                        Modifier
                            .clip(rowShape)
                            .background(ShieldSurface, rowShape)
                    }
                },
            )
            .clickable(onClick = onToggleExpand),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 6.dp, end = 12.dp, top = 12.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Chevron points up when expanded and down when collapsed.
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(26.dp),
                tint = VoidDim,
            )
            // The icon takes the same accent as the row, so its fallback person glyph matches the
            // border colour.
            AppFirewallIcon(entry, accent = rowAccent)
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // Name colour priority puts blocked first. A blocked active app therefore shows
                // red, not green.
                Text(
                    text = friendlyAppName(entry),
                    fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = when {
                        entry.isBlockedOnCurrentTransport -> VoidRed.copy(alpha = 0.90f)
                        entry.isActive -> VoidNeonGreen
                        entry.isHidden -> VoidYellow.copy(alpha = 0.95f)
                        entry.isSystem -> VoidPurple.copy(alpha = 0.95f)
                        else -> Color.White.copy(alpha = 0.90f)
                    },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Subtitle, first match wins: blocked, then live (only when live rates are shown),
                // then nothing for a plain user app, and otherwise the system or hidden label.
                when {
                    entry.isBlockedOnCurrentTransport -> {
                        Text(
                            text = "Blocked on this network",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            color = VoidRed.copy(alpha = 0.85f),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    showLiveRates && entry.isActive -> {
                        Text(
                            text = "Online right now",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 11.sp,
                            color = VoidNeonGreen.copy(alpha = 0.9f),
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                    !entry.isSystem && !entry.isHidden -> Unit
                    else -> {
                        Text(
                            text = buildString {
                                // A system app that is also hidden gets both parts, for example
                                // "System app · No home-screen icon".
                                if (entry.isSystem) append("System app")
                                if (entry.isSystem && entry.isHidden) append(" · ")
                                if (entry.isHidden) append("No home-screen icon")
                            },
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            color = VoidDim,
                            modifier = Modifier.padding(top = 2.dp),
                        )
                    }
                }
            }
            // The indicators are dimmed when the shield is off. Taps still change the rule, which
            // takes effect once the shield is on.
            WifiIndicator(
                entry.allowWifi,
                !firewallActive,
                onToggleWifi,
            )
            Spacer(Modifier.width(10.dp))
            // The mobile indicator gets the accent as well, because it tints its cross mark with
            // it when allowed.
            MobileIndicator(
                accent = accent,
                allowed = entry.allowMobile,
                dimmed = !firewallActive,
                onClick = onToggleMobile,
            )
        }
        // Always-visible traffic line under the header row. Which message or figures it shows
        // depends on the block state and the view.
        TrafficBytesLine(
            entry = entry,
            firewallActive = firewallActive,
            showLiveRates = showLiveRates,
            modifier = Modifier.fillMaxWidth().padding(start = 48.dp, end = 12.dp, bottom = 12.dp),
        )
        // Detail section that slides open on expand. It stays in the tree only while visible.
        AnimatedVisibility(
            visible = expanded,
            enter = expandVertically(),
            exit = shrinkVertically(),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 48.dp, end = 16.dp, bottom = 12.dp),
            ) {
                // Raw UID, package name and version, for identifying the app precisely.
                Text("${entry.uid}", fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = VoidGlowPurple)
                Text(entry.packageName, fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = VoidDim)
                Text(entry.versionName, fontFamily = FontFamily.Monospace, fontSize = 10.sp, color = VoidDim)
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // Chips describe the app kind. A user app is one that is neither system nor
                    // hidden, so it gets exactly one chip.
                    if (entry.isSystem) {
                        TrafficChip("SYSTEM APP", VoidPurple, VoidBlack)
                    }
                    if (entry.isHidden) {
                        TrafficChip("NO LAUNCHER ICON", VoidYellow, VoidBlack)
                    }
                    if (!entry.isSystem && !entry.isHidden) {
                        TrafficChip("USER APP", VoidNeonGreen, VoidBlack)
                    }
                }
                // The totals block appears only when at least one total is known. A missing side
                // shows "—".
                if (entry.txTotalLabel != null || entry.rxTotalLabel != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = "All-time totals (device install / last wipe)",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 9.sp,
                        color = VoidDim,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            Icons.Filled.ArrowUpward,
                            contentDescription = "All-time upload",
                            modifier = Modifier.size(17.dp),
                            tint = VoidCyan,
                        )
                        Text(
                            " Upload  ${entry.txTotalLabel ?: "—"}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = VoidCyan,
                        )
                    }
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        modifier = Modifier.padding(top = 4.dp),
                    ) {
                        Icon(
                            Icons.Filled.ArrowDownward,
                            contentDescription = "All-time download",
                            modifier = Modifier.size(17.dp),
                            tint = VoidNeonGreen,
                        )
                        Text(
                            " Download  ${entry.rxTotalLabel ?: "—"}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = VoidNeonGreen,
                        )
                    }
                }
                // Current rates appear only in the ACTIVE view, and only for a direction the app
                // is using.
                if (showLiveRates && (entry.sending || entry.receiving)) {
                    Row(
                        modifier = Modifier.padding(top = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "NOW  ",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            color = VoidYellow,
                        )
                        if (entry.sending) {
                            Icon(
                                Icons.Filled.ArrowUpward,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = VoidCyan,
                            )
                            Text(
                                " ${entry.txRateLabel}  ",
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = VoidCyan,
                            )
                        }
                        if (entry.receiving) {
                            Icon(
                                Icons.Filled.ArrowDownward,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = VoidNeonGreen,
                            )
                            Text(
                                " ${entry.rxRateLabel}",
                                fontFamily = FontFamily.Monospace,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.SemiBold,
                                color = VoidNeonGreen,
                            )
                        }
                    }
                }
                // Shortcuts to the app's system details page and to launching the app, both
                // through the scanner.
                Row(
                    modifier = Modifier.padding(top = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    IconButton(onClick = onOpenSettings, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.Settings, contentDescription = null, tint = accent)
                    }
                    IconButton(onClick = onLaunchApp, modifier = Modifier.size(36.dp)) {
                        Icon(Icons.Filled.PlayArrow, contentDescription = null, tint = accent)
                    }
                }
                // Each checkbox hands a copy-transform to onPatchRule, so only its own field
                // changes. The controller applies the transform to the stored rule for this
                // package.
                ConditionCheckbox(
                    label = "Apply rules and conditions",
                    checked = rule.apply_rules,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(apply_rules = v) } }
                    },
                    accent = VoidNeonGreen,
                )
                Text(
                    "Conditions",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = VoidGlowPurple,
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                )
                ConditionCheckbox(
                    label = "Allow Wi‑Fi when screen is on",
                    icon = Icons.Filled.Person,
                    checked = rule.allow_wifi_screen_on,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_wifi_screen_on = v) } }
                    },
                    accent = accent,
                )
                ConditionCheckbox(
                    label = "Allow mobile when screen is on",
                    icon = Icons.Filled.Person,
                    checked = rule.allow_mobile_screen_on,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_mobile_screen_on = v) } }
                    },
                    accent = accent,
                )
                // The letter prefix "R" replaces an icon for this condition, because
                // ConditionCheckbox gives the prefix precedence.
                ConditionCheckbox(
                    label = "Block when roaming",
                    checked = rule.block_when_roaming,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(block_when_roaming = v) } }
                    },
                    labelPrefix = "R",
                    accent = VoidYellow,
                )
                ConditionCheckbox(
                    label = "Allow in lockdown mode",
                    icon = Icons.Filled.Lock,
                    checked = rule.allow_lockdown_mode,
                    onCheckedChange = remember(onPatchRule) {
                        { v -> onPatchRule { it.copy(allow_lockdown_mode = v) } }
                    },
                    accent = accent,
                )
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // Deletes this app's stored rule through the controller.
                    IconButton(onClick = onDeleteRule) {
                        Icon(Icons.Filled.Delete, contentDescription = "Delete app rule", tint = VoidRed, modifier = Modifier.size(20.dp))
                    }
                }
                Row(
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text("Access attempts", fontFamily = FontFamily.Monospace, fontSize = 13.sp, fontWeight = FontWeight.Medium, color = VoidGlowPurple)
                    // The sweep button appears only when this app has logged events.
                    if (accessEvents.isNotEmpty()) {
                        IconButton(onClick = onClearAccess, modifier = Modifier.size(32.dp)) {
                            Icon(Icons.Filled.DeleteSweep, contentDescription = null, tint = VoidDim, modifier = Modifier.size(18.dp))
                        }
                    }
                }
                if (accessEvents.isEmpty()) {
                    Text("No attempts logged", fontSize = 10.sp, color = VoidDim)
                } else {
                    // Only the first eight events, in list order, are listed inside the row. The
                    // full log is in the access log panel.
                    accessEvents.take(8).forEach { ev ->
                        val mark = if (ev.allowed) "✓" else "✗"
                        // A blank detail falls back to the transport name. The timestamp string is
                        // cut to its first 19 characters.
                        Text(
                            text = "$mark ${ev.detail.ifBlank { ev.transport }} · ${ev.at.take(19)}",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 10.sp,
                            color = if (ev.allowed) VoidNeonGreen else VoidRed,
                            modifier = Modifier.padding(vertical = 2.dp),
                        )
                    }
                }
            }
        }
    }
}

// A checkbox row for one firewall condition; a text prefix takes precedence over the icon.
@Composable
private fun ConditionCheckbox(
    checked: Boolean,
    label: String,
    icon: ImageVector? = null,
    labelPrefix: String? = null,
    accent: Color = VoidCyan,
    onCheckedChange: (Boolean) -> Unit,
) {
    // The whole row is clickable and sends the inverse of `checked`. The Checkbox reports its own
    // toggles through the same callback.
    Row(
        modifier = Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) }.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(
            checked = checked, onCheckedChange = onCheckedChange,
            colors = CheckboxDefaults.colors(
                checkedColor = accent, uncheckedColor = VoidDim,
                checkmarkColor = VoidBlack,
            )
        )
        // The prefix or icon uses the accent only while the box is checked.
        val iconColor = if (checked) accent else VoidDim
        // A text prefix wins over an icon. With neither, the label follows the checkbox directly.
        if (labelPrefix != null) {
            Text(
                labelPrefix, color = iconColor, fontSize = 12.sp,
                fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace
            )
            Spacer(Modifier.width(4.dp))
        } else if (icon != null) {
            Icon(icon, null, modifier = Modifier.size(16.dp), tint = iconColor)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = VoidGlowPurple, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

@Composable
private fun WifiIndicator(allowed: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    // The spoken description covers all four combinations of allowed and dimmed, since the drawn
    // mark alone carries no text.
    val a11yDesc = when {
        dimmed && allowed -> "Wi‑Fi allowed (firewall off)"
        dimmed && !allowed -> "Wi‑Fi blocked (firewall off)"
        allowed -> "Wi‑Fi allowed"
        else -> "Wi‑Fi blocked"
    }
    // The description is set on the clickable box, so screen readers announce the state on the tap
    // target.
    Box(
        modifier = Modifier.size(32.dp).semantics { contentDescription = a11yDesc }
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // Colour from the shared rule: green or red, at reduced alpha when the shield is off.
        val c = indicatorColor(allowed, dimmed)
        VoidCrossMark(allowed = allowed, dimmed = dimmed, color = c, 18.dp, true)
    }
}


// The mark takes the accent only when mobile is allowed and the firewall is on;
// otherwise it follows the indicator color.
@Composable
private fun MobileIndicator(accent: Color, allowed: Boolean, dimmed: Boolean, onClick: () -> Unit) {
    // Example: allowed with the shield on gives green bars and an accent cross. Allowed with the
    // shield off gives both at green with 0.35 alpha.
    val color = indicatorColor(allowed, dimmed)
    val tint = if (allowed && !dimmed) accent else color
    val desc = when {
        allowed && dimmed -> "Mobile allowed (firewall off)"
        !allowed && dimmed -> "Mobile blocked (firewall off)"
        allowed           -> "Mobile allowed"
        else              -> "Mobile blocked"
    }
    Row(
        Modifier
            .size(36.dp, 32.dp)
            .semantics { contentDescription = desc }
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Center,
    ) {
        // Signal bars take the plain indicator colour. Only the cross mark uses the accent tint.
        CellBarsMark(color, Modifier.size(10.dp, 14.dp))
        Spacer(Modifier.width(3.dp))
        VoidCrossMark(allowed, dimmed, tint, 14.dp, false)
    }
}

// ── Pure signal-bars mark for the mobile pill ───────────────
// Four bars of rising height, each a fifth of the width — a clean
// cellular-signal symbol, no grid/field lines inside the pill. Flat fill, no glow.
@Composable
private fun CellBarsMark(color: Color, modifier: Modifier = Modifier) {
    Canvas(modifier) {
        val w = size.width
        val h = size.height
        // Each bar is a fifth of the width, with a gap of 35 % of a bar. For a 10 × 14 canvas: bar
        // 2, gap 0.7, left edges at 0, 2.7, 5.4 and 8.1.
        val barW = w / 5f
        val gap = barW * 0.35f
        val fracs = floatArrayOf(0.35f, 0.55f, 0.75f, 1.0f)
        fracs.forEachIndexed { i, f ->
            val left = i * (barW + gap)
            // Bars are anchored at the bottom. For h = 14 the tops are 9.1, 6.3, 3.5 and 0, so the
            // heights are 4.9, 7.7, 10.5 and 14.
            val top = h * (1f - f)
            drawRect(color, Offset(left, top), Size(barW, h - top))
        }
    }
}

@Composable
private fun NetworkSectionHeader(accent: Color, label: String) {
    // Full-width raised band that labels a section in the NETWORK view. The caller puts the item
    // count into the label.
    Text(
        label,
        color = accent, fontFamily = FontFamily.Monospace, fontSize = 11.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier
            .fillMaxWidth()
            .background(ShieldSurfaceRaised)
            .padding(horizontal = 14.dp, vertical = 8.dp),
    )
}

// Row that shows one neighbouring network: a lock or person icon, its summary,
// and a divider beneath it.


@Composable
private fun NetworkNeighborRow(
    accent: androidx.compose.ui.graphics.Color,
    summary: String,
    hidden: Boolean,
) {
    // `hidden` selects a lock icon in yellow plus a "hidden SSID" caption. Otherwise a person icon
    // in cyan is shown.
    androidx.compose.foundation.layout.Row(
        modifier              = Modifier
            .fillMaxWidth()
            .background(ShieldSurface)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment     = androidx.compose.ui.Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = if (hidden) Icons.Filled.Lock else Icons.Filled.Person,
            contentDescription = null,
            modifier           = Modifier.size(18.dp),
            tint               = if (hidden) VoidYellow else VoidCyan,
        )
        Spacer(Modifier.width(10.dp))
        Column {
            if (hidden) {
                Text(
                    "hidden SSID",
                    color      = VoidYellow,
                    fontSize   = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            Text(
                summary,
                color      = VoidNeonGreen,
                fontSize   = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )
        }
    }
    // The divider sits outside the Row, so it spans the full width under every row.
    HorizontalDivider(color = VoidDim.copy(alpha = 0.22f), thickness = 0.5.dp)
}

// Traffic byte readout for one app: picks a status line or upload/download rows.
@Composable
private fun TrafficBytesLine(
    entry: FirewallAppEntry,
    firewallActive: Boolean,
    showLiveRates: Boolean,
    modifier: Modifier = Modifier,
) {
    val mono = FontFamily.Monospace
    // Blocked refers to the transport the device is using right now, not to both networks.
    val blocked = entry.isBlockedOnCurrentTransport

    // First match wins: blocked and still active, blocked, live rates (ACTIVE view), and otherwise
    // the all-time totals.
    when {
        blocked && entry.isActive -> {
            // A blocked app that is still active gets a message that depends on whether the shield
            // is enforcing or the rule is only saved.
            Text(
                text = if (firewallActive) {
                    "Still trying — Void Shield is blocking it"
                } else {
                    "Rule saved — turn Void Shield ON to enforce"
                },
                fontFamily = mono,
                fontSize = 11.sp,
                color = VoidRed.copy(alpha = 0.9f),
                maxLines = 2,
                modifier = modifier,
            )
        }
        blocked -> {
            Text(
                text = "Blocked on this network",
                fontFamily = mono,
                fontSize = 11.sp,
                color = VoidRed.copy(alpha = 0.85f),
                maxLines = 1,
                modifier = modifier,
            )
        }
        showLiveRates -> {
            // In the live view, an app that is neither sending nor receiving yet shows a waiting
            // text instead of zero rates.
            if (!entry.sending && !entry.receiving) {
                Text(
                    text = "Checking speed…",
                    fontFamily = mono,
                    fontSize = 11.sp,
                    color = VoidDim,
                    maxLines = 1,
                    modifier = modifier,
                )
            } else {
                Column(
                    modifier = modifier,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (entry.sending) {
                        // Only the directions in use get a line. A missing label falls back to "0
                        // Mbps".
                        MetricLine(
                            icon = Icons.Default.ArrowUpward,
                            label = "Upload",
                            value = entry.txRateLabel ?: "0 Mbps",
                            color = VoidCyan,
                            iconDesc = "Upload speed right now",
                        )
                    }
                    if (entry.receiving) {
                        MetricLine(
                            icon = Icons.Default.ArrowDownward,
                            label = "Download",
                            value = entry.rxRateLabel ?: "0 Mbps",
                            color = VoidNeonGreen,
                            iconDesc = "Download speed right now",
                        )
                    }
                }
            }
        }
        else -> {
            // With no totals on either side there is nothing to show, so a single "No data yet"
            // line replaces both rows.
            if (entry.txTotalLabel == null && entry.rxTotalLabel == null) {
                Text(
                    text = "No data yet",
                    fontFamily = mono,
                    fontSize = 11.sp,
                    color = VoidDim,
                    maxLines = 1,
                    modifier = modifier,
                )
            } else {
                Column(
                    modifier = modifier,
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Once either total is known, both lines are drawn and the missing side shows
                    // "—", so the layout stays two lines high.
                    MetricLine(
                        icon = Icons.Default.ArrowUpward,
                        label = "Uploaded",
                        value = entry.txTotalLabel ?: "—",
                        color = VoidCyan,
                        iconDesc = "All-time upload",
                    )
                    MetricLine(
                        icon = Icons.Default.ArrowDownward,
                        label = "Downloaded",
                        value = entry.rxTotalLabel ?: "—",
                        color = VoidNeonGreen,
                        iconDesc = "All-time download",
                    )
                }
            }
        }
    }
}

@Composable
private fun MetricLine(
    icon: ImageVector,
    label: String,
    value: String,
    color: Color,
    iconDesc: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = iconDesc,
            tint = color,
            modifier = Modifier.size(16.dp),
        )
        Spacer(Modifier.width(6.dp))
        // The fixed label width lines up the values of the upload and download rows.
        Text(
            text = label,
            color = VoidDim,
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            modifier = Modifier.width(92.dp),
        )
        // The value takes the remaining width and is cut with an ellipsis instead of wrapping, so
        // each metric stays on one line.
        Text(
            text = value,
            color = color,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = FontFamily.Monospace,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Picks a display name in three steps: the app's own label if it does not look like a package
 * name, then the fixed name table, then a title-cased form of the last package segment.
 */
private fun friendlyAppName(entry: FirewallAppEntry): String {
    val rawLabel = entry.label.trim()
    val packageName = entry.packageName
    // The label is rejected when it is empty, equals the package name or starts with a
    // package-style prefix, so such labels never reach the screen as they are.
    if (rawLabel.isNotEmpty() &&
        !rawLabel.equals(packageName, ignoreCase = true) &&
        !rawLabel.startsWith("com.", ignoreCase = true) &&
        !rawLabel.startsWith("android.", ignoreCase = true) &&
        !rawLabel.startsWith("com.sec.", ignoreCase = true) &&
        !rawLabel.startsWith("com.samsung.", ignoreCase = true)
    ) {
        return rawLabel
    }

    // A hit in the fixed table wins over the generated name.
    knownSystemFriendlyNames[packageName]?.let { return it }

    // Takes the text after the last dot. If that part is blank (package ending in a dot), the
    // whole package name is used.
    val tail = packageName.substringAfterLast('.').ifBlank { packageName }
    // Turn the last package segment into title-cased words, splitting on '_', '-' and camelCase boundaries.
    val normalised = tail
        .replace('_', ' ')
        .replace('-', ' ')
        .replace(Regex("(?<=[a-z])(?=[A-Z])"), " ")
        .split(' ')
        .filter { it.isNotBlank() }
        .joinToString(" ") { part ->
            part.lowercase().replaceFirstChar { it.titlecase() }
        }

    // System and hidden apps get a "(system)" suffix, or "System service" when nothing usable is
    // left. Other apps get the plain generated name.
    return when {
        entry.isSystem || entry.isHidden ->
            if (normalised.isBlank()) "System service" else "$normalised (system)"
        normalised.isNotBlank() -> normalised
        // Reached only when the generated name is blank, for example a tail made only of
        // separators. The rejected raw label then becomes the fallback.
        rawLabel.isNotBlank() -> rawLabel
        else -> packageName
    }
}

// Draws the icon for one firewall app entry: a lock for hidden apps, a settings
// glyph for system apps without an icon, the app's own icon when it has one,
// and a person glyph otherwise.
@Composable
private fun AppFirewallIcon(entry: FirewallAppEntry, accent: Color) {
    // Order matters: a hidden app gets the lock even when it has its own icon, and a system app
    // uses the gear only when no icon is available.
    val shape = RoundedCornerShape(10.dp)
    if (entry.isHidden) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shape)
                .background(VoidYellow.copy(alpha = 0.14f), shape)
                .voidGlowBorder(VoidYellow, alpha = 0.55f, cornerRadius = 10.dp, borderWidth = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Lock,
                contentDescription = "No launcher / hidden",
                modifier = Modifier.size(22.dp),
                tint = VoidYellow,
            )
        }
        return
    }
    // System app with no drawable: a purple gear badge in the same 40 dp frame.
    if (entry.isSystem && entry.icon == null) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(shape)
                .background(VoidPurple.copy(alpha = 0.16f), shape)
                .voidGlowBorder(VoidPurple, alpha = 0.5f, cornerRadius = 10.dp, borderWidth = 1.dp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "System app",
                modifier = Modifier.size(22.dp),
                tint = VoidPurple,
            )
        }
        return
    }
    // The icon is a Drawable, so it is shown through a classic ImageView inside AndroidView.
    // CENTER_CROP fills the rounded frame.
    if (entry.icon != null) {
        val iconFrame = Modifier.size(40.dp).clip(shape)
        // A system app that has an icon keeps it, with a purple border to mark it as a system app.
        Box(
            modifier = iconFrame.then(
                if (entry.isSystem) Modifier.voidGlowBorder(VoidPurple, alpha = 0.4f, cornerRadius = 10.dp, borderWidth = 1.dp)
                else Modifier,
            ),
        ) {
            AndroidView(
                factory = { ctx ->
                    ImageView(ctx).apply {
                        setImageDrawable(entry.icon)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }
                },
                modifier = Modifier
                    .size(40.dp)
                    .clip(shape),
            )
        }
        return
    }
    // Fallback for a user app with no drawable: a person glyph on an accent-tinted tile.
    Box(
        modifier = Modifier
            .size(40.dp)
            .clip(shape)
            .background(accent.copy(alpha = 0.12f), shape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Default.Person,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = accent,
        )
    }
}

// The chip is filled with `fg` and its label is drawn in `bg`.
@Composable
private fun TrafficChip(label: String, fg: Color, bg: Color) {
    // Small rounded badge with bold 8 sp text. The background takes 0.92 alpha of `fg`.
    Text(
        modifier = Modifier
            .background(fg.copy(alpha = 0.92f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 3.dp),
        text = label,
        color = bg,
        fontSize = 8.sp,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.4.sp,
    )
}

/**
 * Dim single-line text that serves as legend and as empty-state notice in the list sections.
 */
@Composable
internal fun BroadcastEmptyHint(message: String) {
    Text(
        message,
        color = VoidDim,
        fontSize = 10.sp,
        fontFamily = FontFamily.Monospace,
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
    )
}

// Dimmed indicators use the same colours at reduced alpha.
private fun indicatorColor(allowed: Boolean, dimmed: Boolean): Color = when {
    // Example: allowed with the shield off gives green at 0.35 alpha, and blocked with the shield
    // on gives full red.
    dimmed && allowed -> VoidNeonGreen.copy(alpha = 0.35f)
    dimmed && !allowed -> VoidRed.copy(alpha = 0.35f)
    allowed -> VoidNeonGreen
    else -> VoidRed
}

/**
 * Status line under the list. It summarises the shield state, the rule set in use, the counts for
 * the current view and the log fill level.
 */
@Composable
private fun NetShieldFooter(
    accent: Color,
    enabled: Boolean,
    onWifi: Boolean,
    lockdown: Boolean,
    filter: AppFilter,
    liveCount: Int,
    quietCount: Int,
    networkCount: Int,
    usageAccessGranted: Boolean,
    accessLogCount: Int = 0,
    accessLogMax: Int = NetShieldDefaults.MAX_ACCESS_LOG,
) {
    // Tinted bar with a small header icon followed by one text line built from the state.
    Row(
        Modifier
            .fillMaxWidth()
            .background(VoidDeepPurple.copy(alpha = 0.55f))
            .voidGlowBorder(accent, 0.25f)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        VoidCrossHeaderIcon(enabled, accent, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(8.dp))
        // Example: enabled, lockdown on, on Wi‑Fi, ACTIVE view, usage access granted, 3 live, 2
        // quiet, 5 log entries with a maximum of 50 gives "LOCKDOWN · Wi‑Fi rules · 3 live · 2
        // quiet · log 5/50".
        Text(
            text = buildString {
                if (!enabled) append("Void Shield off · ")
                if (lockdown) append("LOCKDOWN · ")
                // Tells the user which set of rules applies on the current transport.
                append(if (onWifi) "Wi‑Fi rules" else "Mobile rules")
                append(" · ")
                append(
                    when (filter) {
                        AppFilter.NETWORK -> {
                            // In the NETWORK view a count of zero is worded as scanning, since
                            // discovery keeps polling.
                            if (networkCount > 0) {
                                "$networkCount on LAN / Wi‑Fi"
                            } else {
                                "scanning LAN / Wi‑Fi"
                            }
                        }
                        else -> when {
                            // A missing usage access grant is reported before any count, because
                            // without it the live and quiet counts are not meaningful.
                            !usageAccessGranted -> "tap banner — Usage Access required for live apps"
                            liveCount > 0 && quietCount > 0 ->
                                "$liveCount live · $quietCount quiet"
                            liveCount > 0 -> "$liveCount transmitting"
                            quietCount > 0 -> "$quietCount quiet"
                            else -> "live monitor starting…"
                        }
                    },
                )
                append(" · log $accessLogCount/$accessLogMax")
            },
            color = VoidGlowPurple,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

// Access log panel: a header row with the event count and actions, the list of events,
// and the clear-all confirmation dialog.
@Composable
private fun AccessLogPanel(
    accent: Color,
    events: List<FirewallAccessEvent>,
    onClose: () -> Unit,
    onClearAll: () -> Unit,
    onShare: () -> Unit,
) {
    // The confirmation flag is local and not saveable, so the dialog closes on a configuration
    // change.
    val confirmClear = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .padding(12.dp),
    ) {
        // Title row holding the event count and a "Back" text that closes the panel.
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Access log (${events.size} / 50)",
                color = accent,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Back",
                color = VoidNeonGreen,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable { onClose() },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Share and Clear all are disabled on an empty log. Clearing always goes through the
            // confirmation dialog.
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier.weight(1f),
                enabled = events.isNotEmpty(),
            ) { Text("Share", fontFamily = FontFamily.Monospace) }
            OutlinedButton(
                onClick = { confirmClear.value = true },
                modifier = Modifier.weight(1f),
                enabled = events.isNotEmpty(),
            ) { Text("Clear all", fontFamily = FontFamily.Monospace) }
        }
        Spacer(Modifier.height(8.dp))
        if (events.isEmpty()) {
            Text("No access events yet.", color = VoidDim, fontFamily = FontFamily.Monospace)
        } else {
            LazyColumn(Modifier.weight(1f)) {
                // Items are keyed by timestamp, package and verdict joined together, which is what
                // keeps their identity across updates.
                items(events, key = { "${it.at}-${it.package_name}-${it.allowed}" }) { ev ->
                    AccessLogItem(ev)
                }
            }
        }
    }
    // The dialog is drawn outside the Column and overlays the panel. Confirming first calls
    // onClearAll, then closes.
    if (confirmClear.value) {
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Clear access log") },
            text = {
                Text(
                    "Remove all ${events.size} Void Shield access events? This cannot be undone.",
                    color = VoidDim,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            },
            containerColor = VoidDeepPurple.copy(alpha = 0.95f),
            confirmButton = {
                TextButton(onClick = {
                    onClearAll()
                    confirmClear.value = false
                }) {
                    // Confirm button of the dialog. Both it and Cancel reset confirmClear, so the
                    // dialog always closes.
                    Text("Clear all", fontFamily = FontFamily.Monospace)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) {
                    Text("Cancel", color = VoidNeonGreen, fontFamily = FontFamily.Monospace)
                }
            },
        )
    }
}

/** True when POST_NOTIFICATIONS is granted (auto-true on SDK below 33). */
private fun hasNotificationPermission(context: Context): Boolean =
    Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
        context, Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED

private fun openUsageAccessSettings(context: Context, trafficWatcher: FirewallTrafficWatcher) {
    // Coming back from this settings screen resumes the lifecycle, and the usage access observer
    // then picks up the new grant.
    context.startActivity(trafficWatcher.usageAccessSettingsIntent())
}

// ══════════════════════════════════════════════════════════════
// LIST CONTENT
// ══════════════════════════════════════════════════════════════

/**
 * Rows of the shield list for [filter]: the wire gauge first, then the LAN / Wi-Fi sections for
 * NETWORK, or a legend or empty notice followed by one row per app for every other filter.
 */
private fun LazyListScope.itemsFiltered(
    entries: List<FirewallAppEntry>,
    filter: AppFilter,
    accent: Color,
    networkSnapshot: NetShieldBroadcastDiscovery.Snapshot,
    usageAccessGranted: Boolean,
    trafficReady: Boolean,
    shield: NetShieldConfig,
    expandedPackages: Set<String>,
    onToggleExpand: (String) -> Unit,
    scanner: AppFirewallScanner,
) {
    // The gauge placeholder is the first item in every view, the NETWORK view included.
    item(key = "wire-gauge-placeholder") { WireGaugePlaceholder() }
    when {
        filter == AppFilter.NETWORK -> {
            // The section headers carry the item counts, so an empty section reads "(0)" and shows
            // the hint below it.
            item(key = "hdr-lan") { NetworkSectionHeader(accent, "LAN NEIGHBOURS (${networkSnapshot.lan.size})") }
            if (networkSnapshot.lan.isEmpty()) {
                item(key = "lan-empty") { BroadcastEmptyHint("No neighbours in the ARP table yet.") }
            } else {
                // Lazy list keys must be unique across the whole list; the "lan-" and "wifi-"
                // prefixes keep the two sections apart.
                items(networkSnapshot.lan, key = { "lan-${it.ip}" }) { row ->
                    NetworkNeighborRow(accent, row.summary, hidden = false)
                }
            }
            item(key = "hdr-wifi") { NetworkSectionHeader(accent, "NEARBY WI‑FI (${networkSnapshot.wifi.size})") }
            if (networkSnapshot.wifi.isEmpty()) {
                item(key = "wifi-empty") {
                    BroadcastEmptyHint("No Wi‑Fi scan results (needs Wi‑Fi on and location permission).")
                }
            } else {
                // Wi‑Fi rows are keyed by their summary text with a prefix, and LAN rows by IP
                // address.
                items(networkSnapshot.wifi, key = { "wifi-${it.summary}" }) { row ->
                    NetworkNeighborRow(accent, row.summary, row.hidden)
                }
            }
        }
        // In ACTIVE the legend always shows. A notice is added only when no app passes the filter.
        filter == AppFilter.ACTIVE -> {
            // The legend always shows; the notice is added only when no app passes the filter.
            item(key = "active-legend") { BroadcastEmptyHint("Apps sending or receiving right now · tap a row for its rules") }
            if (entries.isEmpty()) {
                item(key = "active-empty") {
                    BroadcastEmptyHint(
                        when {
                            // Notice priority: usage access off, then still measuring, then
                            // genuinely idle.
                            !usageAccessGranted -> "Usage Access is off — live traffic of other apps is hidden."
                            !trafficReady -> "Measuring traffic…"
                            else -> "No app is transmitting right now."
                        },
                    )
                }
            }
        }
        // Branch order matters. An empty SYSTEM view gets only the empty notice, not the legend.
        // ALL with no entries and BLOCKED get neither.
        filter == AppFilter.SYSTEM && entries.isEmpty() ->
            item(key = "system-empty") { BroadcastEmptyHint("No system or hidden apps found.") }
        filter == AppFilter.ALL && entries.isNotEmpty() ->
            item(key = "all-legend") { BroadcastEmptyHint("User apps · tap a row for rules and conditions") }
        filter == AppFilter.SYSTEM ->
            item(key = "system-legend") { BroadcastEmptyHint("System apps and apps with no launcher icon") }
    }
    // Every filter except NETWORK lists its apps here, keyed by package name.
    if (filter != AppFilter.NETWORK) {
        // Package names are unique per installed app, which keeps the keys distinct and lets rows
        // keep state across re-sorting.
        items(entries, key = { it.packageName }) { entry ->
            AppEntryItem(
                entry = entry,
                shield = shield,
                accent = accent,
                expanded = entry.packageName in expandedPackages,
                onToggleExpand = { onToggleExpand(entry.packageName) },
                scanner = scanner,
                filter = filter,
            )
        }
    }
}

// One app row wired to the controller: rule edits, access log and the app's own pages.
@Composable
private fun AppEntryItem(
    entry: FirewallAppEntry,
    shield: NetShieldConfig,
    accent: Color,
    expanded: Boolean,
    onToggleExpand: () -> Unit,
    scanner: AppFirewallScanner,
    filter: AppFilter,
) {
    // Live rates are shown only in the ACTIVE view. The access log is filtered down to this
    // package on each recomposition, and every edit goes through the controller by package name.
    val pkg = entry.packageName
    // Each toggle passes both networks as shown, so a first edit stores the other one unchanged.
    AppFirewallRow(
        accent = accent,
        entry = entry,
        expanded = expanded,
        firewallActive = shield.enabled,
        showLiveRates = filter == AppFilter.ACTIVE,
        accessEvents = shield.access_log.filter { it.package_name == pkg },
        onToggleExpand = onToggleExpand,
        onToggleWifi = { NetShieldController.updateRule(pkg, !entry.allowWifi, entry.allowMobile) },
        onToggleMobile = { NetShieldController.updateRule(pkg, entry.allowWifi, !entry.allowMobile) },
        onPatchRule = { transform -> NetShieldController.patchRule(pkg, transform) },
        onDeleteRule = { NetShieldController.deleteRule(pkg) },
        onClearAccess = { NetShieldController.clearAccessLogForApp(pkg) },
        onOpenSettings = { scanner.launchAppDetails(pkg) },
        onLaunchApp = { scanner.launchApp(pkg) },
    )
}

// One line of the access log: verdict mark, app, detail and time.
@Composable
private fun AccessLogItem(ev: FirewallAccessEvent) {
    // ✓ for an allowed attempt and ✗ for a blocked one. The text colour follows the same verdict.
    val mark = if (ev.allowed) "✓" else "✗"
    // Same layout as inside the app row, plus the app label. The detail falls back to the
    // transport, and the timestamp keeps its first 19 characters.
    Text(
        text = "$mark ${ev.app_label} · ${ev.detail.ifBlank { ev.transport }} · ${ev.at.take(19)}",
        fontFamily = FontFamily.Monospace,
        fontSize = 11.sp,
        color = if (ev.allowed) VoidNeonGreen else VoidRed,
        modifier = Modifier.padding(vertical = 3.dp),
    )
}
