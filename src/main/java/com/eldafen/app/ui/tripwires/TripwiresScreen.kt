/*
 * Renders a three-pane screen whose selected pane is kept as a saved enum name and drawn through a
 * chip row. The ArchAngels pane merges two sources, the stored config from the app's config flow
 * and live canary status from the monitor service, into one card per tripwire, matched by id. User
 * actions go to two helpers: ModeController for tests and simulated probes, TripwireManager for
 * enabling, re-arming, adding, restoring and clearing. The screen never edits cfg itself; it calls
 * these helpers and redraws from whatever the collected flows emit next.
 */
package com.eldafen.app.ui.tripwires

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.EldaFenApp
import com.eldafen.app.domain.ModeController
import com.eldafen.app.domain.TripwireManager
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.components.CategorySectionHeader
import com.eldafen.app.ui.components.GlowingExpandableCard
import com.eldafen.app.ui.components.LegendCard
import com.eldafen.app.ui.components.LiveMonitorCard
import com.eldafen.app.ui.components.TabIntro
import com.eldafen.app.ui.components.TripEventLogCard
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.voidPremiumSurfaceBrush
import com.eldafen.app.ui.seraphim.SeraphimScreen
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow

/**
 * Flat fill for unselected chips and disabled tripwire cards, wrapped in a two-stop gradient of
 * the same colour so both branches of each background call can pass a Brush.
 */
private val WarRoomSurface = Color(0xFF141414)

/**
 * Shared accent for this screen and its cards; because it equals VoidCyan, the ArchAngels and
 * Seraphim chips get the same accent.
 */
internal val WarRoomAccent = VoidCyan

/**
 * Each entry's label is the text on its chip, while its name is what gets saved as the selected
 * pane.
 */
private enum class WarRoomPane(val label: String) {
    ARCHANGELS("ArchAngels"),
    SERAPHIM("Seraphim"),
    DEMON_LOG("Demon Log"),
}

/**
 * Reads both flows on every recomposition, so any config or monitor emission redraws the whole
 * screen.
 */
@Composable
fun TripwiresScreen() {
    val cfg by EldaFenApp.instance.configStore.config.collectAsState()
    // Monitor status is collected separately from config, so live values can change without any
    // config write.
    val monitor by TripwireMonitorService.status.collectAsState()
    val ctx = LocalContext.current
    // Built once per composition, with the first context, and reused across recompositions.
    val modeCtrl = remember { ModeController(ctx) }
    val mgr = remember { TripwireManager() }
    // Plain remember, so the unsent custom label is lost on configuration change, unlike the
    // saveable expand flags and pane below.
    var newLabel by remember { mutableStateOf("") }
    var drillsOpen by rememberSaveable { mutableStateOf(false) }
    var customOpen by rememberSaveable { mutableStateOf(false) }
    // Holds the enum name as a String. The next line maps it back to an entry and falls back to
    // ARCHANGELS when the name matches none.
    var pane by rememberSaveable { mutableStateOf(WarRoomPane.ARCHANGELS.name) }
    val selectedPane = WarRoomPane.entries.find { it.name == pane } ?: WarRoomPane.ARCHANGELS
    val armed = cfg.smart_armed
    // Indexes live canaries by id so each card can look up its status. If two canaries share an
    // id, associateBy keeps the last one.
    val stateMap = monitor.canaries.associateBy { it.id }

    // On the Seraphim pane the banner and intro are hidden and spacing shrinks from 10 to 8 dp,
    // leaving more room for that pane.
    val seraphimFocus = selectedPane == WarRoomPane.SERAPHIM

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(if (seraphimFocus) 8.dp else 10.dp),
    ) {
        // Only the banner and intro depend on the pane; the chip row below is always shown so the
        // user can switch back.
        if (!seraphimFocus) {
            VoidBanner(compact = true)
            TabIntro(
                title = "War Room",
                body = "Your command center. ArchAngels watch the network, Seraphim checks apps and files, and every probe is saved so you can review or report it later.",
            )
        }
        // Selecting a chip stores only the entry's name, matching the String form held in pane.
        WarRoomChipRow(
            selected = selectedPane,
            onSelect = { pane = it.name },
        )

        // Exactly one pane body is composed at a time, so the other panes' composables leave the
        // composition when the user switches.
        when (selectedPane) {
            WarRoomPane.ARCHANGELS -> {
                // Starts collapsed so the tripwire list stays near the top.
                LegendCard(startCollapsed = true)
                LiveMonitorCard(armed)

                // The header count is the size of the stored config list, not of the live canary
                // list, so tripwires without a live entry are counted too.
                CategorySectionHeader(
                    "ArchAngels on post (${cfg.tripwires.size})",
                    VoidCategory.tabAccent("War Room"),
                    modifier = Modifier.padding(top = 4.dp),
                    subtitle = "Each ArchAngel guards one risk — toggle, test, or re-arm.",
                )

                cfg.tripwires.forEach { tw ->
                    val live = stateMap[tw.id]
                    // Live monitor status wins; otherwise derive it from the stored tripwire state.
                    val status = live?.status ?: when {
                        tw.triggered -> "triggered"
                        !tw.enabled -> "disarmed"
                        tw.preset -> "watching"
                        else -> "manual"
                    }
                    // Missing live data falls back to an empty detail and zero cooldown, which
                    // TripwireCard then leaves out of its status line.
                    TripwireCard(
                        label = tw.label,
                        description = tw.description,
                        status = status,
                        statusDetail = live?.detail ?: "",
                        cooldownSec = live?.cooldownSec ?: 0,
                        isPreset = tw.preset,
                        manualOnly = !tw.preset,
                        enabled = tw.enabled,
                        onEnabledChange = if (tw.preset) {
                            // Only presets get an enable switch; keying on tw gives a fresh lambda
                            // whenever that tripwire's value changes.
                            remember(tw) { { checked: Boolean -> mgr.setPresetEnabled(tw.id, checked) } }
                        } else {
                            null
                        },
                        onTest = remember(modeCtrl, tw) { { modeCtrl.handleTripwireHit(tw.label, "test") } },
                        onRearm = if (tw.triggered) {
                            remember(tw) { { mgr.rearmCanary(tw.id) } }
                        } else {
                            null
                        },
                    )
                }

                // Collapsible group of bulk actions; its open state survives configuration changes
                // through rememberSaveable.
                GlowingExpandableCard(
                    title = if (drillsOpen) "Hide drill deck" else "Drill deck",
                    subtitle = "Simulate probes, bulk test, reset triggered",
                    expanded = drillsOpen,
                    onToggle = { drillsOpen = !drillsOpen },
                    accent = WarRoomAccent,
                ) {
                    // Runs ModeController's simulated intrusion, not a per-tripwire test.
                    DrillActionCard(
                        title = "SIMULATE DEMON PROBE",
                        detail = "Live-style Wi-Fi hit — same alert as a real intrusion",
                        accent = WarRoomAccent,
                        onClick = remember(modeCtrl) { { modeCtrl.simulateIntrusion() } },
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    // Disabled when no tripwire is enabled, so the bulk test never runs with an
                    // empty label list from this button.
                    DrillActionCard(
                        title = "TEST ALL ARCHANGELS",
                        detail = "Bulk drill — ArchAngels stay armed after",
                        accent = VoidNeonGreen,
                        enabled = cfg.tripwires.any { it.enabled },
                        onClick = remember(modeCtrl) {
                            {
                                // Joins enabled labels into one string, so enabled "A" and "B"
                                // become "A, B" and the bulk drill is one hit, not one per
                                // tripwire.
                                val labels = cfg.tripwires
                                    .filter { it.enabled }
                                    .joinToString(", ") { it.label }
                                // A blank joined string is sent as null rather than as an empty
                                // label.
                                modeCtrl.handleTripwireHit(
                                    labels.takeIf { it.isNotBlank() },
                                    "test",
                                )
                            }
                        },
                    )
                    // The reset card appears only while at least one tripwire is triggered, and
                    // disappears once the config shows none.
                    if (cfg.tripwires.any { it.triggered }) {
                        Spacer(modifier = Modifier.height(8.dp))
                        DrillActionCard(
                            title = "RESET ALL TRIGGERED",
                            detail = "Clear tripped state and re-arm watchers",
                            accent = VoidYellow,
                            onClick = remember(mgr) { { mgr.resetTriggered() } },
                        )
                    }
                }

                // Add, restore and clear tools for custom tripwires, which have no live detector.
                GlowingExpandableCard(
                    title = if (customOpen) "Hide custom ArchAngels" else "Custom ArchAngels",
                    subtitle = "Drill-only watch points",
                    expanded = customOpen,
                    onToggle = { customOpen = !customOpen },
                    accent = WarRoomAccent,
                ) {
                    // Free-text input; its value stays in newLabel until the add button consumes
                    // it.
                    OutlinedTextField(
                        value = newLabel,
                        onValueChange = { newLabel = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("ArchAngel label", fontFamily = FontFamily.Monospace) },
                        placeholder = { Text("e.g. Garage camera", fontFamily = FontFamily.Monospace) },
                    )
                    // Blank input is ignored twice, by the disabled state and by the check in
                    // onClick. The label is trimmed before adding, then the field is emptied.
                    OutlinedButton(
                        onClick = {
                            if (newLabel.isNotBlank()) {
                                mgr.add(newLabel.trim())
                                newLabel = ""
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = newLabel.isNotBlank(),
                    ) { Text("ADD CUSTOM ARCHANGEL", fontFamily = FontFamily.Monospace) }
                    // Runs without confirmation, so one tap calls restorePresets directly.
                    OutlinedButton(
                        onClick = { mgr.restorePresets() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("RESTORE PRESETS", fontFamily = FontFamily.Monospace) }
                    // Runs without confirmation, so one tap calls clearCustomOnly directly.
                    OutlinedButton(
                        onClick = { mgr.clearCustomOnly() },
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("CLEAR CUSTOM ONLY", fontFamily = FontFamily.Monospace) }
                }
            }
            WarRoomPane.SERAPHIM -> {
                // The Seraphim pane is a separate screen embedded inside this scrolling column.
                SeraphimScreen()
            }
            WarRoomPane.DEMON_LOG -> {
                // The Demon Log pane shows the trip events stored in config, not the live monitor
                // data.
                TripEventLogCard(cfg.trip_events)
            }
        }
    }
}

/**
 * Tappable card for the drill deck. When disabled it dims the glow (0.55 to 0.28), the fill (alpha
 * 0.4), the title (0.45) and the detail (0.5), and stops taking clicks.
 */
@Composable
private fun DrillActionCard(
    title: String,
    detail: String,
    accent: Color,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    // The same 12 dp radius is used for the glow border, the clip and the background so all three
    // line up.
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so both the fill and the press ripple stay
    // inside the rounded shape.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(
                accent,
                if (enabled) 0.55f else 0.28f,
                12.dp,
                1.15.dp,
            )
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent.copy(alpha = if (enabled) 1f else 0.4f)), shape)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        // Title above detail with a 4 dp gap.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(
                text = title,
                color = accent.copy(alpha = if (enabled) 1f else 0.45f),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 0.4.sp,
            )
            Text(
                text = detail,
                color = VoidDim.copy(alpha = if (enabled) 0.95f else 0.5f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )
        }
    }
}

/**
 * Gives every chip weight 1f, so the three panes split the row width equally whatever their label
 * lengths.
 */
@Composable
private fun WarRoomChipRow(
    selected: WarRoomPane,
    onSelect: (WarRoomPane) -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Iterates every enum entry, so adding an entry adds a chip automatically, though the when
        // in WarRoomPaneChip must then cover it too.
        WarRoomPane.entries.forEach { paneItem ->
            WarRoomPaneChip(
                pane = paneItem,
                selected = paneItem == selected,
                onClick = remember(paneItem, onSelect) { { onSelect(paneItem) } },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * One pane chip: a selected chip gets a glow border, an accent gradient and green semibold text;
 * the others get a thin 35% border and a flat fill.
 */
@Composable
private fun WarRoomPaneChip(
    pane: WarRoomPane,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Demon Log uses the same cyan at 85% alpha, which is the only accent difference among the
    // chips.
    val accent = when (pane) {
        WarRoomPane.ARCHANGELS -> WarRoomAccent
        WarRoomPane.SERAPHIM -> VoidCyan
        WarRoomPane.DEMON_LOG -> VoidCyan.copy(alpha = 0.85f)
    }
    val shape = RoundedCornerShape(12.dp)
    // The caller's weight modifier comes first, then the border, clip, background, click and
    // padding.
    Column(
        modifier = modifier
            .then(
                if (selected) {
                    // Selected chips draw the glow border at 0.75 strength and 1.25 dp.
                    Modifier.voidGlowBorder(accent, 0.75f, 12.dp, 1.25.dp)
                } else {
                    // Unselected chips draw a plain 1 dp border at 35% alpha.
                    Modifier.border(1.dp, accent.copy(alpha = 0.35f), shape)
                },
            )
            .clip(shape)
            .background(
                if (selected) voidPremiumSurfaceBrush(accent)
                else Brush.verticalGradient(listOf(WarRoomSurface, WarRoomSurface)),
                shape,
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 8.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Full-width centred text, so labels of different lengths stay centred in chips of equal
        // width.
        Text(
            text = pane.label,
            modifier = Modifier.fillMaxWidth(),
            color = if (selected) VoidNeonGreen else Color.White.copy(alpha = 0.88f),
            fontSize = 11.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp,
        )
    }
}

/**
 * One tripwire's card. Its colours follow the status and enabled state, and the switch and re-arm
 * button appear only when their callbacks are non-null.
 */
@Composable
private fun TripwireCard(
    label: String,
    description: String,
    status: String,
    statusDetail: String,
    cooldownSec: Int,
    isPreset: Boolean,
    manualOnly: Boolean,
    enabled: Boolean = true,
    onEnabledChange: ((Boolean) -> Unit)? = null,
    onTest: () -> Unit,
    onRearm: (() -> Unit)? = null,
) {
    // The status text colour comes from the shared theme mapping of the status string.
    val statusColor = VoidCategory.archangelStatus(status)
    // Both "triggered" from stored state and "alert" from a live status count as alerts.
    val alert = status == "triggered" || status == "alert"
    // Alert beats disabled, so a disabled but triggered tripwire still shows red.
    val accent = when {
        alert -> VoidRed
        !enabled -> VoidDim
        else -> WarRoomAccent
    }
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(
                accent,
                if (enabled) 0.55f else 0.28f,
                12.dp,
                1.15.dp,
            )
            .clip(shape)
            .background(
                if (alert) {
                    // Alert cards get the red accent gradient whatever their enabled state.
                    voidPremiumSurfaceBrush(VoidRed)
                } else {
                    if (!enabled) {
                        // Disabled, non-alert cards fall back to the flat surface fill.
                        Brush.verticalGradient(listOf(WarRoomSurface, WarRoomSurface))
                    } else {
                        voidPremiumSurfaceBrush(WarRoomAccent)
                    }
                },
                shape,
            ),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
                modifier = Modifier.fillMaxWidth(),
            ) {
                // The label turns dim when the tripwire is disabled, so the state shows even on
                // cards without a switch.
                Text(
                    text = label,
                    color = if (enabled) VoidNeonGreen else VoidDim,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
                // The switch is shown only for presets, since custom tripwires are passed a null
                // callback.
                if (onEnabledChange != null) {
                    Switch(
                        checked = enabled,
                        onCheckedChange = onEnabledChange,
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = WarRoomAccent,
                            checkedTrackColor = WarRoomAccent.copy(alpha = 0.35f),
                        ),
                    )
                }
            }
            // A blank description adds no line, so no empty gap appears in the column.
            if (description.isNotBlank()) {
                Text(
                    text = description,
                    color = VoidDim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp,
                )
            }
            // Shown for non-preset tripwires, marking them as drill-only watch points.
            if (manualOnly) {
                Text(
                    text = "Drill only — no live detector",
                    color = WarRoomAccent.copy(alpha = 0.85f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // For example, status "watching", cooldown 30 and detail "ssid" give "Status: watching
            // · cooldown 30s — ssid"; zero cooldown and blank detail leave just the status.
            Text(
                text = buildString {
                    append("Status: $status")
                    if (cooldownSec > 0) append(" · cooldown ${cooldownSec}s")
                    if (statusDetail.isNotBlank()) append(" — $statusDetail")
                },
                color = statusColor,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
            )
            // Present only while the tripwire is triggered, because the caller passes null
            // otherwise.
            if (onRearm != null) {
                Button(
                    onClick = onRearm,
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = WarRoomAccent.copy(alpha = 0.18f),
                        contentColor = WarRoomAccent,
                    ),
                ) {
                    Text("RE-ARM ARCHANGEL", fontFamily = FontFamily.Monospace)
                }
            }
            // The test button is always shown, even for disabled tripwires.
            OutlinedButton(
                onClick = onTest,
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = WarRoomAccent),
                border = androidx.compose.foundation.BorderStroke(
                    1.dp,
                    WarRoomAccent.copy(alpha = 0.55f),
                ),
            ) {
                Text("TEST THIS ARCHANGEL", fontFamily = FontFamily.Monospace)
            }
        }
    }
}
