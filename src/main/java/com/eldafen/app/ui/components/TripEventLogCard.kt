package com.eldafen.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.data.TripEvent
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.ui.AppCopy
import com.eldafen.app.ui.theme.voidCyan
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidRed
import com.eldafen.app.ui.trip.TripResponseActivity
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Card-level accent shared by the outer border, the surface brush, the count label and rows that
 * fall through to the default accent.
 */
private val LogAccent = voidCyan

/**
 * Lays out the header, the description and up to 15 tappable rows for the given events. The card
 * keeps no state of its own, so after the clear button runs the rows change only when the caller
 * passes a new events list.
 */
@Composable
fun TripEventLogCard(events: List<TripEvent>, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .voidGlowBorder(LogAccent, 0.5f, 12.dp, 1.15.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(LogAccent), shape),
    ) {
        Column(modifier = Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                VoidTitle("Intrusion log", voidNeonGreen, fontSize = 13.sp)
                Text(
                    text = AppCopy.demonLogCount(TripEventLogger.forDisplay(events).size).uppercase(),
                    color = if (events.isEmpty()) voidDim else LogAccent.copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                )
            }
            VoidBody("One report per probe — same detail as the live alert. Tap any row to open the full report.", fontSize = 10.sp)

            // When the raw list is empty, only the placeholder is shown: no rows, no overflow note
            // and no clear button.
            if (events.isEmpty()) {
                VoidBody("Nothing logged yet. Live hits and practice drills appear here with full detail when they do.", fontSize = 10.sp)
            } else {
                val displayEvents = TripEventLogger.forDisplay(events)
                // Caps the list at 15 rows. For example, 22 display events give 15 rows plus the
                // note "+ 7 older entries".
                displayEvents.take(15).forEach { event ->
                    DemonLogEntry(event)
                }
                if (displayEvents.size > 15) {
                    VoidBody("+ ${displayEvents.size - 15} older entries (clear log to refresh view)", fontSize = 9.sp)
                }
                // Clearing goes straight to the logger and asks for no confirmation.
                OutlinedButton(
                    onClick = { TripEventLogger.clear() },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = voidRed),
                    border = BorderStroke(1.dp, voidRed.copy(alpha = 0.45f)),
                ) {
                    VoidTitle(AppCopy.clearLog, voidRed)
                }
            }
        }
    }
}

/**
 * One log row. The whole row opens the review screen for this event by its id. Its accent, glow
 * and footer text depend on whether a snapshot exists and on the response.
 */
@Composable
private fun DemonLogEntry(event: TripEvent) {
    val context = LocalContext.current
    val time = formatEventTime(event.at)
    val sourceLabel = sourceBadge(event.source)
    val responseNote = event.response?.let { responseLabel(it) }
    val hasFullCapture = event.snapshot != null
    // Entries with a full capture stand out; live probes and drills/simulations get their own accent.
    val accent = when {
        // The snapshot check comes first, so a drill or simulated event that has a capture still
        // gets the green accent.
        hasFullCapture -> voidNeonGreen
        event.source != "simulated" && event.source != "test" -> voidCyan
        else -> LogAccent
    }
    val shape = RoundedCornerShape(10.dp)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .voidGlowBorder(accent, if (hasFullCapture) 0.55f else 0.35f, 10.dp, 1.1.dp)
            .clip(shape)
            .background(voidPremiumSurfaceBrush(accent), shape)
            .clickable { TripResponseActivity.launchReview(context, event.id) }
            .padding(10.dp),
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                // The weight lets the canary and time column take the remaining width, keeping the
                // chevron pinned at the right edge.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = event.canary,
                        color = accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                    )
                    Text(
                        text = "$time · $sourceLabel",
                        color = voidDim,
                        fontSize = 9.sp,
                        fontFamily = FontFamily.Monospace,
                    )
                }
                Text(
                    text = "›",
                    color = if (hasFullCapture) voidNeonGreen else voidDim,
                    fontSize = 16.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            if (hasFullCapture) {
                Text(
                    text = "Full report — tap to open →",
                    color = voidNeonGreen.copy(alpha = 0.9f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // A response note takes precedence over the "summary only" hint. That hint appears
            // only when there is neither a response nor a capture. A captured event with no
            // response shows just the full-report line.
            if (responseNote != null) {
                Text(text = responseNote, color = voidDim, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
            } else if (!hasFullCapture) {
                Text(
                    text = "Summary only — no full report yet",
                    color = voidDim.copy(alpha = 0.75f),
                    fontSize = 9.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
        }
    }
}

/**
 * Any source other than the two known codes, including unexpected values, is labelled as a live
 * probe.
 */
private fun sourceBadge(source: String): String = when (source) {
    "test" -> "DRILL"
    "simulated" -> "SIMULATED PROBE"
    else -> "LIVE PROBE"
}

/**
 * Unknown response codes are shown unchanged rather than hidden.
 */
private fun responseLabel(response: String): String = when (response) {
    "full_panic" -> "full panic"
    "deploy_and_cut" -> "decoys + cut"
    "false_alarm" -> "false alarm"
    "deploy_decoys" -> "deploy decoys"
    "ask" -> "waiting for your choice"
    else -> response
}

/**
 * Instant.parse accepts only an ISO-8601 instant with a zone designator. The time is shown in the
 * device zone with the default locale's month name.
 */
private fun formatEventTime(at: String): String = try {
    Instant.parse(at).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("MMM d HH:mm:ss"))
} catch (_: Exception) {
    // On any parse failure the raw string is cut to its first 19 characters, which is the length
    // of a seconds-precision ISO date-time. A timestamp without an offset therefore shows as-is,
    // minus any fraction or zone.
    at.take(19)
}
