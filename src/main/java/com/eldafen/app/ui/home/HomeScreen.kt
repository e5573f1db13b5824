/*
 * Builds the home dashboard as one vertically scrolling column of cards. It reads three flows: the
 * app config store, the chaff service's stats and the tripwire monitor's status. Values derived
 * from them, such as the persona, tripwire counts and coverage, are computed once per composition
 * and shared by the protection card and the advanced-modes section. User actions leave the screen
 * either through the two navigation lambdas or through the ModeController, which also receives the
 * emergency kill switch.
 */
package com.eldafen.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.CoverageProfiles
import com.eldafen.app.domain.ModeController
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitorService
import com.eldafen.app.ui.components.DataCapCard
import com.eldafen.app.ui.components.EmergencySectionCard
import com.eldafen.app.ui.components.LiveMonitorCard
import com.eldafen.app.ui.components.ModeActionCard
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.theme.VoidElectricBlue

/**
 * Both navigation callbacks default to no-ops, so the Call Gate card and the tripwire links do
 * nothing unless the host passes real handlers.
 */
@Composable
fun HomeScreen(
    modeController: ModeController,
    onNavigateToTripwires: () -> Unit = {},
    onOpenCallGate: () -> Unit = {},
) {
    // State comes from the app singleton rather than from parameters, so EldaFenApp.instance must
    // be set before this screen composes.
    val app = EldaFenApp.instance
    // Each collectAsState subscription recomposes this whole screen whenever its flow emits a new
    // value.
    val config by app.configStore.config.collectAsState()
    val engineStats by ChaffForegroundService.stats.collectAsState()
    val monitor by TripwireMonitorService.status.collectAsState()
    // The persona is looked up by the config's active persona id on every recomposition and handed
    // to both the protection card and the advanced section.
    val persona = app.personaRepository.get(config.active_persona)
    // Only enabled tripwires are counted here, while totalRules counts all of them; for example, 5
    // rules with 3 enabled give 3 and 5.
    val enabledCanaries = config.tripwires.count { it.enabled }
    val totalRules = config.tripwires.size
    // The readable label goes only to the advanced section, while the raw coverage value is passed
    // to both cards.
    val coverageName = CoverageProfiles.labelFor(config.active_coverage)
    val coverage = config.active_coverage

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Header banner.
        VoidBanner(showTagline = true)

        // ONE protection card — everything else is an extra mode.
        ProtectionCard(
            activeCoverage = coverage,
            shadowOn = config.shadow_enabled,
            smartArmed = config.smart_armed,
            enabledCanaries = enabledCanaries,
            watchingCanaries = monitor.watchingCount,
            activePersona = persona,
            modeController = modeController,
            onNavigateToTripwires = onNavigateToTripwires,
        )

        // Call Gate — spam/unknown call filter.
        ModeActionCard(
            title = "Call Gate",
            tagline = "Call filter · spam & unknown",
            details = "VIP · quiet hours · block unknown · private rules · block list.",
            color = VoidElectricBlue,
            onClick = onOpenCallGate,
        )

        // Live monitor status.
        LiveMonitorCard(smartArmed = config.smart_armed, onOpenTripwires = onNavigateToTripwires)

        // Data cap progress; falls back to the stored count while the engine reports nothing today.
        val used = engineStats.bytesToday.takeIf { it > 0 } ?: config.data_cap_bytes_today
        // For example, if the engine reports 0 bytes and the stored count is 5000000, the card
        // shows 5000000; if the engine reports 1200, it shows 1200 even when the stored count is
        // larger.
        DataCapCard(bytesToday = used, capMb = config.data_cap_mb_per_day, capDay = config.data_cap_day)

        // Emergency off.
        EmergencySectionCard({ modeController.killSwitch() })

        // Optional extra modes.
        AdvancedModesSection(
            shadow = config.shadow_enabled,
            smartArmed = config.smart_armed,
            voidMinutes = config.void_mode_minutes,
            persona = persona,
            enabledTripwires = enabledCanaries,
            totalTripwires = totalRules,
            coverageProfile = coverageName,
            coverage = coverage,
            smartMultiplier = config.smart_multiplier,
            modeController = modeController,
        )
    }
}
