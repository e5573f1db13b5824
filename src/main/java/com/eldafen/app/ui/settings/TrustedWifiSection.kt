/*
 * Renders a settings card where the user keeps a list of trusted Wi‑Fi network names, adding one
 * by typing it or by reading the network the device is on, and removing saved ones. Every edit
 * builds a new list from the `trustedSsids` parameter and writes it to the app's config store;
 * nothing here changes the shown list locally, so the rows reflect only what the caller passes
 * back in. One `statusMessage` state holds feedback from all three actions. The "use current" path
 * first asks for fine location permission when it is missing, then shares `addCurrentNetwork` with
 * the permission callback.
 */
package com.eldafen.app.ui.settings

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.TrustedWifi
import com.eldafen.app.engine.TripwireMonitor
import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidYellow

/**
 * Manage trusted home Wi-Fi SSIDs — ArchAngel trusts these (no Current Wi-Fi alerts).
 */
@Composable
fun TrustedWifiSection(
    trustedSsids: List<String>,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Remembered so one monitor is reused across recompositions instead of being rebuilt on each
    // one.
    val wifiMonitor = remember { TripwireMonitor(context) }

    var draft by remember { mutableStateOf("") }
    var statusMessage by remember { mutableStateOf<String?>(null) }

    val accent = VoidCategory.settingsSection("trusted_wifi")

    // Runs only after the system permission dialog returns; a grant goes straight on to reading
    // and saving the current network, so the user need not press the button again.
    val fineLocationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            addCurrentNetwork(wifiMonitor, trustedSsids) { statusMessage = it }
        } else {
            statusMessage = "Location permission needed to read current Wi‑Fi name."
        }
    }

    CategorySectionCard(
        title = "Trusted home Wi‑Fi",
        accent = accent,
        modifier = modifier,
        subtitle = "Networks you trust — the Current Wi‑Fi ArchAngel will not alert on these SSIDs.",
    ) {
        if (trustedSsids.isEmpty()) {
            VoidBody("No trusted networks saved yet.", color = VoidDim, fontSize = 10.sp)
        } else {
            VoidSubtitle(
                "Saved (${trustedSsids.size})",
                color = VoidGlowPurple,
                fontSize = 11.sp,
            )
            trustedSsids.forEach { ssid ->
                TrustedSsidRow(
                    ssid = ssid,
                    onRemove = {
                        persistTrusted(TrustedWifi.remove(trustedSsids, ssid))
                        statusMessage = "Removed $ssid"
                    },
                )
            }
        }

        OutlinedTextField(
            value = draft,
            onValueChange = { draft = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Network name (SSID)") },
            placeholder = { Text("e.g. HomeNet") },
            singleLine = true,
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    val updated = TrustedWifi.add(trustedSsids, draft)
                    if (updated == trustedSsids) {
                        statusMessage = if (draft.isBlank()) {
                            "Enter a network name first."
                        } else {
                            "\"${TrustedWifi.normalize(draft)}\" is already saved."
                        }
                    } else {
                        persistTrusted(updated)
                        // The draft is cleared only after a successful save, so rejected input
                        // stays in the field for editing.
                        draft = ""
                        // Names the last entry of the returned list as the one just saved.
                        statusMessage = "Saved ${updated.last()}"
                    }
                },
                colors = ButtonDefaults.buttonColors(
                    containerColor = VoidNeonGreen.copy(alpha = 0.18f),
                    contentColor = VoidNeonGreen,
                ),
                modifier = Modifier.weight(1f),
            ) {
                Text("ADD NETWORK", fontSize = 11.sp)
            }
            OutlinedButton(
                onClick = {
                    if (!wifiMonitor.hasLocationPermission()) {
                        fineLocationLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    } else {
                        addCurrentNetwork(wifiMonitor, trustedSsids) { statusMessage = it }
                    }
                },
                modifier = Modifier.weight(1f),
            ) {
                Text("USE CURRENT", fontSize = 11.sp)
            }
        }

        statusMessage?.let { msg ->
            VoidBody(
                msg,
                color = if (msg.startsWith("Removed") || msg.startsWith("Saved") || msg.startsWith("Added")) {
                    VoidNeonGreen
                } else {
                    VoidYellow
                },
                fontSize = 10.sp,
            )
        }
    }
}

@Composable
private fun TrustedSsidRow(
    ssid: String,
    onRemove: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        VoidBody(ssid, color = VoidNeonGreen, fontSize = 11.sp)
        TextButton(onClick = onRemove) {
            Text("Remove", color = VoidYellow, fontSize = 11.sp)
        }
    }
}

private fun persistTrusted(list: List<String>) {
    // Replaces the whole `trusted_wifi_ssids` field in a copy of the current config, so the list
    // passed in must already hold every name to keep.
    EldaFenApp.instance.configStore.update { it.copy(trusted_wifi_ssids = list) }
}

private fun addCurrentNetwork(
    wifiMonitor: TripwireMonitor,
    current: List<String>,
    onStatus: (String) -> Unit,
) {
    val ssid = wifiMonitor.currentWifiSsid()
    // Covers both a null and an empty name; nothing is saved in either case.
    if (ssid.isNullOrBlank()) {
        onStatus("Not on Wi‑Fi or SSID unavailable — grant location if on Android 8+.")
        return
    }
    val updated = TrustedWifi.add(current, ssid)
    // Same unchanged-list test as the add button: equal to the input means it is already trusted.
    if (updated == current) {
        onStatus("\"$ssid\" is already in your trusted list.")
    } else {
        persistTrusted(updated)
        onStatus("Added current Wi‑Fi: $ssid")
    }
}
