/*
 * Renders the settings tab as one scrolling column whose controls read the app config store's
 * config flow and write back through configStore.update with a copy of the current value. Two
 * numeric text fields keep local text mirrors that are parsed and clamped on each keystroke and
 * rewritten when focus leaves, so the stored values stay in range while the field may briefly hold
 * an empty or out-of-range entry. A nullable guide id swaps the whole tab for a guide reader, and
 * clearing it brings the settings column back. Choosing a sensitivity profile also syncs the
 * monitor service, and a drill tile passes a test hit to a ModeController kept across
 * recompositions. The two private helpers draw a filled or outlined option button with a title and
 * a subtitle.
 */
package com.eldafen.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.MonitorSensitivity
import com.eldafen.app.data.TripResponse
import com.eldafen.app.domain.ModeController
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.components.LicenseStatusCard
import com.eldafen.app.ui.components.ModeActionCard
import com.eldafen.app.ui.components.TabIntro
import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.PremiumActionTile
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidGlowPurple
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidPurple
import com.eldafen.app.ui.theme.voidRed
import com.eldafen.app.ui.theme.VoidCategory

// Bounds for the numeric fields below; typed values are clamped into these ranges.
private const val MAX_VOID_MINUTES = 180
private const val MIN_VOID_MINUTES = 1
private const val MAX_DATA_CAP_MB = 500
private const val MIN_DATA_CAP_MB = 10

@Composable
fun SettingsScreen() {
    // collectAsState recomposes this screen on each emission, so every read of config below sees
    // the latest saved value, including values written by this screen's own handlers.
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    val context = androidx.compose.ui.platform.LocalContext.current
    // remember keeps one ModeController for as long as this screen stays composed, so the drill
    // handler does not create a new controller on each recomposition.
    val modeController = remember { ModeController(context) }

    // Local mirrors let fields hold partial edits; values are parsed with toIntOrNull and clamped.
    var minutesText by remember { mutableStateOf(config.void_mode_minutes.toString()) }
    // Both remembers have no keys, so the text is seeded from config only on first composition. A
    // later store change made elsewhere only reaches the field through the focus-loss resync.
    var capText by remember { mutableStateOf(config.data_cap_mb_per_day.toString()) }
    // How-to guides open inside this tab — null means show the settings page;
    // set to a guide id and an in-app reader replaces the content. Back returns here.
    var openGuideId by remember { mutableStateOf<String?>(null) }
    // The same accent colours the intro, the Rune card, the guides card and the guide reader, so
    // the tab and its guides match.
    val engineAccent = VoidCategory.tabAccent("Engine")
    val buildLabel = "b624 MATURE BASELINE · MATURE_BASELINE_B501"

    // A known id draws the reader, and the return skips the settings column entirely. An id that
    // byId cannot resolve falls through to the normal page, while openGuideId stays set.
    openGuideId?.let { id ->
        val guide = HowToGuides.byId(id)
        if (guide != null) {
            HowToGuideReader(guide = guide, onBack = { openGuideId = null }, accent = engineAccent)
            return
        }
    }

    // verticalScroll comes before padding, so the 16.dp inset sits inside the scrolled content and
    // moves with it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        VoidBanner()
        LicenseStatusCard(modifier = Modifier.padding(bottom = 12.dp))

        TabIntro(
            "Engine",
            "How-tos for family and power users, then burst length, trip response, data cap, and ArchAngel sensitivity.",
            color = engineAccent,
        )

        // The two buttons write opposite values of rune_pipe_mode. Each is disabled while its own
        // mode is active, so only a switch to the other mode can be tapped.
        CategorySectionCard(title = "Rune Terminal", accent = engineAccent, caption = "Live paint — Pipe matches Termux SSH; Classic = densify cards") {
            // pipeOn is read again on each recomposition. After either button updates the store,
            // the flow emits and the label and both enabled flags flip together.
            val pipeOn = config.rune_pipe_mode
            Text(
                text =
                    if (pipeOn) {
                        "Mode: PIPE (RUNE_TERMUX_PIPE_V1) — raw Grok TUI like Termux"
                    } else {
                        "Mode: CLASSIC (RUNE_PIPE_REVERT_CLASSIC) — densify / You-Forge cards"
                    },
                color = voidDim,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) on both buttons splits the row width evenly between them.
                Button(
                    onClick = {
                        EldaFenApp.instance.configStore.update { it.copy(rune_pipe_mode = true) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !pipeOn,
                    colors = ButtonDefaults.buttonColors(containerColor = voidNeonGreen),
                ) {
                    Column(Modifier.padding(vertical = 4.dp)) {
                        Text(
                            text = "Pipe mode",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 12.sp,
                        )
                        Text(
                            text = "Recommended — proven in Termux",
                            fontFamily = FontFamily.Monospace,
                            fontSize = 9.sp,
                        )
                    }
                }
                OutlinedButton(
                    onClick = {
                        EldaFenApp.instance.configStore.update { it.copy(rune_pipe_mode = false) }
                    },
                    modifier = Modifier.weight(1f),
                    enabled = pipeOn,
                ) {
                    Text(
                        text = "Classic Rune",
                        fontFamily = FontFamily.Monospace,
                        fontSize = 12.sp,
                    )
                }
            }
            Text(
                text = "If pipe goes wrong: Classic here · APK b509 · git restore/rune-pre-pipe",
                modifier = Modifier.padding(top = 6.dp),
                color = voidDim,
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
            )
        }

        // In-app how-to guides: everyday first, then advanced.
        CategorySectionCard(
            title = "How-to guides",
            accent = engineAccent,
            caption = "Tap a guide — no PC required. Everyday first; advanced if you use Rune.",
        ) {
            Text(
                text = "Start here if you’re new or helping family.",
                color = voidDim,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 4.dp),
            )
            // Guide cards only set openGuideId. The check at the top of this composable does the
            // switch to the reader on the next recomposition.
            ModeActionCard(
                title = HowToGuides.everyday.title,
                tagline = HowToGuides.everyday.subtitle,
                details = "Armor, tabs, alerts — no terminal.",
                color = voidNeonGreen,
                onClick = { openGuideId = HowToGuides.everyday.id },
                modifier = Modifier.padding(vertical = 4.dp),
            )
            ModeActionCard(
                title = HowToGuides.advanced.title,
                tagline = HowToGuides.advanced.subtitle,
                details = "Rune, channels, Seraphim, Shield depth.",
                color = voidGlowPurple,
                onClick = { openGuideId = HowToGuides.advanced.id },
                modifier = Modifier.padding(vertical = 4.dp),
            )
        }
        // The caption's 1–180 is literal text. Changing MIN_VOID_MINUTES or MAX_VOID_MINUTES will
        // not update it.
        CategorySectionCard(
            title = "Void burst",
            accent = VoidCategory.settingsSection("void_burst"),
            caption = "Length of manual decoy flood (1–180 minutes)",
        ) {
            // An empty string passes the digit check because all() on an empty string is true, so
            // the user can clear the field. toIntOrNull then returns null and nothing is saved.
            // For example, typing "500" saves 180, and typing "0" saves 1 while the field still
            // shows "0".
            OutlinedTextField(
                value = minutesText,
                onValueChange = { next ->
                    if (!next.all { c -> c.isDigit() }) return@OutlinedTextField
                    minutesText = next
                    next.toIntOrNull()?.let { mins ->
                        val safe = mins.coerceIn(MIN_VOID_MINUTES, MAX_VOID_MINUTES)
                        // The value is saved on every keystroke that parses, so typing "45" writes
                        // 4 and then 45.
                        EldaFenApp.instance.configStore.update { it.copy(void_mode_minutes = safe) }
                    }
                },
                label = {
                    Text(
                        "minutes",
                        fontFamily = FontFamily.Monospace,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focus ->
                        if (!focus.isFocused) {
                            // On blur, an empty field or digits too long for Int (toIntOrNull
                            // returns null) fall back to the stored value. Any other entry is
                            // clamped, so "0" becomes 1 and "999" becomes 180.
                            val ensured = minutesText.toIntOrNull()?.coerceIn(MIN_VOID_MINUTES, MAX_VOID_MINUTES)
                                ?: config.void_mode_minutes
                            // Resync presentable text immediately so mid-flux edits don't linger as nonsense
                            minutesText = ensured.toString()
                            // The comparison skips a redundant store write. After typing "0", the
                            // keystroke path has already saved 1, so the blur only rewrites the
                            // text to "1".
                            if (ensured != config.void_mode_minutes) {
                                EldaFenApp.instance.configStore.update { it.copy(void_mode_minutes = ensured) }
                            }
                        }
                    },
            )
        }

        CategorySectionCard(
            title = "Default trip response",
            accent = VoidCategory.settingsSection("trip_response"),
            caption = "When a tripwire fires: ask you, auto-deploy decoys, or auto full panic.",
        ) {
            // The highlighted tile comes from both trip_auto_lockdown and trip_response_default
            // through TripResponse.resolve. Each tile clears trip_auto_lockdown when it writes its
            // default. A resolved value other than "ask", "deploy_decoys" or "full_panic" leaves
            // no tile selected.
            val activeMode = TripResponse.resolve(config.trip_auto_lockdown, config.trip_response_default)
            PremiumActionTile(
                label = "ASK EVERY TIME",
                subtitle = "Choose deploy decoys or full panic when a trip fires",
                accent = voidGlowPurple,
                onClick = { EldaFenApp.instance.configStore.update { it.copy(trip_auto_lockdown = false, trip_response_default = "ask") } },
                selected = activeMode == "ask",
            )
            Spacer(Modifier.height(8.dp))
            PremiumActionTile(
                label = "DEPLOY DECOYS",
                subtitle = "Auto flood fake traffic at 3× — stay online and fight back",
                accent = voidNeonGreen,
                onClick = { EldaFenApp.instance.configStore.update { it.copy(trip_auto_lockdown = false, trip_response_default = "deploy_decoys") } },
                selected = activeMode == "deploy_decoys",
            )
            Spacer(Modifier.height(8.dp))
            PremiumActionTile(
                label = "FULL PANIC",
                subtitle = "Auto stop traffic, close windows, cut network",
                accent = voidRed,
                onClick = { EldaFenApp.instance.configStore.update { it.copy(trip_auto_lockdown = false, trip_response_default = "full_panic") } },
                selected = activeMode == "full_panic",
            )
        }

        // This field follows the same pattern as the minutes field, with the range 10–500. Typing
        // "5" saves 10 while the field still shows "5", and blur rewrites the text to "10". The
        // caption's range is literal text and must be kept in step with the constants.
        CategorySectionCard(
            title = "Daily data cap",
            accent = VoidCategory.settingsSection("data_cap"),
            caption = "10–500 MB · shown on Home",
        ) {
            OutlinedTextField(
                value = capText,
                onValueChange = { next ->
                    if (!next.all { c -> c.isDigit() }) return@OutlinedTextField
                    capText = next
                    next.toIntOrNull()?.let { mb ->
                        val safe = mb.coerceIn(MIN_DATA_CAP_MB, MAX_DATA_CAP_MB)
                        EldaFenApp.instance.configStore.update { it.copy(data_cap_mb_per_day = safe) }
                    }
                },
                label = {
                    Text(
                        "MB per day",
                        fontFamily = FontFamily.Monospace,
                    )
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focus ->
                        if (!focus.isFocused) {
                            // Empty or unparsable text restores the stored cap instead of saving a
                            // fallback value.
                            val ensured = capText.toIntOrNull()?.coerceIn(MIN_DATA_CAP_MB, MAX_DATA_CAP_MB) ?: config.data_cap_mb_per_day
                            capText = ensured.toString()
                            if (ensured != config.data_cap_mb_per_day) {
                                EldaFenApp.instance.configStore.update { it.copy(data_cap_mb_per_day = ensured) }
                            }
                        }
                    },
            )
        }

        CategorySectionCard(
            title = "Monitor sensitivity",
            accent = VoidCategory.settingsSection("monitor"),
            caption = "Scan interval and hit cooldown for live ArchAngel monitoring.",
        ) {
            // Each choice is saved immediately and the monitor service is synced to it.
            for (profile in MonitorSensitivity.profiles) {
                // Selection compares ids. If the stored monitor_sensitivity matches no profile's
                // id, no tile is highlighted.
                val selected = config.monitor_sensitivity == profile.id
                // The subtitle shows cooldownSec divided by 60 with a "min" label. In onClick, the
                // config write is issued before TripwireMonitorService.sync is called.
                PremiumActionTile(
                    label = profile.label.uppercase(),
                    subtitle =
                        "Scan every ${profile.pollIntervalSec}s · cooldown ${profile.cooldownSec / 60} min",
                    accent = if (selected) voidGlowPurple else voidPurple,
                    selected = selected,
                    onClick = {
                        EldaFenApp.instance.configStore.update { it.copy(monitor_sensitivity = profile.id) }
                        TripwireMonitorService.sync(context)
                    },
                    modifier = Modifier.padding(vertical = 4.dp),
                )
            }
        }

        // The current trusted_wifi_ssids list is passed in on each recomposition, taken from the
        // same config snapshot as the rest of the page.
        TrustedWifiSection(config.trusted_wifi_ssids)

        // Drill: runs the tripwire handling path with a test trigger
        PremiumActionTile(
            label = "TEST FULL PANIC FLOW (DRILL)",
            subtitle = "Safe drill — exercises trip response without a real probe",
            accent = voidRed,
            onClick = { modeController.handleTripwireHit("Settings drill", "test") },
            modifier = Modifier.padding(top = 12.dp),
        )

        // The build label, stamp, license and package lines are fixed strings in this file and are
        // not read from config.
        Text(
            text = "Build: $buildLabel",
            modifier = Modifier.padding(top = 12.dp),
            color = voidDim,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = "Stamp: family-b624-call-gate-unblock — most mature family ship (do not silently supersede)",
            color = voidDim,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
        )
        Text(
            text = "License: family / direct lifetime key",
            color = voidDim,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = "Package: com.eldafen.app",
            color = voidDim,
            fontFamily = FontFamily.Monospace,
        )
    }
}

/**
 * When selected, draws a filled Button tinted with color at 0.18 alpha, with content in color.
 * When not selected, draws an OutlinedButton where only the title takes color. Both take full
 * width with the same vertical padding.
 */
@Composable
private fun TripResponseOption(
    title: String,
    subtitle: String,
    selected: Boolean,
    color: Color,
    onClick: () -> Unit,
) {
    if (selected) {
        Button(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = color.copy(alpha = 0.18f),
                contentColor = color,
            ),
        ) {
            OptionLabel(title, subtitle)
        }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp),
        ) {
            OptionLabel(title, subtitle, color)
        }
    }
}

/**
 * The title colour defaults to voidDim. The subtitle is always voidDim at a smaller size, whatever
 * colour is passed.
 */
@Composable
private fun OptionLabel(title: String, subtitle: String, color: Color = voidDim) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
    ) {
        Text(text = title, color = color, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
        Text(text = subtitle, color = voidDim, fontFamily = FontFamily.Monospace, fontSize = 10.sp)
    }
}
