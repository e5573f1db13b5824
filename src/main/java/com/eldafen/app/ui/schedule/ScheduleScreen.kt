/*
 * Renders a Compose screen that lists the time-of-day patrol windows held in the app's shared
 * config and lets the user append a window or clear them all. The config is collected as state, so
 * every change made through the config store recomposes the list. The five form fields hold local
 * text that reaches the config only when the add button copies them into a new ScheduleWindow.
 * Both buttons write through configStore.update with a copied config, so only the schedule field
 * changes.
 */
package com.eldafen.app.ui.schedule

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.ScheduleWindow
import com.eldafen.app.ui.components.TabIntro
import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow

@Composable
fun ScheduleScreen() {
    // Collected as state on each emission, so this screen keeps no copy of the schedule and shows
    // whatever the store last emitted.
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    // Each field starts prefilled and keeps edits across recompositions through remember, but the
    // edits are lost once the screen leaves composition.
    var day by remember { mutableStateOf("mon") }
    var start by remember { mutableStateOf("09:00") }
    var end by remember { mutableStateOf("17:00") }
    var persona by remember { mutableStateOf("ghost-us") }
    var mode by remember { mutableStateOf("shadow") }
    val patrolAccent = VoidCategory.tabAccent("Patrol")

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        VoidBanner(tracking = true)
        TabIntro(
            title = "Patrol",
            subtitle = "Auto-switch decoy ID and protection by time of day. Checks every 15 minutes.",
            accent = patrolAccent,
        )

        CategorySectionCard(
            title = "Active patrol windows",
            accent = patrolAccent,
            subtitle = if (config.schedule.isEmpty()) "No windows yet — add one below." else "${config.schedule.size} scheduled",
        ) {
            if (config.schedule.isEmpty()) {
                Text(
                    text = "Patrol idle",
                    color = VoidDim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
            } else {
                // One line per window in list order, which is insertion order because the add
                // button appends to the end.
                config.schedule.forEach { w ->
                    Text(
                        text = "${w.day} ${w.start}–${w.end} · ${w.persona} (${w.mode})",
                        color = VoidYellow.copy(alpha = .9f),
                        fontSize = 10.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
            }
            // This text is fixed and shown in both branches; it reads no state.
            Text(
                text = "Auto-runner: active (15 min poll)",
                color = VoidNeonGreen.copy(alpha = .8f),
                fontSize = 9.sp,
                fontFamily = FontFamily.Monospace,
            )
        }

        // The accent is recomputed from the Decoy ID field on every keystroke, so the card colour
        // follows the text as typed.
        CategorySectionCard(
            title = "Add patrol window",
            accent = VoidCategory.personaAccent(persona),
            subtitle = "Day, time range, decoy ID, and protection mode",
        ) {
            // None of these fields validates its input, so text that is not in HH:mm form is
            // stored unchanged.
            OutlinedTextField(
                value = day,
                onValueChange = { day = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Day") },
            )
            OutlinedTextField(
                value = start,
                onValueChange = { start = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Start (HH:mm)") },
            )
            OutlinedTextField(
                value = end,
                onValueChange = { end = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("End (HH:mm)") },
            )
            OutlinedTextField(
                value = persona,
                onValueChange = { persona = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Decoy ID") },
            )
            OutlinedTextField(
                value = mode,
                onValueChange = { mode = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Mode") },
            )
            Button(
                onClick = {
                    EldaFenApp.instance.configStore.update {
                        // Only the day is lowercased: "Mon" is stored as "mon", and the other
                        // fields are kept as typed. Nothing checks for duplicates, so two presses
                        // add two identical windows. The form is not reset afterwards.
                        it.copy(schedule = it.schedule + ScheduleWindow(day.lowercase(), start, end, persona, mode))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(
                    containerColor = VoidNeonGreen.copy(alpha = .18f),
                    contentColor = VoidNeonGreen,
                ),
            ) { Text("ADD WINDOW") }
        }

        // Replaces the whole schedule with an empty list in one update and asks for no
        // confirmation. The form fields keep their values.
        Button(
            onClick = { EldaFenApp.instance.configStore.update { it.copy(schedule = emptyList()) } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(
                containerColor = VoidRed.copy(alpha = .2f),
                contentColor = VoidRed,
            ),
        ) { Text("CLEAR ALL WINDOWS") }
    }
}
