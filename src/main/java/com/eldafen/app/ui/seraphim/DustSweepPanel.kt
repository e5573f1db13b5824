/*
 * Shows a Compose panel that scans storage for removable dust through DustSweep, lists the
 * findings with checkboxes, and deletes the chosen entries. Scans and sweeps run DustSweep on the
 * IO dispatcher inside the panel's coroutine scope. Their results go into remembered state, which
 * drives the status line, the three buttons and the list. One selection map is shared three ways:
 * the scan resets it and pre-checks cache entries, the rows toggle it, and the sweep reads it.
 * Every sweep ends by starting a fresh scan, so the list shows what is left on disk.
 */
package com.eldafen.app.ui.seraphim

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.engine.seraphim.DustSweep
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.components.voidPremiumSurfaceBrush
import com.eldafen.app.ui.theme.voidCyan
import com.eldafen.app.ui.theme.voidDim
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidYellow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val DustSurface = Color(0xFF141414)
/**
 * The accent colors the glow borders, the header bar, the row outlines and the scan button.
 */
private val DustAccent = voidCyan

/**
 * The caller supplies the button renderer, which receives text, enabled flag, color, outline flag
 * and click action in that order; this panel always passes false for outline.
 */
@Composable
fun DustSweepPanel(
    modifier: Modifier = Modifier,
    avgPrimaryButton: @Composable (
        text: String,
        enabled: Boolean,
        color: Color,
        outline: Boolean,
        onClick: () -> Unit
    ) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
        // Scanning and sweeping are kept separate so each button can show its own progress label,
        // while their combination in busy disables all three buttons.
        var scanning by remember { mutableStateOf(false) }
        var sweeping by remember { mutableStateOf(false) }
        // Stays null until the first scan completes, so the list is empty and the cache-sweep
        // button is disabled until then.
        var report by remember { mutableStateOf<DustSweep.ScanReport?>(null) }
        var status by remember { mutableStateOf("Tap Scan dust — cache first; leftover install files only if you allow them.") }
        // Keyed by item id; a missing key counts as unchecked, and the map only holds choices for
        // the current report.
        val selected = remember { mutableStateMapOf<String, Boolean>() }

        fun runScan() {
            scope.launch {
                scanning = true
                status = "Scanning dust…"
                // The scan runs off the main thread; the state writes after it happen back in the
                // scope's context.
                val r = withContext(Dispatchers.IO) { DustSweep.scan(context) }
                report = r
                // Clearing drops checks left over from the previous report, so stale ids cannot
                // keep "Sweep selected" enabled.
                selected.clear()
                // Cache entries are pre-selected; leftover APKs need an explicit check.
                r.items.filter { it.kind == DustSweep.Kind.VW_CACHE }.forEach { selected[it.id] = true }
                scanning = false
                // For example, a report with 5 cache entries and 2 APKs ends with "· 5 cache · 2
                // leftover APKs".
                status = "Dust — ${DustSweep.formatBytes(r.totalBytes)} · ${r.vwCount} cache · ${r.apkCount} leftover APKs"
            }
        }

        // Cache-only mode ignores the checkboxes. Take 3 cache entries and 2 APKs, where one cache
        // entry is unchecked and one APK is checked: cache-only clears all 3 cache entries, while
        // selected mode clears 2 cache entries plus 1 APK.
        fun runSweep(cacheOnly: Boolean) {
            // The list to clear is fixed here, before launching, so checkbox changes made during
            // the sweep do not alter it.
            val toClear = (report?.items ?: emptyList()).filter { item ->
                if (cacheOnly) item.kind == DustSweep.Kind.VW_CACHE
                else selected[item.id] == true
            }
            // When nothing qualifies, only a toast appears, and neither the sweeping flag nor the
            // status changes.
            if (toClear.isEmpty()) {
                Toast.makeText(context, "Select dust to sweep first", Toast.LENGTH_SHORT).show()
                return
            }
            scope.launch {
                sweeping = true
                status = "Sweeping…"
                val result = withContext(Dispatchers.IO) { DustSweep.sweep(context, toClear) }
                sweeping = false
                status = result.message
                Toast.makeText(context, result.message, Toast.LENGTH_LONG).show()
                // runScan launches its own coroutine, and its "Scanning dust…" status soon
                // replaces the result message, which is why the message is also shown as a long
                // toast.
                runScan()
            }
        }

        // Keyed on Unit, so the scan runs once when the panel enters composition and again only if
        // the panel leaves and re-enters.
        LaunchedEffect(Unit) { runScan() }

        val items = report?.items ?: emptyList()
        // Either operation in progress blocks starting another one.
        val busy = scanning || sweeping

        Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .voidGlowBorder(DustAccent, 0.5f, 12.dp, 1.1f.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = voidPremiumSurfaceBrush(DustAccent),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Box(
                        Modifier
                            .fillMaxWidth(0.18f)
                            .height(2.dp)
                            .background(DustAccent, RoundedCornerShape(2.dp))
                    )
                    Text(
                        "Dust Sweep".uppercase(),
                        color = voidNeonGreen,
                        fontSize = 14.sp,
                        fontFamily = FontFamily.Monospace,
                        fontWeight = FontWeight.Bold
                    )
                    VoidBody(
                        "Clear Void Walker cache and leftover install files in Downloads. Never touches system files or other apps’ private data. You confirm each delete.",
                        fontSize = 11.sp
                    )
                    VoidSubtitle(status, color = voidDim, fontSize = 11.sp)
                }
            }

                // Each click handler checks busy itself, so it does not depend on the supplied
                // button honoring the enabled flag.
                avgPrimaryButton(
                    if (scanning) "Scanning dust…" else "Scan dust",
                    !busy,
                    DustAccent,
                    false
                ) { if (!busy) runScan() }
                // Enabled only when the last report counts at least one cache entry; a null report
                // counts as zero.
                avgPrimaryButton(
                    if (sweeping) "Sweeping…" else "Sweep Void cache (safe)",
                    !busy && (report?.vwCount ?: 0) > 0,
                    voidNeonGreen,
                    false
                ) { if (!busy) runSweep(cacheOnly = true) }
                // Enabled while any entry is checked, including entries past the rendered limit.
                avgPrimaryButton(
                    if (sweeping) "Sweeping…" else "Sweep selected",
                    !busy && selected.any { it.value },
                    voidYellow,
                    false
                ) { if (!busy) runSweep(cacheOnly = false) }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .voidGlowBorder(DustAccent, 0.4f, 12.dp, 1.1f.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(
                        brush = voidPremiumSurfaceBrush(DustAccent),
                        shape = RoundedCornerShape(12.dp)
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp)
            ) {
                Column(
                    Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    VoidSubtitle("Findings".uppercase(), DustAccent, fontSize = 11.sp)
                    VoidBody(
                        "Cache is pre-checked. Leftover APKs need your checkmark — never silent.",
                        color = voidDim,
                        fontSize = 10.sp
                    )
                    // The empty message is withheld during a scan so it does not flash while
                    // results are pending.
                    if (items.isEmpty() && !scanning) {
                        VoidBody("No dust found — storage looks tidy.", fontSize = 11.sp)
                    }
                    // Only the first 40 items are drawn. Items past that limit keep the selection
                    // the scan gave them, so pre-checked cache entries there are still cleared by
                    // either sweep button.
                    items.take(40).forEach { item ->
                        val checked = selected[item.id] == true
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .border(1.dp, DustAccent.copy(alpha = 0.35f), RoundedCornerShape(10.dp))
                                .background(
                                    DustSurface,
                                    RoundedCornerShape(10.dp)
                                )
                                .clickable { selected[item.id] = !checked }
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                                Checkbox(
                                    checked = checked,
                                    onCheckedChange = { selected[item.id] = it },
                                    colors = CheckboxDefaults.colors(
                                        checkedColor = voidNeonGreen,
                                        uncheckedColor = voidDim
                                    )
                                )
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        text = item.label,
                                        color = voidNeonGreen,
                                        fontSize = 12.sp,
                                        fontFamily = FontFamily.Monospace,
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The second line pairs the formatted size with the item's
                                    // detail text.
                                    Text(
                                        text = "${DustSweep.formatBytes(item.sizeBytes)} · ${item.detail}",
                                        color = voidDim,
                                        fontSize = 10.sp,
                                        fontFamily = FontFamily.Monospace
                                    )
                                }
                        }
                    }
                }
            }
        }
}
