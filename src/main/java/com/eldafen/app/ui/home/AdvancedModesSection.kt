/*
 * Renders the home screen's collapsible advanced-modes card. The caller passes a snapshot of
 * config values and a ModeController. Each tile's onClick calls exactly one controller method, and
 * the section itself keeps only its open or closed flag. The titles, colours and armed state all
 * come from the parameters, so after a controller call a tile changes only when the caller
 * recomposes with new values.
 */
package com.eldafen.app.ui.home

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.eldafen.app.data.CoverageProfiles
import com.eldafen.app.data.Persona
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.components.GlowingExpandableCard
import com.eldafen.app.ui.components.ModeActionCard
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.personas.PersonaCopy
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidYellow

/**
 * The extra modes under the armour card, folded away until opened: the narrower coverage
 * profiles, a timed void burst, and decoy traffic and ArchAngels switched one at a time.
 * Every action goes through [modeController]; the state shown comes from the config.
 */
@Composable
fun AdvancedModesSection(
    shadow: Boolean,
    smartArmed: Boolean,
    voidMinutes: Int,
    persona: Persona?,
    enabledTripwires: Int,
    totalTripwires: Int,
    coverageProfile: String,
    coverage: String,
    smartMultiplier: Double,
    modeController: ModeController,
) {
    // rememberSaveable keeps the fold state across recreation such as rotation, and the card
    // starts closed.
    var open by rememberSaveable { mutableStateOf(false) }
    GlowingExpandableCard(
        title = if (open) "Hide advanced modes" else "Advanced modes",
        description = "Coverage: $coverageProfile · void burst · decoys and ArchAngels one at a time",
        expanded = open,
        onToggle = { open = !open },
        accent = VoidGlowPurple,
    ) {
        // Full Armor of God sits on the armour card, so only the narrower profiles are listed.
        CoverageProfiles.all().filter { it.id != CoverageProfiles.COVER_ME }.forEach { profile ->
            val selected = coverage == profile.id
            // A chip shows as armed only when it is the selected profile and both decoy traffic
            // (shadow) and ArchAngels (smartArmed) are on. For example, a selected profile with
            // shadow off shows selected but not armed.
            CoverageProfileChip(
                profile = profile,
                selected = selected,
                armed = selected && shadow && smartArmed,
                onClick = { modeController.applyCoverageProfile(profile.id) },
            )
        }
        // With no persona chosen, the details line falls back to fixed text instead of the
        // persona's home line.
        ModeActionCard(
            title = "Void burst",
            tagline = "Heavy decoy flood for $voidMinutes min",
            details = persona?.let { PersonaCopy.homeLine(it) } ?: "No decoy ID selected",
            color = VoidYellow,
            onClick = { modeController.startVoidMode() },
        )
        // The click passes the negated current value, so the controller receives the target state
        // rather than a bare request to flip.
        ModeActionCard(
            title = if (shadow) "Decoy traffic · on" else "Decoy traffic · off",
            tagline = if (shadow) "Tap to stop background decoys" else "Tap to run background decoys",
            details = "Quiet fake browsing in the background, separate from the ArchAngels.",
            color = if (shadow) VoidNeonGreen else VoidGlowPurple,
            onClick = { modeController.toggleShadow(!shadow) },
        )
        // smartMultiplier is a Double and is printed as is, so a multiplier of 3.0 reads "3.0×".
        ModeActionCard(
            title = if (smartArmed) "ArchAngels · armed" else "ArchAngels · disarmed",
            tagline = "$enabledTripwires of $totalTripwires enabled",
            details = "A trip floods decoys at ${smartMultiplier}× until it settles.",
            color = if (smartArmed) VoidNeonGreen else VoidCyan,
            onClick = { modeController.armSmart(!smartArmed) },
        )
        // This is a note only; the section itself has no stop action.
        VoidBody("Stop Void Walker on the emergency card turns all of these off.")
    }
}
