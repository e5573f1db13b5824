/*
 * Shows a scrollable unlock screen where the user types a lifetime license key and activates it
 * through FamilyLifetimeClient.activate, then reports the outcome in a coloured status line. Four
 * remembered state values drive the whole screen: keyInput feeds the text field, busy disables
 * input and swaps the button label for a spinner, and status with statusOk pick the message and
 * its colour. A tap sets busy and a pending message, then launches a coroutine that maps each
 * ActivateResult to a message before clearing busy. A text button below opens a privacy page in an
 * external app.
 */
package com.eldafen.app.ui.license

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.EldaFenApp
import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.VoidBanner
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import kotlinx.coroutines.launch

@Composable
fun UnlockScreen() {
    // The same context is passed to the activation call and used to start the privacy-page
    // activity.
    val context = LocalContext.current
    // The scope belongs to this composition, so Compose cancels a running activation coroutine
    // when the screen leaves the composition.
    val scope = rememberCoroutineScope()
    val billing = EldaFenApp.instance.billingManager
    val formattedPrice = billing.formattedPrice()

    // Plain remember keeps these values across recompositions but not across a configuration
    // change, so a typed key or status message is lost on rotation.
    var keyInput by remember { mutableStateOf("") }
    var status by remember { mutableStateOf<String?>(null) }
    var statusOk by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        VoidBanner()

        VoidSubtitle("Family lifetime key required", VoidGlowPurple, fontSize = 14.sp)

        Text(
            text = "Family builds are tracked — each install needs a key we issued for you." +
                " Not for public download or hand-off.",
            color = VoidDim,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 15.sp,
        )

        // ── Lifetime key entry ─────────────────────────────
        CategorySectionCard(
            title = "Enter lifetime license",
            accent = VoidNeonGreen,
        ) {
            Text(
                text = "Format: VW-F-XXXX-XXXX-XXXXX (family) or VW-D-… (direct / Stripe). " +
                    "Needs internet once — seats are tracked so keys cannot be shared freely.",
                color = VoidDim,
                fontSize = 10.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.padding(bottom = 8.dp),
            )

            OutlinedTextField(
                value = keyInput,
                onValueChange = { keyInput = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                label = { Text("Lifetime key") },
                placeholder = { Text("VW-F-…") },
                singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = VoidNeonGreen,
                    unfocusedTextColor = VoidNeonGreen,
                    cursorColor = VoidNeonGreen,
                    focusedBorderColor = VoidNeonGreen,
                    unfocusedBorderColor = VoidDim,
                    focusedLabelColor = VoidGlowPurple,
                ),
            )

            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true
                    status = "Contacting activation server…"
                    statusOk = false
                    scope.launch {
                        // The result is matched by type, and each branch sets statusOk together
                        // with status so colour and text always agree.
                        when (val result = FamilyLifetimeClient.activate(context, keyInput)) {
                            is ActivateResult.Ok -> {
                                statusOk = true
                                // An Ok result carries alreadyActive, which only changes the
                                // wording. Both cases show the message in green.
                                status = if (result.alreadyActive) {
                                    "License already active on this device."
                                } else {
                                    "Full access unlocked — thank you."
                                }
                            }
                            is ActivateResult.DeviceLimitReached -> {
                                // The three failure branches all show the result's own message
                                // text in purple. The screen adds no wording of its own for them.
                                statusOk = false
                                status = result.message
                            }
                            is ActivateResult.Invalid -> {
                                statusOk = false
                                status = result.message
                            }
                            is ActivateResult.NetworkError -> {
                                statusOk = false
                                status = result.message
                            }
                        }
                        // This runs after whichever branch matched, re-enabling the field and
                        // button and restoring the label. It is skipped only if the coroutine is
                        // cancelled first.
                        busy = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 10.dp),
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(
                    containerColor = VoidNeonGreen.copy(alpha = 0.18f),
                    contentColor = VoidNeonGreen,
                ),
            ) {
                // While busy, an 18 dp spinner replaces the label, so the button keeps its place
                // in the layout.
                if (busy) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(18.dp),
                        strokeWidth = 2.dp,
                        color = VoidNeonGreen,
                    )
                } else {
                    Text("ACTIVATE LICENSE", fontFamily = FontFamily.Monospace, fontSize = 11.sp)
                }
            }

            // Status starts as null, so no message line exists until the first tap. After that,
            // the message stays on screen until the next activation replaces it.
            status?.let { msg ->
                Text(
                    text = msg,
                    color = if (statusOk) VoidNeonGreen else VoidGlowPurple,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp),
                )
            }
        }

        Text(
            text = "Need a key? Ask Morgan — family keys are issued one-per-person and tracked.",
            color = VoidDim,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
        )

        TextButton(
            onClick = {
                val url = "https://vendor.example/privacy.html"
                if (url.isNotBlank()) {
                    // ACTION_VIEW hands the address to whichever installed app handles web links,
                    // outside this app.
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text(
                "Privacy policy ⧉",
                color = VoidGlowPurple,
                fontFamily = FontFamily.Monospace,
                fontSize = 11.sp,
            )
        }

        Text(
            text = "leave no path. only noise.",
            color = VoidDim,
            fontSize = 10.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(top = 4.dp),
        )
    }
}

/**
 * Renders one line of text prefixed with a diamond glyph in green 11 sp monospace, so an input of
 * "Lifetime" shows as "◈ Lifetime".
 */
@Composable
private fun PackageLine(text: String) {
    Text(
        text = "◈ $text",
        color = VoidNeonGreen,
        fontSize = 11.sp,
        fontFamily = FontFamily.Monospace,
    )
}
