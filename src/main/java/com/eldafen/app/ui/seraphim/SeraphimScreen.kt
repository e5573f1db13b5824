/*
 * Draws the Seraphim screen as four hubs picked from a chip row: a dashboard, app risk lists, file
 * threats with Dust Sweep, and the Abyss of sealed entries. Scan results, the pending Michael's
 * sweep plan, the busy flag and the status line live in plain remembered state, so a recreated
 * screen starts empty; only the chosen hub and sub-panes are saveable. Every action goes through
 * work(), which runs one coroutine at a time, shows its label and then its result message in the
 * status line, and bumps vaultTick so the Abyss lists are read again. Licensed actions first pass
 * through gated(), which checks FeatureGate. Scans and vault calls are moved off the main thread
 * with withContext before their results are written back into state.
 */
package com.eldafen.app.ui.seraphim

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.billing.FeatureGate
import com.eldafen.app.data.AbyssEntry
import com.eldafen.app.data.SeraphimFileFinding
import com.eldafen.app.data.SeraphimFinding
import com.eldafen.app.data.SeraphimRisk
import com.eldafen.app.engine.netshield.NetShieldController
import com.eldafen.app.engine.seraphim.AbyssVault
import com.eldafen.app.engine.seraphim.LabelTiebreakComparator
import com.eldafen.app.engine.seraphim.LakeOfFire
import com.eldafen.app.engine.seraphim.MichaelsSweep
import com.eldafen.app.engine.seraphim.RiskScoreDescendingComparator
import com.eldafen.app.engine.seraphim.SeraphimFileScanner
import com.eldafen.app.engine.seraphim.SeraphimScanner
import com.eldafen.app.engine.seraphim.SeraphimStorageAccess
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.theme.VoidCyan
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidYellow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Fill shared by tiles, cards and unselected chips, so all Seraphim panels sit on the same dark
 * surface.
 */
private val SeraphimSurface = Color(0xFF141414)
private val SeraphimAccent = VoidCyan

/**
 * Labels are display text kept apart from the names, so renaming an entry leaves its label
 * unchanged.
 */
private enum class SeraphimHub(val label: String) {
    /**
     * Declaration order is the chip order: ChipRow gets hub.ordinal as the selected index and maps
     * a tapped index back through entries, so DASH is chip 0.
     */
    DASH("Home"),
    APPS("Apps"),
    FILES("Files"),
    ABYSS("Abyss"),
}

/**
 * Reordering these entries changes their ordinal values and their order in entries.
 */
private enum class RiskListPane(val label: String) {
    /**
     * ABYSS_READY lists every finding that is neither osWatchOnly nor isSelf; OS_WATCH lists only
     * the osWatchOnly ones.
     */
    ABYSS_READY("Can seal"),
    OS_WATCH("OS watch only"),
}

/**
 * File-private, so no other file can use it; declaration order fixes the ordinals.
 */
private enum class FilesSubPane(val label: String) {
    /**
     * THREATS shows the file scan and its report; DUST hands the pane to DustSweepPanel.
     */
    THREATS("Threats"),
    DUST("Dust Sweep"),
}

/**
 * Takes the MutableState itself rather than a value, so appsScan and the confirm step of Michael's
 * sweep refresh the same list. A scanner exception is not caught here; it propagates to the
 * runCatching in work().
 */
private suspend fun runSeraphimScan(
    scanner: SeraphimScanner,
    findings: MutableState<List<SeraphimFinding>>,
) {
    // The scan runs on the Default pool; findings is assigned only once the whole list is
    // returned.
    findings.value = withContext(Dispatchers.Default) { scanner.scanInBackground() }
}

/** War Room · Seraphim: dashboard, app risk lists, file threats with Dust Sweep, and the Abyss. */
@Composable
fun SeraphimScreen() {
    val context = LocalContext.current
    // Walks ContextWrapper layers down to an Activity, or gives null. The result goes to
    // AbyssVault.seal and MichaelsSweep.execute.
    val activity = remember(context) { context.findActivity() }
    val scope = rememberCoroutineScope()
    val scanner = remember(context) { SeraphimScanner(context) }
    // Enum values can be saved, so the chosen hub and panes survive recreation, while the scan
    // results below, held only in remember, start empty again.
    var hub by rememberSaveable { mutableStateOf(SeraphimHub.DASH) }
    var listPane by rememberSaveable { mutableStateOf(RiskListPane.ABYSS_READY) }
    var filesPane by rememberSaveable { mutableStateOf(FilesSubPane.THREATS) }
    val findings = remember { mutableStateOf<List<SeraphimFinding>>(emptyList()) }
    var fileReport by remember { mutableStateOf<SeraphimFileScanner.ScanReport?>(null) }
    var michaelPlan by remember { mutableStateOf<MichaelsSweep.Plan?>(null) }
    var busy by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf("Tap SCAN NOW — installed apps and public files, heuristics only.") }
    // Bumped after every action so the Abyss lists are read again from config.
    var vaultTick by remember { mutableIntStateOf(0) }
    // Keying on vaultTick reruns both reads during composition each time a job finishes, including
    // failed jobs.
    val sealed = remember(vaultTick) { AbyssVault.sealedEntries() }
    val restorable = remember(vaultTick) { AbyssVault.restorableFileEntries(context) }
    // When the user accepts the system prompt from a prepareIntent, NetShield is enabled. A cancel
    // leaves it off.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) NetShieldController.enable(context)
    }
    // The permission result is ignored, so after granting, the user has to tap Scan files again to
    // see the new access state.
    val storageLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { }

    // One job at a time; its message becomes the status line.
    fun work(label: String, block: suspend () -> String) {
        // A tap while a job is running is dropped without changing the status line.
        if (busy) return
        scope.launch {
            busy = true
            status = label
            // The label stays visible while the block runs and is then replaced by its message, or
            // by "Failed — <message>" if the block throws. The job still ends normally after a
            // failure.
            status = runCatching { block() }.getOrElse { "Failed — ${it.message}" }
            busy = false
            // Runs after success and after failure alike, so the Abyss counts and lists always
            // reflect the vault after the last action.
            vaultTick++
        }
    }

    // Licensed actions stay refused without a full unlock.
    fun gated(allowed: Boolean, label: String, block: suspend () -> String) {
        // When the gate refuses, only the status line changes and no coroutine starts. The busy
        // check is left to work().
        if (!allowed) status = "Locked — ${FeatureGate.fullUnlockPitch()}" else work(label, block)
    }

    suspend fun appsScan(): String {
        runSeraphimScan(scanner, findings)
        // Example: 12 findings of which 3 are sealable gives "Apps — 12 listed · 3 can seal".
        return "Apps — ${findings.value.size} listed · ${findings.value.count { it.sealable }} can seal"
    }

    suspend fun filesScan(): String {
        // The report is stored before the message is built, so the Files tile and pane update even
        // if the caller's message is never shown.
        val r = withContext(Dispatchers.IO) { SeraphimFileScanner(context).scanActionable() }
        fileReport = r
        return "Files — ${r.findings.size} threats · ${r.filesScanned} scanned · ${r.accessNote}"
    }

    // Any prepareIntent is launched whether or not the seal succeeded. On success, only entries
    // with the same packageName become sealed and non-sealable, so the Apps card shows "Sealed in
    // Abyss" without a rescan.
    fun sealApp(f: SeraphimFinding) = gated(FeatureGate.canSeal(), "Sealing ${f.label}…") {
        val r = withContext(Dispatchers.IO) { AbyssVault.seal(context, f, activity) }
        r.prepareIntent?.let { vpnLauncher.launch(it) }
        if (r.ok) {
            findings.value = findings.value.map {
                if (it.packageName == f.packageName) it.copy(sealed = true, sealable = false) else it
            }
        }
        r.message
    }

    // A plain seal needs only canSeal; a burn also needs canDestroyVault. Example: burn=false with
    // canDestroyVault false is still allowed.
    fun sealFile(f: SeraphimFileFinding, burn: Boolean) = gated(
        FeatureGate.canSeal() && (!burn || FeatureGate.canDestroyVault()),
        if (burn) "Lake of Fire — ${f.name}…" else "Sealing ${f.name}…",
    ) {
        val r = withContext(Dispatchers.IO) {
            if (burn) AbyssVault.sealAndBurnFile(context, f) else AbyssVault.sealFile(context, f)
        }
        // Only a returned entry removes the finding from the report. Every finding with that path
        // is filtered out, and a null report stays null.
        if (r.entry != null) {
            fileReport = fileReport?.let { rep -> rep.copy(findings = rep.findings.filterNot { it.path == f.path }) }
        }
        r.message
    }

    // Release is not gated. Both sealed and restorable entries pass package_name, so the same call
    // serves app release and file restore.
    fun release(entry: AbyssEntry) = work("Releasing ${entry.label}…") {
        withContext(Dispatchers.IO) { AbyssVault.release(context, entry.package_name) }.message
    }

    // The burn is addressed by the entry id rather than by package_name.
    fun burn(entry: AbyssEntry) = gated(FeatureGate.canDestroyVault(), "Lake of Fire — ${entry.label}…") {
        withContext(Dispatchers.IO) { LakeOfFire.consume(context, entry.id) }.message
    }

    // Two taps: with no plan, the first tap plans, refreshes findings from the plan and keeps the
    // plan only when it has targets. The next tap executes those saved targets.
    fun michael() {
        val plan = michaelPlan
        if (plan == null) {
            gated(FeatureGate.canMichaelSweep(), "Michael plans the sweep…") {
                val p = withContext(Dispatchers.IO) { MichaelsSweep.plan(context) }
                findings.value = p.allFindings
                // An empty plan is dropped, so the button returns to "Michael's sweep" instead of
                // offering a confirmation with nothing to seal.
                michaelPlan = p.takeIf { it.targets.isNotEmpty() }
                if (p.targets.isEmpty()) "Michael's sweep — no high-risk Can seal targets"
                else "Confirm Michael's sweep — seal ${p.targets.size}: ${p.targets.joinToString(", ") { it.label }}"
            }
        } else {
            gated(FeatureGate.canMichaelSweep(), "Michael's sweep…") {
                // The plan is cleared before execute runs, so if execute throws, the next tap
                // plans again rather than offering to confirm a stale plan.
                michaelPlan = null
                val r = withContext(Dispatchers.IO) { MichaelsSweep.execute(context, plan.targets, activity) }
                r.prepareIntent?.let { vpnLauncher.launch(it) }
                // Rescans after execution, so seal state comes from the scanner instead of being
                // patched locally.
                runSeraphimScan(scanner, findings)
                r.message
            }
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The tapped index is mapped straight back through entries, which relies on the labels
        // being listed in entries order.
        ChipRow(SeraphimHub.entries.map { it.label }, hub.ordinal) { hub = SeraphimHub.entries[it] }
        VoidSubtitle(status, color = VoidDim, fontSize = 11.sp)
        when (hub) {
            SeraphimHub.DASH -> {
                SeraphimButton("SCAN NOW", !busy, VoidNeonGreen, false) {
                    // Apps and files scan one after the other in a single job. If the apps scan
                    // throws, the files scan is skipped and the status line shows only the
                    // failure.
                    work("Scanning apps and public storage…") { appsScan() + "\n" + filesScan() }
                }
                // Already-sealed apps count toward "can seal" here, although the Apps cards give
                // them no Seal button.
                Tile("Apps", "${findings.value.count { it.sealable || it.sealed }} can seal · ${findings.value.count { it.osWatchOnly }} OS watch") { hub = SeraphimHub.APPS }
                Tile("Files", fileReport?.let { "${it.findings.size} threats · ${it.filesScanned} scanned" } ?: "Not scanned yet") { hub = SeraphimHub.FILES }
                Tile("Abyss", "${sealed.size} sealed · ${restorable.size} restorable") { hub = SeraphimHub.ABYSS }
            }
            SeraphimHub.APPS -> {
                SeraphimButton("Scan apps", !busy, SeraphimAccent, false) { work("Scanning apps…") { appsScan() } }
                // Before a plan exists the button is outlined; while a plan waits for confirmation
                // it is filled red and shows the target count.
                SeraphimButton(
                    if (michaelPlan == null) "Michael's sweep" else "Confirm sweep (${michaelPlan?.targets?.size})",
                    !busy,
                    VoidRed,
                    michaelPlan == null,
                ) { michael() }
                ChipRow(RiskListPane.entries.map { it.label }, listPane.ordinal) { listPane = RiskListPane.entries[it] }
                // The filter uses the current listPane on every recomposition, so switching chips
                // re-filters the existing findings without scanning again.
                val shown = findings.value
                    .filter { if (listPane == RiskListPane.OS_WATCH) it.osWatchOnly else !it.osWatchOnly && !it.isSelf }
                    .sortedWith(LabelTiebreakComparator(RiskScoreDescendingComparator()))
                if (shown.isEmpty()) VoidBody("Nothing listed — run Scan apps.", fontSize = 11.sp)
                // At most 60 cards are drawn; any further findings are hidden and nothing shows
                // that the list was cut.
                shown.take(60).forEach { f ->
                    Card(f.label, f.risk, "${f.riskScore} · ${f.packageName} · ${f.installer}", f.reasons) {
                        // The sealed check comes first, so a finding flagged both sealed and
                        // sealable is shown as sealed.
                        when {
                            f.sealed -> VoidBody("Sealed in Abyss", color = VoidNeonGreen)
                            f.sealable -> SeraphimButton("Seal", !busy, VoidRed, false) { sealApp(f) }
                            else -> VoidBody("OS watch — alert only", color = VoidDim)
                        }
                    }
                }
            }
            SeraphimHub.FILES -> {
                ChipRow(FilesSubPane.entries.map { it.label }, filesPane.ordinal) { filesPane = FilesSubPane.entries[it] }
                if (filesPane == FilesSubPane.DUST) {
                    // Passes SeraphimButton through as a lambda, so the Dust Sweep buttons share
                    // this screen's button style.
                    DustSweepPanel(avgPrimaryButton = { t, e, c, o, click -> SeraphimButton(t, e, c, o, click) })
                } else {
                    SeraphimButton("Scan files", !busy, SeraphimAccent, false) { work("Scanning public storage…") { filesScan() } }
                    val report = fileReport
                    if (report != null) {
                        VoidBody(report.accessNote, fontSize = 11.sp)
                        if (report.needsAllFilesAccess) {
                            SeraphimButton("Grant All files", true, VoidYellow, true) {
                                // From API 30 (R) the all-files settings screen is opened
                                // directly, and runCatching drops the failure if no activity takes
                                // the intent. Older versions ask for the runtime media permissions
                                // instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    runCatching { context.startActivity(SeraphimStorageAccess.manageAllFilesIntent(context)) }
                                } else {
                                    storageLauncher.launch(SeraphimStorageAccess.mediaRuntimePermissions())
                                }
                            }
                        }
                        // Only sealable findings get actions. Both buttons go through sealFile,
                        // and the burn variant also needs the destroy licence.
                        report.findings.take(60).forEach { f ->
                            Card(f.name, f.risk, "${f.riskScore} · ${f.path}", f.reasons) {
                                if (f.sealable) {
                                    SeraphimButton("Seal file", !busy, VoidRed, false) { sealFile(f, burn = false) }
                                    SeraphimButton("Lake of Fire", !busy, VoidRed, true) { sealFile(f, burn = true) }
                                }
                            }
                        }
                    }
                }
            }
            SeraphimHub.ABYSS -> {
                if (sealed.isEmpty() && restorable.isEmpty()) VoidBody("The Abyss is empty.", fontSize = 11.sp)
                sealed.forEach { e ->
                    Card(e.label, SeraphimRisk.fromScore(e.risk_score), "${e.risk_score} · ${e.kind} · ${e.sealed_at}", e.reasons) {
                        SeraphimButton(if (e.isFile) "Release / Restore" else "Release", !busy, VoidNeonGreen, true) { release(e) }
                        SeraphimButton("Lake of Fire", !busy, VoidRed, false) { burn(e) }
                    }
                }
                // Released entries that still have a sample kept; Restore uses the same release()
                // call as the sealed list.
                restorable.forEach { e ->
                    Card(e.label, SeraphimRisk.fromScore(e.risk_score), "Released · sample kept · ${e.path}", emptyList()) {
                        SeraphimButton("Restore", !busy, VoidNeonGreen, true) { release(e) }
                    }
                }
            }
        }
    }
}

/**
 * Recurses through baseContext, so an Activity wrapped in one or more ContextWrapper layers is
 * still found. An application context ends at null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

/**
 * The when covers every listed risk; CRITICAL and HIGH share red.
 */
private fun riskColor(risk: SeraphimRisk): Color = when (risk) {
    SeraphimRisk.CRITICAL, SeraphimRisk.HIGH -> VoidRed
    SeraphimRisk.MEDIUM -> VoidYellow
    SeraphimRisk.LOW -> VoidNeonGreen
}

@Composable
private fun SeraphimButton(text: String, enabled: Boolean, color: Color, outline: Boolean, onClick: () -> Unit) {
    if (outline) {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
            Text(text, color = color, fontFamily = FontFamily.Monospace)
        }
    } else {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = color, contentColor = Color.Black),
        ) { Text(text, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold) }
    }
}

@Composable
private fun ChipRow(labels: List<String>, selected: Int, onSelect: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        labels.forEachIndexed { i, label ->
            val on = i == selected
            Text(
                label,
                color = if (on) Color.Black else SeraphimAccent,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier
                    .border(1.dp, SeraphimAccent, RoundedCornerShape(10.dp))
                    .background(if (on) SeraphimAccent else SeraphimSurface, RoundedCornerShape(10.dp))
                    .clickable { onSelect(i) }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
            )
        }
    }
}

@Composable
private fun Tile(title: String, detail: String, onClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, SeraphimAccent.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
            .background(SeraphimSurface, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
    ) {
        VoidSubtitle(title.uppercase(), SeraphimAccent, fontSize = 13.sp)
        VoidBody(detail, fontSize = 11.sp)
    }
}

@Composable
private fun Card(
    title: String,
    risk: SeraphimRisk,
    detail: String,
    reasons: List<String>,
    actions: @Composable () -> Unit,
) {
    // The border and title both take the risk colour. Only the first three reasons are shown, and
    // the actions slot always comes last.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, riskColor(risk).copy(alpha = 0.5f), RoundedCornerShape(10.dp))
            .background(SeraphimSurface, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(title, color = riskColor(risk), fontSize = 13.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
        // Interpolating the enum gives its name, e.g. "HIGH · 82 · pkg · installer".
        VoidBody("$risk · $detail")
        if (reasons.isNotEmpty()) VoidBody(reasons.take(3).joinToString(" · "))
        actions()
    }
}
