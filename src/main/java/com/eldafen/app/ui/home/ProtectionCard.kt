/*
 * Renders the home screen's protection status card from the coverage, decoy-noise and ArchAngel
 * flags the caller passes in. ProtectionCard turns those flags into a three-state level, and that
 * level picks the title, detail text, border glow and surface tint. The card's only coverage chip
 * sends taps to ModeController.applyCoverageProfile with the cover-me profile, and the War Room
 * button calls the navigation callback. CoverageProfileChip styles itself from selected and armed,
 * with armed taking precedence. Apart from the saveable glossary toggle, every value is recomputed
 * from parameters on each recomposition.
 */
package com.eldafen.app.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.data.CoverageProfile
import com.eldafen.app.data.CoverageProfiles
import com.eldafen.app.data.Persona
import com.eldafen.app.domain.ModeController
import com.eldafen.app.ui.AppCopy
import com.eldafen.app.ui.components.voidArmedGlow
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.components.VoidTitle
import com.eldafen.app.ui.personas.PersonaCopy
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.voidBlack
import com.eldafen.app.ui.theme.voidDeepPurple
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidGlowPurple
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidPurple
import com.eldafen.app.ui.theme.voidRed
import com.eldafen.app.ui.theme.voidYellow

/**
 * Holds no state of its own beyond the glossary flag, so the caller must pass fresh values for the
 * status to change; enabledCanaries feeds the count line, and watchingCanaries feeds only the
 * Protected detail text.
 */
@Composable
fun ProtectionCard(
    activeCoverage: String,
    shadowOn: Boolean,
    smartArmed: Boolean,
    enabledCanaries: Int,
    watchingCanaries: Int,
    activePersona: Persona?,
    modeController: ModeController,
    onNavigateToTripwires: () -> Unit,
    modifier: Modifier = Modifier
) {
    val coverProfile = CoverageProfiles.coverMe()
    val activeLabel = CoverageProfiles.labelFor(activeCoverage)
    // Counts as armed only when cover-me is the active profile and both shadow noise and smart
    // ArchAngels are on; this drives the label prefix in the Protected text and the chip's green
    // state.
    val coverArmed = activeCoverage == CoverageProfiles.COVER_ME && shadowOn && smartArmed

    // Protected ignores activeCoverage entirely, and Off needs all three inputs idle. For example,
    // shadowOn=false, smartArmed=false, activeCoverage="cover-me" falls through to Partial rather
    // than Off.
    val level = when {
        shadowOn && smartArmed -> ProtectionLevel.Protected
        !shadowOn && !smartArmed && activeCoverage.isEmpty() -> ProtectionLevel.Off
        else -> ProtectionLevel.Partial
    }

    // rememberSaveable keeps the open or closed glossary across configuration changes such as
    // rotation.
    var showGlossary by rememberSaveable { mutableStateOf(false) }

    // Destructures the Triple into title, color and detail so each level supplies all three
    // together.
    val (title, titleColor, statusDetail) = when (level) {
        ProtectionLevel.Protected -> Triple(
            "Full Armor of God : Activated",
            voidNeonGreen,
            if (coverArmed && activeCoverage != "custom") {
                "$activeLabel — decoy traffic running and " +
                    "${AppCopy.archangelsWatching(watchingCanaries)}."
            } else {
                "Decoy traffic running and " +
                    "${AppCopy.archangelsWatching(watchingCanaries)}."
            }
        )
        ProtectionLevel.Partial -> {
            // Order matters: a chosen profile wins over the single-flag cases. For example,
            // shadowOn=true, smartArmed=false, activeCoverage="" skips the first branch and shows
            // the background-noise message.
            val detail = when {
                activeCoverage.isNotEmpty() && (!shadowOn || !smartArmed) ->
                    "$activeLabel selected — tap again or pick Full Armor of God to finish arming."
                shadowOn && !smartArmed ->
                    "Background noise is on, but ArchAngels are off. Tap Full Armor of God."
                !shadowOn && smartArmed ->
                    "ArchAngels are on, but background noise is off. Tap Full Armor of God."
                else ->
                    "Tap Full Armor of God below to activate protection."
            }
            Triple("Full Armor of God : Incomplete", voidYellow, detail)
        }
        ProtectionLevel.Off -> Triple(
            "Full Armor of God : Off",
            voidDim,
            "Tap Full Armor of God — background decoy traffic plus live ArchAngels " +
                "that alert when the network looks wrong."
        )
    }

    // Partial gets a thicker, more opaque purple border than Off (1.35dp at 0.65 versus 1.15dp at
    // 0.45), so the three levels look visibly different.
    val borderModifier = when (level) {
        ProtectionLevel.Protected -> Modifier.voidArmedGlow(color = voidNeonGreen, cornerRadius = 14.dp)
        ProtectionLevel.Partial -> Modifier.voidGlowBorder(
            color = voidGlowPurple,
            alpha = 0.65f,
            cornerRadius = 14.dp,
            borderWidth = 1.35.dp
        )
        ProtectionLevel.Off -> Modifier.voidGlowBorder(
            color = voidGlowPurple,
            alpha = 0.45f,
            cornerRadius = 14.dp,
            borderWidth = 1.15.dp
        )
    }
    val surfaceTint = when (level) {
        ProtectionLevel.Protected -> voidDeepPurple.copy(alpha = 0.28f)
        ProtectionLevel.Partial -> voidDeepPurple.copy(alpha = 0.12f)
        ProtectionLevel.Off -> voidBlack
    }
    // Keyed on modeController so a new controller instance yields a new callback, and an unchanged
    // one keeps the same lambda across recompositions.
    val onCoverMe = remember(modeController) {
        {
            modeController.applyCoverageProfile(CoverageProfiles.COVER_ME)
            // An explicit Unit makes the lambda's type () -> Unit whatever applyCoverageProfile
            // returns, matching the chip's onClick parameter.
            Unit
        }
    }
    // The lambda writes through the saveable state holder, so the single remembered instance keeps
    // toggling the current value.
    val onToggleGlossary = remember { { showGlossary = !showGlossary } }

    // The level's border modifier is chained after fillMaxWidth so the glow follows the full card
    // width.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .then(borderModifier),
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = surfaceTint)
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            VoidTitle(
                text = title,
                color = titleColor,
                fontSize = 17.sp
            )

            VoidBody(statusDetail, fontSize = 11.sp)

            // With a persona, its home line is prefixed to the enabled-ArchAngel count with a
            // middle dot; without one, only the count is shown.
            VoidBody(
                text = if (activePersona != null) {
                    "${PersonaCopy.homeLine(activePersona)} · " +
                        AppCopy.archangelsEnabled(enabledCanaries)
                } else {
                    AppCopy.archangelsEnabled(enabledCanaries)
                },
                color = voidDim,
                fontSize = 10.sp
            )

            // The story line is shown only when a persona is active.
            if (activePersona != null) {
                VoidBody(
                    text = PersonaCopy.storyLine(activePersona),
                    color = voidDim,
                    fontSize = 10.sp
                )
            }

            // Coverage: the Full Armor of God chip applies the "cover-me" profile.
            CoverageProfileChip(
                profile = coverProfile,
                selected = activeCoverage == "cover-me",
                armed = coverArmed,
                onClick = onCoverMe,
                modifier = Modifier.fillMaxWidth()
            )
            VoidBody(
                text = "Full Armor of God arms decoy traffic and every ArchAngel. " +
                    "Trim individual ArchAngels in War Room if you want a lighter watch.",
                color = voidDim,
                fontSize = 10.sp
            )

            // Opens the War Room through the caller's callback; the card does no navigation
            // itself.
            TextButton(
                onClick = onNavigateToTripwires,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("War Room — dashboard, demon log, drill deck", color = voidGlowPurple, style = MaterialTheme.typography.bodyMedium)
            }

            TextButton(
                onClick = onToggleGlossary,
                modifier = Modifier.fillMaxWidth()
            ) {
                // The button label flips with the same flag that shows or hides the glossary below
                // it.
                Text(if (showGlossary) "Hide quick glossary" else "What do these terms mean?")
            }

            if (showGlossary) {
                QuickGlossary()
            }

        }
    }
}

/**
 * Lists fixed term definitions, each colored with its own accent, shown under the card when the
 * glossary is open.
 */
@Composable
private fun QuickGlossary() {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        GlossaryLine("Full Armor of God", "All ArchAngels + decoy traffic — the everyday default.", voidNeonGreen)
        GlossaryLine("Decoy ID", "The fake browsing identity decoys imitate — sites, timezone, browser, DNS.", VoidCategory.tabAccent("Decoy ID"))
        GlossaryLine("War Room", "ArchAngels on post, live scan, demon intrusion log, drill deck.", VoidCategory.tabAccent("War Room"))
        GlossaryLine("Intrusion log", "Forensic log of every probe — shareable for authorities.", voidGlowPurple)
        GlossaryLine("Stop Void Walker", "Emergency off — decoys and ArchAngels stop. Phone stays online.", voidRed)
        GlossaryLine("Cut connection", "Wi-Fi, data, or airplane — opens Android panels for you to confirm.", voidGlowPurple)
        GlossaryLine("Current Wi-Fi", "ArchAngel that shows the Wi-Fi you're connected to right now.", voidPurple)
        GlossaryLine("ArchAngels", "Watch points — each guards one risk (Wi-Fi, DNS, after-hours, churn).", voidNeonGreen)
        GlossaryLine("Trip alert", "ArchAngel tripped — choose decoys + cut entry, decoys only, or full panic.", voidRed)
        GlossaryLine("Not a VPN", "Adds noise and warnings — does not encrypt all your traffic.", voidDim)
    }
}

/**
 * Draws one "term — meaning" line, with the accent alpha lowered to 0.92.
 */
@Composable
private fun GlossaryLine(term: String, meaning: String, accent: Color) {
    VoidBody(
        text = "$term — $meaning",
        color = accent.copy(alpha = 0.92f),
        fontSize = 10.sp
    )
}

/**
 * Coverage chip with distinct states.
 *
 * - **unselected**: muted border, tagline sub-line.
 * - **selected**: glowing purple border, label says tapping turns it off.
 * - **armed**: green glow, sub-line confirms decoys and ArchAngels are live.
 */
@Composable
fun CoverageProfileChip(
    profile: CoverageProfile,
    selected: Boolean,
    armed: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val shape = RoundedCornerShape(10.dp)
    // Armed is checked before selected, so an armed chip is green whether or not it is selected.
    val accent = when {
        armed -> voidNeonGreen
        selected -> voidGlowPurple
        else -> voidGlowPurple
    }
    // The unselected case uses a plain 1dp border with the shared shape, while the other two
    // states use the glow modifiers with the same 10dp radius.
    val border = when {
        armed -> Modifier.voidArmedGlow(color = voidNeonGreen, cornerRadius = 10.dp)
        selected -> Modifier.voidGlowBorder(
            color = voidGlowPurple,
            alpha = 0.75f,
            cornerRadius = 10.dp,
            borderWidth = 1.5.dp
        )
        else -> Modifier.border(1.dp, voidGlowPurple.copy(alpha = 0.55f), shape)
    }
    val fill = when {
        armed -> voidNeonGreen.copy(alpha = 0.18f)
        selected -> voidGlowPurple.copy(alpha = 0.14f)
        else -> voidBlack
    }
    // The border comes before clip, so whatever it draws is not cut off by the clip; clickable
    // comes before padding, so the whole padded area, clipped to the rounded shape, takes the tap.
    Column(
        modifier = modifier
            .then(border)
            .clip(shape)
            .background(fill, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        // For example, an armed chip for a profile labelled X reads "X · on · tap off", a selected
        // one reads "X · tap off", and otherwise the title is just X.
        val title = when {
            armed -> "${profile.label} · on · tap off"
            selected -> "${profile.label} · tap off"
            else -> profile.label
        }
        VoidSubtitle(text = title, color = accent, fontSize = 12.sp)
        // This branch tests selected first: an armed but unselected chip still shows the tagline,
        // and a selected chip that is not armed shows no sub-line.
        if (!selected) {
            // Tagline only while the chip is not selected.
            VoidBody(text = profile.tagline, fontSize = 9.sp)
        } else if (armed) {
            // The lock confirmation appears only when the chip is both selected and armed.
            VoidBody(
                text = "Armor locked — decoys + ArchAngels live",
                color = voidNeonGreen.copy(alpha = 0.85f),
                fontSize = 9.sp
            )
        }
    }
}
