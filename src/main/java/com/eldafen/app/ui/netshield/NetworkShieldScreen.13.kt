package com.eldafen.app.ui.netshield

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.data.FirewallAccessEvent
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen

// Access log panel: a header row with the event count and actions, the list of events,
// and the clear-all confirmation dialog.
@Composable
private fun AccessLogPanel(
    accent: Color,
    events: List<FirewallAccessEvent>,
    onClose: () -> Unit,
    onClearAll: () -> Unit,
    onShare: () -> Unit,
) {
    // Lives only while this panel is composed, so leaving and reopening the panel starts with the
    // dialog closed.
    val confirmClear = remember { mutableStateOf(false) }
    Column(
        Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .padding(12.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Only the count comes from events; the 50 is fixed text.
            Text(
                "Access log (${events.size} / 50)",
                color = accent,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "Back",
                color = VoidNeonGreen,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.clickable { onClose() },
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = onShare,
                modifier = Modifier.weight(1f),
                enabled = events.isNotEmpty(),
            ) { Text("Share", fontFamily = FontFamily.Monospace) }
            // Disabled on an empty list, so the dialog can only open with at least one event to
            // remove.
            OutlinedButton(
                onClick = { confirmClear.value = true },
                modifier = Modifier.weight(1f),
                enabled = events.isNotEmpty(),
            ) { Text("Clear all", fontFamily = FontFamily.Monospace) }
        }
        Spacer(Modifier.height(8.dp))
        // With no events, a placeholder line takes the list's place.
        if (events.isEmpty()) {
            Text("No access events yet.", color = VoidDim, fontFamily = FontFamily.Monospace)
        } else {
            // weight(1f) gives the list only the height left under the header and buttons, so it
            // scrolls inside that space while the actions stay visible.
            LazyColumn(Modifier.weight(1f)) {
                // Keys must be unique within the list; this relies on no two events sharing the
                // same time, package and allowed flag.
                items(events, key = { "${it.at}-${it.package_name}-${it.allowed}" }) { ev ->
                    AccessLogItem(ev)
                }
            }
        }
    }
    if (confirmClear.value) {
        // Confirming calls onClearAll and then closes; Cancel or an outside tap only closes,
        // leaving the events as they are.
        AlertDialog(
            onDismissRequest = { confirmClear.value = false },
            title = { Text("Clear access log") },
            text = {
                Text(
                    "Remove all ${events.size} Void Shield access events? This cannot be undone.",
                    color = VoidDim,
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace,
                )
            },
            containerColor = VoidDeepPurple.copy(alpha = 0.95f),
            confirmButton = {
                TextButton(onClick = {
                    onClearAll()
                    confirmClear.value = false
                }) {
                    Text("Clear all", fontFamily = FontFamily.Monospace)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmClear.value = false }) {
                    Text("Cancel", color = VoidNeonGreen, fontFamily = FontFamily.Monospace)
                }
            },
        )
    }
}
