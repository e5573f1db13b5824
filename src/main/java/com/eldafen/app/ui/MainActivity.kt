package com.eldafen.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.installSplashScreen
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.theme.EldaFenTheme
import kotlin.jvm.JvmStatic

/**
 * Hosts [EldaFenShell] — no [setContentView] / XML layout required for the main UI.
 */
class MainActivity : ComponentActivity() {

    private val notifPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ }

    private val locationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ }

    private val phoneStatePermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { /* best-effort */ }

    /** Tab index requested for [EldaFenShell], or null. */
    val tabRequest: MutableState<Int?> = mutableStateOf(null)

    /** Keeps the system splash on-screen until the brand splash takes over. */
    private var keepSystemSplash = true

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate so the splash screen is installed before the activity's
        // theme is applied.
        val splash = installSplashScreen()
        // This condition is polled while the splash is showing; it stays true until the shell's
        // callback clears the flag.
        splash.setKeepOnScreenCondition { keepSystemSplash }

        // Removes the splash view at once, with no exit animation.
        splash.setOnExitAnimationListener { it.remove() }

        super.onCreate(savedInstanceState)
        // Checked after super.onCreate but before any permission prompt or setContent, so an exit
        // request shows no UI.
        if (intent?.getBooleanExtra(EXTRA_EXIT_APP, false) == true) {
            finishAndRemoveTask()
            return
        }
        // POST_NOTIFICATIONS is only a runtime permission from API 33.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // The result is ignored; a denial leaves the app running without notifications.
                notifPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            locationPermission.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            phoneStatePermission.launch(Manifest.permission.READ_PHONE_STATE)
        }

        handleSimulateIntent(intent)

        // A reset request wins over any open_tab extra in the same intent.
        if (readResetNavFlag(intent)) {
            clearLastTab(this)
            tabRequest.value = TAB_HOME
        } else {
            // Null when the extra is absent or out of range.
            tabRequest.value = readOpenTab(intent)
        }

        // Keep system splash until the brand splash is ready to start.
        setContent {
            EldaFenTheme {
                EldaFenShell(
                    tabRequest,
                    shouldPlayBrandSplash(),
                    { keepSystemSplash = false },
                )
            }
        }
    }

    /** Plays the brand splash only once per process. */
    fun shouldPlayBrandSplash(): Boolean = !brandSplashCompletedThisProcess

    /**
     * Re-reads the extras of an intent delivered to a running instance, so [EldaFenShell]
     * sees [EXTRA_OPEN_TAB].
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces getIntent() so later reads see the new extras, not the launch intent.
        setIntent(intent)
        handleSimulateIntent(intent)

        // Unlike onCreate, a missing or invalid tab leaves the current tab unchanged.
        when {
            readResetNavFlag(intent) -> {
                clearLastTab(this)
                tabRequest.value = TAB_HOME
            }

            else -> readOpenTab(intent)?.let { tabRequest.value = it }
        }
    }

    private fun readOpenTab(intent: Intent?): Int? {
        if (intent == null || !intent.hasExtra(EXTRA_OPEN_TAB)) return null
        // The -1 default is outside the range, so a wrong type gives null. For example, open_tab=9
        // also gives null.
        return intent.getIntExtra(EXTRA_OPEN_TAB, -1).takeIf { it in TAB_INDEX_RANGE }
    }

    private fun readResetNavFlag(intent: Intent?): Boolean {
        if (intent == null || !intent.hasExtra(EXTRA_RESET_NAV)) return false
        // Accepts either a Boolean extra or the string "true" in any case.
        val fromBool = intent.getBooleanExtra(EXTRA_RESET_NAV, false)
        val consumed = fromBool ||
            intent.getStringExtra(EXTRA_RESET_NAV).equals("true", ignoreCase = true)
        // Removed once read, so handling the same intent again does not reset the tabs twice.
        if (consumed) intent.removeExtra(EXTRA_RESET_NAV)
        return consumed
    }

    private fun handleSimulateIntent(intent: Intent?) {
        if (intent == null || !readSimulateFlag(intent)) return
        // Cleared before posting, so the same intent cannot start a second simulation.
        intent.removeExtra(EXTRA_SIMULATE_INTRUSION)
        val activity = this
        // Deferred to a later main-thread pass, after onCreate or onNewIntent returns.
        window.decorView.post {
            ModeController(activity).simulateIntrusion()
        }
    }

    private fun readSimulateFlag(intent: Intent): Boolean {
        if (!intent.hasExtra(EXTRA_SIMULATE_INTRUSION)) return false
        if (intent.getBooleanExtra(EXTRA_SIMULATE_INTRUSION, false)) return true
        // A missing or non-String extra yields null, and null.equals("true") is false.
        return intent.getStringExtra(EXTRA_SIMULATE_INTRUSION)
            .equals("true", ignoreCase = true)
    }

    companion object {
        /** One-way latch after dismissing brand splash in this process. */
        @Volatile
        @JvmStatic
        var brandSplashCompletedThisProcess: Boolean = false
            /**
             * Only markBrandSplashCompleted writes this, and it never goes back to false in this
             * process.
             */
            private set

        /** Marks the brand splash as done for this process. */
        @JvmStatic
        fun markBrandSplashCompleted() {
            brandSplashCompletedThisProcess = true
        }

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
        const val TAB_RUNE_TERMINAL = 4
        /**
         * Inclusive range, which allows seven tab indices, 0 through 6.
         */
        val TAB_INDEX_RANGE = 0..6
    }
}
