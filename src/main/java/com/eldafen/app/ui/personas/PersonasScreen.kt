/*
 * Shows a scrolling screen that explains decoy profiles and lists every persona from the
 * repository as a tappable card. The active persona comes from the shared config store's state.
 * Tapping a card writes that persona's id back through `update`. The collected state then
 * recomposes the screen, so the check mark and highlight move to the new card. The explainer
 * card's open flag is saved across recreation and starts expanded.
 */
package com.eldafen.app.ui.personas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.Persona
import com.eldafen.app.ui.components.CategorySectionHeader
import com.eldafen.app.ui.components.GlowingExpandableCard
import com.eldafen.app.ui.components.TabIntro
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidTitle
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

@Composable
fun PersonasScreen() {
    // `collectAsState` subscribes to the config, so any update to `active_persona`, from here or
    // elsewhere, recomposes this screen.
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    // The list is read directly on each composition rather than collected from a flow.
    val personas = EldaFenApp.instance.personaRepository.list()
    // `rememberSaveable` keeps the toggle across rotation and recreation; starting at true means a
    // first visit shows the explanation open.
    var explainOpen by rememberSaveable { mutableStateOf(true) }
    // The same "Decoy ID" key colours the explainer's decoy traffic line, so the tab intro and
    // that line share one accent.
    val tabAccent = VoidCategory.tabAccent("Decoy ID")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        VoidBanner(active = true)
        TabIntro(
            title = PersonaCopy.tabTitle(),
            summary = PersonaCopy.tabIntro(),
            accent = tabAccent,
        )
        GlowingExpandableCard(
            title = if (explainOpen) "Hide: what is a decoy ID?" else "What is a decoy ID?",
            subtitle = "Cover story for trackers — not your real location",
            expanded = explainOpen,
            onToggle = { explainOpen = !explainOpen },
            accent = tabAccent,
        ) {
            ProfileExplainerContent()
        }

        CategorySectionHeader(
            title = "Tap a decoy ID to activate",
            accent = VoidNeonGreen,
            hint = "Each profile has its own accent in the roster below.",
        )

        // A card is marked active only when its id equals the stored `active_persona`; if the
        // stored id matches no persona, no card is highlighted.
        personas.forEach { p ->
            PersonaCard(
                persona = p,
                active = p.id == config.active_persona,
                onSelect = {
                    EldaFenApp.instance.configStore.update { it.copy(active_persona = p.id) }
                },
            )
        }
    }
}

@Composable
private fun ProfileExplainerContent() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        VoidBody(
            "Not your real location — a cover story for trackers.",
            accent = VoidNeonGreen,
            size = 10.sp,
        )
        ExplainerLine(
            "Decoy traffic",
            "Visits the profile's websites with a fake phone/browser fingerprint.",
            VoidCategory.tabAccent("Decoy ID"),
        )
        // The accent comes from the persona id "night-owl" through the same `personaAccent` call
        // that `PersonaCard` uses, so this line matches that persona's card colour.
        ExplainerLine(
            "After-hours ArchAngel",
            "Uses the profile's timezone to decide when \"you\" should be asleep.",
            VoidCategory.personaAccent("night-owl"),
        )
        // The colour is borrowed from the "ghost-eu" persona accent in the same way as the line
        // above.
        ExplainerLine(
            "DNS ArchAngel",
            "Checks if your DNS still matches what this profile would typically use.",
            VoidCategory.personaAccent("ghost-eu"),
        )
        VoidBody(
            "Switch profiles when you want decoys to mimic a different lifestyle or region.",
            size = 10.sp,
        )
    }
}

@Composable
private fun ExplainerLine(heading: String, detail: String, accent: Color) {
    // Heading and detail are joined into one text, and alpha 0.9 slightly softens the accent
    // compared with the full-strength card titles.
    VoidBody("$heading — $detail", accent = accent.copy(alpha = 0.9f), size = 10.sp)
}

@Composable
private fun PersonaCard(
    persona: Persona,
    active: Boolean,
    onSelect: () -> Unit,
) {
    // The accent is keyed by id, not list position, so a persona keeps its colour if the roster
    // order changes.
    val accent = VoidCategory.personaAccent(persona.id)
    Card(
        onClick = onSelect,
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(
                accent = accent,
                alpha = if (active) 0.7f else 0.35f,
            ),
        colors = CardDefaults.cardColors(
            containerColor = if (active) VoidDeepPurple.copy(alpha = 0.16f) else VoidBlack,
        ),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            VoidTitle(
                text = if (active) "✓ ${persona.label}" else persona.label,
                color = accent,
                fontSize = 13.sp,
            )
            // Story, sample sites and affected features are all built by `PersonaCopy`; only the
            // first uses the default accent, and the other two are dimmed.
            VoidBody(PersonaCopy.storyLine(persona), size = 11.sp)
            VoidBody(PersonaCopy.sampleSitesLine(persona), accent = VoidDim, size = 10.sp)
            VoidBody(PersonaCopy.affectsLine(persona), accent = VoidDim, size = 10.sp)
        }
    }
}
