/*
 * Shows a card with a snapshot of the phone's network link. The snapshot is read once when the
 * card first composes, and again on each refresh tap, by running readWireGauge off the main thread
 * and storing the WireGauge.Reading it returns. The main composable holds three remembered states.
 * loading gates the refresh chip, reading feeds the headline speed row, the plain-language summary
 * and the expandable details list, and detailsOpen switches that list. CompactRefreshChip and
 * GaugeLine hold no state and draw only from their parameters.
 */
package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.engine.netshield.WireGauge
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.voidDeepPurple
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidElectricBlue
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidYellow
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Used only for the tech-details toggle text; it matches the card's border accent, so changing it
 * here makes the two colours differ.
 */
private val VoidGlowAccent = voidElectricBlue

/**
 * Minimal signal/link panel: primary Mbps (phone ↔ router link), then plain-language
 * signal notes; full technical detail behind "Show tech details".
 */
@Composable
fun WireGaugePlaceholder(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // reading is replaced only when a read finishes, so during a later refresh the previous values
    // stay on screen.
    var reading by remember { mutableStateOf<WireGauge.Reading?>(null) }
    // Starts true so the first frame shows the "Checking" message rather than an empty card before
    // the launched read begins.
    var loading by remember { mutableStateOf(true) }
    var detailsOpen by remember { mutableStateOf(false) }

    // Launches in the composition-bound scope. If the card leaves composition, the coroutine is
    // cancelled and the assignments after withContext do not run.
    fun refresh() {
        scope.launch {
            loading = true
            // The read runs on Dispatchers.Default. The result is assigned back in the launching
            // coroutine once withContext returns, and loading is cleared after that.
            reading = withContext(Dispatchers.Default) { readWireGauge(context) }
            loading = false
        }
    }

    // The Unit key runs this once per entry into composition, not on recomposition. refresh starts
    // its own coroutine in scope, so this block returns at once.
    LaunchedEffect(Unit) {
        refresh()
    }

    // Local copy so the null checks below can smart-cast; Kotlin cannot smart-cast the delegated
    // reading property.
    val r = reading

    Card(
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(
                accentColor = voidElectricBlue,
                alphaLow = 0.50f,
                cornerRadius = 12.dp,
            ),
        shape = RoundedCornerShape(12.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = voidDeepPurple.copy(alpha = 0.14f),
            ),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "Wire Gauge".uppercase(Locale.ROOT),
                    color = voidNeonGreen,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.weight(1f),
                )
                // A tap is ignored while loading, both by this guard and by the chip's enabled
                // flag.
                CompactRefreshChip(loading = loading, onClick = { if (!loading) refresh() })
            }

            Text(
                text =
                    "How strong your Wi‑Fi is right now, and how fast this phone is linked to the router.",
                color = voidDim,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 14.sp,
            )

            // Three cases. Loading with no reading yet shows the checking message. Any non-null
            // reading shows its data, even while a refresh is running. Not loading with a null
            // reading shows nothing below the description.
            if (loading && r == null) {
                Text(
                    text = "Checking your connection…",
                    color = voidYellow,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            } else if (r != null) {
                Text(
                    text = "Link speed (phone ↔ router)",
                    color = voidDim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Bottom,
                ) {
                    Text(
                        text = r.linkSpeedMbps?.toString() ?: "—",
                        color = voidElectricBlue,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        text = "Mbps",
                        color = voidElectricBlue.copy(alpha = 0.85f),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(bottom = 4.dp),
                    )
                    Text(
                        text = "· ${r.transport}",
                        color = voidDim,
                        fontSize = 12.sp,
                        fontFamily = FontFamily.Monospace,
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }

                // Example: ssid "Home", rssiDbm -62, internetValidated true, vpnActive false gives
                // "Network: Home  ·  Signal: ok (-62 dBm)  ·  Online".
                val plain =
                    buildString {
                        // A null ssid, a blank ssid and the literal "—" are all shown as hidden.
                        append(
                            if (r.ssid.isNullOrBlank() || r.ssid == "—") {
                                "Network name hidden"
                            } else {
                                "Network: ${r.ssid}"
                            },
                        )
                        // When rssiDbm is null, the whole signal part is left out, separator
                        // included.
                        r.rssiDbm?.let { dbm ->
                            append("  ·  Signal: ")
                            append(
                                when {
                                    // Checked top-down: -55 and above is strong, -56 to -70 is ok,
                                    // and below -70 is weak. For example, -70 gives ok and -71
                                    // gives weak.
                                    dbm >= -55 -> "strong"
                                    dbm >= -70 -> "ok"
                                    else -> "weak"
                                },
                            )
                            append(" ($dbm dBm)")
                        }
                        // A null internetValidated adds nothing, so the summary omits the online
                        // state instead of guessing.
                        if (r.internetValidated == true) append("  ·  Online")
                        else if (r.internetValidated == false) append("  ·  Limited")
                        if (r.vpnActive) append("  ·  VPN on")
                    }
                Text(
                    text = plain,
                    color = voidNeonGreen.copy(alpha = 0.9f),
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 14.sp,
                )

                Text(
                    text = "This is the phone’s radio link — not a full internet speed test.",
                    color = voidDim,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    lineHeight = 13.sp,
                )

                // detailsOpen uses remember, not rememberSaveable, so the expanded state resets
                // when the composable is recreated, for example on a configuration change.
                Text(
                    text = if (detailsOpen) "▾ Hide tech details" else "▸ Show tech details",
                    color = VoidGlowAccent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.clickable { detailsOpen = !detailsOpen }.padding(vertical = 2.dp),
                )

                if (detailsOpen) {
                    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        GaugeLine("Path", r.networkLabel)
                        // Unlike the summary, this row shows the raw ssid, including a blank one.
                        // Only null becomes an em dash.
                        GaugeLine("SSID", r.ssid ?: "—")
                        GaugeLine("Signal", r.rssiDbm?.let { "$it dBm" } ?: "—")
                        GaugeLine("Band", r.frequencyMhz?.let { "$it MHz" } ?: "—")
                        GaugeLine("Private IP", r.privateIp ?: "—")
                        GaugeLine("Gateway", r.gateway ?: "—")
                        // The DNS text is cut to its first 64 characters so one row cannot grow
                        // without bound.
                        GaugeLine("DNS", r.dns?.take(64) ?: "—")
                        GaugeLine("VPN", if (r.vpnActive) "active" else "off")
                        GaugeLine(
                            "Internet",
                            when (r.internetValidated) {
                                true -> "validated"
                                false -> "not validated"
                                null -> "unknown"
                            },
                        )
                        GaugeLine(
                            "Metered",
                            when (r.metered) {
                                true -> "yes"
                                false -> "no"
                                null -> "unknown"
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A pill-shaped button that dims, shows an ellipsis and stops taking taps while loading is true.
 */
@Composable
private fun CompactRefreshChip(
    loading: Boolean,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier =
            Modifier
                .clip(shape)
                .background(
                    color =
                        (if (loading) voidDim else voidNeonGreen).copy(alpha = if (loading) 0.3f else 0.88f),
                    shape = shape,
                )
                .clickable(enabled = !loading, onClick = onClick)
                .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = if (loading) "…" else "REFRESH",
            color = if (loading) voidDim else Color.Black,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * One label and value row in the details list. The label keeps its natural width, and the value
 * takes the rest.
 */
@Composable
private fun GaugeLine(
    label: String,
    value: String,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            color = voidDim,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            modifier = Modifier.padding(end = 8.dp),
        )
        Text(
            text = value,
            color = voidNeonGreen.copy(alpha = 0.92f),
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}
