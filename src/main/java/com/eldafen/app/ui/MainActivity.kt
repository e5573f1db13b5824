/*
 * Hosts the app's Compose UI and routes launch intents into it. On create, the activity holds the
 * system splash, asks for notification, location and phone-state permissions one after another,
 * and turns intent extras into a tab request held in the shared tabRequest state. EldaFenShell
 * shows the brand splash, then the first-run notice, then the unlock screen, and finally
 * EldaFenApp. EldaFenApp takes each tab request, keeps the chosen tab in nav preferences, and
 * draws the bottom bar and the screen for that tab. The brand-splash latch lives in the companion
 * object, so it lasts for the whole process, not one activity instance.
 */
package com.eldafen.app.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.eldafen.app.R
import com.eldafen.app.billing.FeatureGate
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.callgate.CallGateScreen
import com.eldafen.app.ui.components.ChristIsKingSplash
import com.eldafen.app.ui.components.rememberKeyboardVisible
import com.eldafen.app.ui.home.HomeScreen
import com.eldafen.app.ui.license.FirstRunAgreement
import com.eldafen.app.ui.license.FirstRunNoticeScreen
import com.eldafen.app.ui.license.UnlockScreen
import com.eldafen.app.ui.netshield.NetworkShieldScreen
import com.eldafen.app.ui.personas.PersonasScreen
import com.eldafen.app.ui.rune.RunePlayLockedScreen
import com.eldafen.app.ui.rune.RuneTerminalScreen
import com.eldafen.app.ui.schedule.ScheduleScreen
import com.eldafen.app.ui.settings.SettingsScreen
import com.eldafen.app.ui.theme.EldaFenTheme
import com.eldafen.app.ui.theme.NeonGreen
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.tripwires.TripwiresScreen
import kotlin.jvm.JvmStatic
import kotlin.ranges.coerceIn
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Hosts [EldaFenShell] — no [setContentView] / XML layout required for the main UI.
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity result launchers must be registered before the activity starts, which is why they
     * are property initializers. This callback runs whatever the user answered, so the location
     * request always follows.
     */
    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ requestLocationPermission() }

    /**
     * Second link of the permission chain; any answer moves on to the phone-state request.
     */
    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ requestPhoneStatePermission() }

    /**
     * Last link of the chain; the result is ignored.
     */
    private val phoneStatePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ }

    /** Tab index requested for [EldaFenShell], or null. */
    val tabRequest: MutableState<Int?> = mutableStateOf(null)

    /** Keeps the system splash on-screen until the brand splash takes over. */
    private var keepSystemSplash = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate. The keep condition is checked
        // again and again until keepSystemSplash turns false, which happens when EldaFenShell's
        // first effect calls onComposeReady.
        val splash = installSplashScreen()
        splash.setKeepOnScreenCondition { keepSystemSplash }

        // No exit animation is run; the splash view is simply removed.
        splash.setOnExitAnimationListener { it.remove() }

        super.onCreate(savedInstanceState)
        // This returns before any permission request or setContent, so an exit intent never shows
        // UI.
        if (intent?.getBooleanExtra(EXTRA_EXIT_APP, false) == true) {
            finishAndRemoveTask()
            return
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33. On older devices the chain
        // starts at the location request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // Either answer moves on to the location request; a denial leaves the app running
            // without notifications.
            notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else {
            requestLocationPermission()
        }

        // A null bundle means a fresh start, not a recreation. This keeps a rotation from running
        // the simulation again or overriding the tab the user had chosen.
        if (savedInstanceState == null) {
            handleSimulateIntent(intent)

            // A reset request wins over open_tab when both are present.
            if (readResetNavFlag(intent)) {
                clearLastTab(this)
                tabRequest.value = TAB_HOME
            } else {
                // This may store null when open_tab is missing or out of range, which leaves the
                // tab to the saved preference.
                tabRequest.value = readOpenTab(intent)
            }
        }

        // Keep system splash until the brand splash is ready to start.
        setContent {
            // The third argument lets the composition release the system splash once it is
            // running.
            EldaFenTheme {
                EldaFenShell(
                    tabRequest,
                    shouldPlayBrandSplash(),
                    { keepSystemSplash = false },
                )
            }
        }
    }

    /**
     * Skips the dialog when location is already granted and goes straight to the phone-state step,
     * so the chain never stalls.
     */
    private fun requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            requestPhoneStatePermission()
        }
    }

    /**
     * End of the chain; nothing follows whether or not the dialog is shown.
     */
    private fun requestPhoneStatePermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            phoneStatePermission.launch(Manifest.permission.READ_PHONE_STATE)
        }
    }

    /** Plays the brand splash only once per process. */
    fun shouldPlayBrandSplash(): Boolean = !brandSplashCompletedThisProcess

    /**
     * Re-reads the extras of an intent delivered to a running instance, so [EldaFenShell]
     * sees [EXTRA_OPEN_TAB].
     */
    override fun onNewIntent(intent: Intent) {
        // setIntent replaces what getIntent returns, so later reads of the activity's intent, such
        // as the Call Gate check in EldaFenApp, see the new extras.
        super.onNewIntent(intent)
        setIntent(intent)
        handleSimulateIntent(intent)

        // Unlike onCreate, an absent or invalid open_tab leaves any pending request as it is
        // instead of writing null.
        when {
            readResetNavFlag(intent) -> {
                clearLastTab(this)
                tabRequest.value = TAB_HOME
            }

            else -> readOpenTab(intent)?.let { tabRequest.value = it }
        }
    }

    /**
     * A value outside 0..6 becomes null; for example, open_tab=9 gives null. An extra stored as a
     * non-int makes getIntExtra return its default of -1, which is also out of range and gives
     * null.
     */
    private fun readOpenTab(intent: Intent?): Int? {
        if (intent == null || !intent.hasExtra(EXTRA_OPEN_TAB)) return null
        return intent.getIntExtra(EXTRA_OPEN_TAB, -1).takeIf { it in TAB_INDEX_RANGE }
    }

    /**
     * Accepts either a boolean true or the string "true" in any case. For a boolean extra,
     * getStringExtra returns null and the null-safe equals gives false.
     */
    private fun readResetNavFlag(intent: Intent?): Boolean {
        if (intent == null || !intent.hasExtra(EXTRA_RESET_NAV)) return false
        val fromBool = intent.getBooleanExtra(EXTRA_RESET_NAV, false)
        val consumed = fromBool ||
            intent.getStringExtra(EXTRA_RESET_NAV).equals("true", ignoreCase = true)
        // The extra is removed only once it has been honoured, so the same intent cannot reset
        // navigation twice.
        if (consumed) intent.removeExtra(EXTRA_RESET_NAV)
        return consumed
    }

    /**
     * The extra is removed before the post, so each intent triggers at most one simulation. The
     * work is queued on the decor view instead of running inside onCreate or onNewIntent.
     */
    private fun handleSimulateIntent(intent: Intent?) {
        if (intent == null || !readSimulateFlag(intent)) return
        intent.removeExtra(EXTRA_SIMULATE_INTRUSION)
        window.decorView.post {
            ModeController(this).simulateIntrusion()
        }
    }

    /**
     * Uses the same boolean-or-string parsing as readResetNavFlag, but leaves the extra in place;
     * the caller removes it.
     */
    private fun readSimulateFlag(intent: Intent): Boolean {
        if (!intent.hasExtra(EXTRA_SIMULATE_INTRUSION)) return false
        if (intent.getBooleanExtra(EXTRA_SIMULATE_INTRUSION, false)) return true
        return intent.getStringExtra(EXTRA_SIMULATE_INTRUSION)
            .equals("true", ignoreCase = true)
    }

    companion object {
        /** One-way latch after dismissing brand splash in this process. */
        @Volatile
        @JvmStatic
        var brandSplashCompletedThisProcess: Boolean = false
            private set

        /** Marks the brand splash as done for this process. */
        @JvmStatic
        fun markBrandSplashCompleted() {
            brandSplashCompletedThisProcess = true
        }

        /**
         * Both extras are read and then removed by the Call Gate effect in EldaFenApp, which opens
         * Call Gate on the Home tab.
         */
        const val EXTRA_OPEN_CALL_GATE = "open_call_gate"
        const val EXTRA_OPEN_SMS_INBOX = "open_sms_inbox"

        /** Selects the bottom-nav tab index on launch. */
        const val EXTRA_OPEN_TAB = "open_tab"

        /** Forces the Home tab and clears the saved last tab. */
        const val EXTRA_RESET_NAV = "reset_nav"

        /** Runs a simulated intrusion via [android.content.Intent] extra. */
        const val EXTRA_SIMULATE_INTRUSION = "simulate_intrusion"

        /** Finishes and removes this task. */
        const val EXTRA_EXIT_APP = "exit_app"

        /** Bottom-nav tab indices for top-level routes (see [EldaFenShell]). */
        const val TAB_HOME = 0
        /**
         * Must equal the position of "Rune Terminal" in the items list and the matching branch of
         * when(tab) in EldaFenApp.
         */
        const val TAB_RUNE_TERMINAL = 4
        /**
         * Seven tabs, 0 to 6, one for each nav item. Reads, writes and requests are all clamped or
         * filtered to this range.
         */
        val TAB_INDEX_RANGE = 0..6
    }
}

/** Preference key holding the last selected tab. */
private const val KEY_LAST_TAB = "last_tab"
/** When true, the last selected tab is restored on start. */
private const val RESTORE_LAST_TAB = true
/**
 * One preferences file is shared by readLastTab, writeLastTab, clearLastTab and persistRuneTab.
 */
private const val PREFS_NAV = "void_walker_nav"
/** Preference key: true while the Rune Terminal tab is the selected one. */
private const val KEY_RUNE_TAB_OPEN = "rune_tab_open"

/** How long the brand splash stays up before the app shell appears. */
private const val SPLASH_MS = 4_500L

@Composable
internal fun EldaFenShell(
    tabRequest: MutableState<Int?>,
    playBrandSplash: Boolean,
    onComposeReady: () -> Unit = {},
) {
    val context = LocalContext.current
    // Starts false when the caller asked for no splash or the process latch is already set.
    // remember keeps the value stable across recompositions.
    var showFullSplash by remember {
        mutableStateOf(playBrandSplash && !MainActivity.brandSplashCompletedThisProcess)
    }
    // The notice state is read once per composition. After that it only changes through the notice
    // screen's callback.
    var noticeAccepted by remember { mutableStateOf(FirstRunAgreement.isAccepted(context)) }

    // Keyed on Unit, so it runs once after the first composition and releases the system splash.
    LaunchedEffect(Unit) {
        onComposeReady()
    }

    // When the splash was never shown, the latch is still set. When it was shown, the latch is set
    // after SPLASH_MS. For example, on a fresh process the splash shows for 4.5 s; an activity
    // created later in that process gets playBrandSplash false and skips it.
    LaunchedEffect(showFullSplash) {
        if (!showFullSplash) {
            if (!playBrandSplash || MainActivity.brandSplashCompletedThisProcess) {
                MainActivity.markBrandSplashCompleted()
            }
        } else {
            // If the shell leaves composition during this delay, the coroutine is cancelled and
            // the latch stays unset, so the splash plays again on the next start.
            delay(SPLASH_MS)
            showFullSplash = false
            MainActivity.markBrandSplashCompleted()
        }
    }

    when {
        // The gates are checked in order: splash, then first-run notice, then the FeatureGate
        // unlock check, then the app shell.
        showFullSplash -> ChristIsKingSplash()
        !noticeAccepted -> FirstRunNoticeScreen {
            noticeAccepted = true
        }
        !FeatureGate.canEnterAppShell() -> UnlockScreen()
        else -> EldaFenApp(tabRequest = tabRequest)
    }
}

/**
 * Any failure reads as Home. A stored value is clamped, so 9 becomes 6 and -2 becomes 0.
 */
private fun readLastTab(context: android.content.Context): Int =
    runCatching {
        context.applicationContext.getSharedPreferences(PREFS_NAV, android.content.Context.MODE_PRIVATE)
            .getInt(KEY_LAST_TAB, MainActivity.TAB_HOME)
            .coerceIn(MainActivity.TAB_INDEX_RANGE)
    }.getOrDefault(MainActivity.TAB_HOME)

/**
 * The value is clamped before it is saved. apply writes in the background, and runCatching
 * swallows any failure.
 */
private fun writeLastTab(context: android.content.Context, tab: Int) {
    runCatching {
        context.applicationContext.getSharedPreferences(PREFS_NAV, android.content.Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_LAST_TAB, tab.coerceIn(MainActivity.TAB_INDEX_RANGE))
            .apply()
    }
}

/**
 * With the key removed, readLastTab falls back to TAB_HOME.
 */
internal fun clearLastTab(context: android.content.Context) {
    runCatching {
        context.applicationContext.getSharedPreferences(PREFS_NAV, android.content.Context.MODE_PRIVATE)
            .edit()
            .remove(KEY_LAST_TAB)
            .apply()
    }
}

/**
 * Records in the nav preferences whether the Rune Terminal tab is the one showing.
 */
internal fun persistRuneTab(context: android.content.Context, tabState: MutableIntState) {
    // Stores true only while the current tab is index 4, and false for every other tab.
    runCatching {
        context.applicationContext.getSharedPreferences(PREFS_NAV, android.content.Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_RUNE_TAB_OPEN, tabState.intValue == MainActivity.TAB_RUNE_TERMINAL)
            .apply()
    }
}

@Composable
private fun EldaFenApp(tabRequest: MutableState<Int?>) {
    val context = LocalContext.current
    // The saved tab is read once, when EldaFenApp first enters composition.
    val tabState = remember {
        mutableIntStateOf(
            if (RESTORE_LAST_TAB) readLastTab(context) else MainActivity.TAB_HOME
        )
    }
    // The delegate makes tab and tabState.intValue one and the same state.
    var tab by tabState
    // Setting the request to null after use runs this effect again with null, which does nothing.
    // For example, open_tab=4 makes the tab 4 and clears the request.
    LaunchedEffect(tabRequest.value) {
        tabRequest.value?.let {
            tab = it.coerceIn(MainActivity.TAB_INDEX_RANGE)
            tabRequest.value = null
        }
    }
    // Every tab change is saved, so the next cold start reopens it.
    LaunchedEffect(tab) {
        if (RESTORE_LAST_TAB) writeLastTab(context, tab)
    }
    val modeController = remember { ModeController(context) }

    // rememberSaveable keeps the Call Gate flags across activity recreation.
    var showCallGate by rememberSaveable { mutableStateOf(false) }
    var openSmsInbox by rememberSaveable { mutableStateOf(false) }
    /** Switch to Call Gate when opened from a call/SMS notification tap. */
    LaunchedEffect(Unit) {
        // The extras are removed after use, so a later run of this effect on the same intent does
        // not reopen Call Gate. Either extra opens Call Gate on Home; the inbox extra opens its
        // inbox tab.
        val intent = (context as? MainActivity)?.intent ?: return@LaunchedEffect
        // A call tap gives Home with Call Gate open. An SMS tap gives the same, with openSmsInbox
        // true as well.
        if (intent.getBooleanExtra(MainActivity.EXTRA_OPEN_CALL_GATE, false) ||
            intent.getBooleanExtra(MainActivity.EXTRA_OPEN_SMS_INBOX, false)
        ) {
            tab = MainActivity.TAB_HOME
            showCallGate = true
            openSmsInbox = intent.getBooleanExtra(MainActivity.EXTRA_OPEN_SMS_INBOX, false)
            intent.removeExtra(MainActivity.EXTRA_OPEN_CALL_GATE)
            intent.removeExtra(MainActivity.EXTRA_OPEN_SMS_INBOX)
        }
    }

    // Leaving Home closes Call Gate, so coming back to Home shows HomeScreen.
    LaunchedEffect(tab) {
        if (tab != MainActivity.TAB_HOME) {
            showCallGate = false
            openSmsInbox = false
        }
    }

    // The flag is only written when FeatureGate.runeFull() returns true. The write runs on the IO
    // dispatcher and reads tabState at that moment.
    LaunchedEffect(tab) {
        if (FeatureGate.runeFull()) {
            withContext(Dispatchers.IO) { persistRuneTab(context, tabState) }
        }
    }

    // A label's position in this list is its tab index, and it must match the branches of
    // when(tab) and the TAB_ constants.
    val items = listOf("Home", "Decoy ID", "War Room", "Void Shield", "Rune Terminal", "Patrol", "Engine")
    // Positions 1 to 3 are null because those labels draw their own drawable icons below.
    val icons: List<ImageVector?> = listOf(
        Icons.Default.Home,
        null,
        null,
        null,
        Icons.Default.Terminal,
        Icons.Default.DateRange,
        Icons.Default.Settings
    )
    // The bar is hidden while the keyboard is open on the Rune tab, or while Call Gate is open on
    // Home.
    val keyboardOpen = rememberKeyboardVisible()
    val onRune = tab == MainActivity.TAB_RUNE_TERMINAL
    val hideNavForRuneKeyboard = onRune && keyboardOpen
    val hideNavForCallGate = tab == MainActivity.TAB_HOME && showCallGate
    Scaffold(
        contentWindowInsets = if (onRune) {
            // On the Rune tab the bottom inset is left out of the content padding; only the side
            // and top insets apply.
            ScaffoldDefaults.contentWindowInsets.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        } else {
            ScaffoldDefaults.contentWindowInsets
        },
        bottomBar = {
            if (!hideNavForRuneKeyboard && !hideNavForCallGate) {
                NavigationBar {
                    items.forEachIndexed { i, label ->
                        NavigationBarItem(
                            selected = tabState.intValue == i,
                            onClick = { tabState.intValue = i },
                            icon = {
                                if (label == "Decoy ID") {
                                    // The drawable-based icons set their tint themselves from the
                                    // selected state. The icons taken from the list use the item
                                    // colors instead.
                                    ImageVector.vectorResource(id = R.drawable.ic_nav_decoy)
                                        .let { vec ->
                                            Icon(
                                                vec,
                                                contentDescription = label,
                                                tint = if (tabState.intValue == i) NeonGreen else VoidDim
                                            )
                                        }
                                } else if (label == "War Room") {
                                    Icon(
                                        ImageVector.vectorResource(id = R.drawable.ic_nav_sword),
                                        contentDescription = label,
                                        tint = if (tabState.intValue == i) NeonGreen else VoidDim
                                    )
                                } else if (label == "Void Shield") {
                                    Icon(
                                        ImageVector.vectorResource(id = R.drawable.ic_nav_shield),
                                        contentDescription = label,
                                        tint = if (tabState.intValue == i) NeonGreen else VoidDim
                                    )
                                } else {
                                    // getOrNull leaves the slot empty if the list is shorter than
                                    // the labels.
                                    icons.getOrNull(i)?.let { ic ->
                                        Icon(ic, contentDescription = label)
                                    }
                                }
                            },
                            label = {
                                NavBarLabel(label, selected = tab == i, accent = NeonGreen)
                            },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = NeonGreen,
                                selectedTextColor = NeonGreen,
                                unselectedIconColor = VoidDim,
                                unselectedTextColor = VoidDim,
                                indicatorColor = NeonGreen.copy(alpha = 0.18f)
                            )
                        )
                    }
                }
            }
        }
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding)) {
            // These literal indices follow the items list; 0 is TAB_HOME and 4 is
            // TAB_RUNE_TERMINAL.
            when (tab) {
                // Call Gate takes Home's place while the flag is set; dismissing it clears both
                // flags.
                0 -> if (showCallGate) {
                    CallGateScreen(
                        onDismiss = {
                            showCallGate = false
                            openSmsInbox = false
                        },
                        openInboxTab = openSmsInbox
                    )
                } else {
                    HomeScreen(
                        modeController = modeController,
                        onNavigateToTripwires = { tab = 2 },
                        onOpenCallGate = { showCallGate = true }
                    )
                }
                1 -> PersonasScreen()
                2 -> TripwiresScreen()
                3 -> NetworkShieldScreen()
                // Without full rune access the tab stays in the bar but shows the locked screen.
                4 -> if (FeatureGate.runeFull()) {
                    RuneTerminalScreen()
                } else {
                    RunePlayLockedScreen()
                }
                5 -> ScheduleScreen()
                6 -> SettingsScreen()
            }
        }
    }
}

/**
 * Bottom bar label; long tab names are split onto two lines, capped by `maxLines = 2`.
 */
@Composable
private fun NavBarLabel(label: String, selected: Boolean, accent: Color) {
    // Any label not listed here is passed through unchanged on one line.
    val twoLine = when (label) {
        "Void Shield" -> "Void\nShield"
        "Rune Terminal" -> "Rune\nTerm"
        "War Room" -> "War\nRoom"
        "Decoy ID" -> "Decoy\nID"
        else -> label
    }
    // fillMaxWidth with centred text keeps a two-line label centred under its icon.
    Text(
        text = twoLine,
        fontSize = 10.sp,
        color = if (selected) accent else VoidDim,
        textAlign = TextAlign.Center,
        modifier = Modifier.fillMaxWidth(),
        maxLines = 2,
        lineHeight = 11.sp,
    )
}
