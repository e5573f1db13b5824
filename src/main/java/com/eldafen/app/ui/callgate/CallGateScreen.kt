/*
 * Builds the Call Gate screen as two tabs. The Gate tab reads the state flow of CallGateStore and
 * sends each toggle, list edit or log action back through store methods. The Inbox tab hands off
 * to CallGateMessages. Contacts permission and notification access are held in local state, and
 * are read again with store.refresh() on every resume, so grants made in system settings or role
 * dialogs show without a restart. Call-log rows get their buttons from four facts: whether the
 * number normalizes, whether it is on the block list, whether it is a VIP, and whether the logged
 * action stopped the call. Taps call small helpers that update the store and show a toast.
 */
package com.eldafen.app.ui.callgate

import android.Manifest
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.engine.callgate.CallGateEvidenceExport
import com.eldafen.app.engine.callgate.CallGateInbox
import com.eldafen.app.engine.callgate.CallGateNotifListener
import com.eldafen.app.ui.components.CategorySectionCard
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidTitle
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidYellow
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Call Gate: the Gate tab (screening rules, VIP and block lists, stopped calls, call log, SMS
 * settings, private-call evidence) and the Inbox tab (the app's own Messages). [onDismiss] is the
 * only way back, since MainActivity hides its nav bar here; [openInboxTab] opens on the Inbox.
 */
@Composable
fun CallGateScreen(onDismiss: () -> Unit, openInboxTab: Boolean = false) {
    // rememberSaveable keeps the chosen tab across configuration changes and process restore; only
    // 0 (Gate) and 1 (Inbox) are ever assigned.
    var tab by rememberSaveable { mutableIntStateOf(if (openInboxTab) 1 else 0) }
    // A later "open the inbox" (notification tap on an open screen) switches tabs too.
    LaunchedEffect(openInboxTab) { if (openInboxTab) tab = 1 }
    // System back calls onDismiss, the same as the on-screen Back button, so both exits behave
    // alike.
    BackHandler(onBack = onDismiss)
    Column(Modifier.fillMaxSize().background(VoidBlack)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDismiss) { Text("\u2190 Back", color = VoidElectricBlue) }
            VoidTitle("CALL GATE", VoidPurple, fontSize = 16.sp)
        }
        TabRow(selectedTabIndex = tab, containerColor = VoidBlack, contentColor = VoidPurple) {
            Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Gate") })
            Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Inbox") })
        }
        // The Inbox gets a callback that sets the tab to 0, so it can send the user to the Gate
        // tab without leaving this screen.
        if (tab == 0) GateTab() else CallGateMessages(onOpenCallGate = { tab = 0 })
    }
}

/**
 * True only when the runtime check returns PERMISSION_GRANTED; a denied or never-asked permission
 * gives false.
 */
private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/** Intent that asks the user for [role], or null when it is held already or unavailable. */
private fun roleRequest(context: Context, role: String): Intent? {
    // RoleManager exists only from Android 10 (Q), so older devices get null and their callers
    // skip the role request.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
    val rm = context.getSystemService(RoleManager::class.java) ?: return null
    // Null comes back both when the device cannot grant the role and when the app already holds
    // it, so callers launch a dialog only when it could change something.
    if (!rm.isRoleAvailable(role) || rm.isRoleHeld(role)) return null
    return rm.createRequestRoleIntent(role)
}

@Composable
private fun GateTab() {
    val context = LocalContext.current
    // The store reference is remembered for the composition, and collecting its state makes every
    // store update recompose this tab.
    val store = remember { CallGateStore.get(context) }
    val state = store.state.collectAsState()
    // The formatter is remembered so it is not rebuilt on each recomposition; the call log and
    // text rows share it, showing month, day and 24-hour time.
    val timeFmt = remember { SimpleDateFormat("MMM d, HH:mm", Locale.getDefault()) }
    // addNumber is held here but only used by the block-list content; addVip backs the VIP
    // typeahead field.
    val addNumber = remember { mutableStateOf("") }
    val addVip = remember { mutableStateOf("") }
    // The first value is read once at composition; later it is updated only by the
    // permission-dialog result and by the resume observer.
    val contactsGranted = remember { mutableStateOf(granted(context, Manifest.permission.READ_CONTACTS)) }
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        contactsGranted.value = it
    }
    // store.refresh() runs whatever the role dialog returns, so a granted or refused role shows in
    // state either way.
    val roleLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { store.refresh() }
    val notifAccess = remember { mutableStateOf(CallGateNotifListener.isNotificationAccessEnabled(context)) }
    // Holds the message from the last export; an empty string hides the status line.
    val status = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Grants made in system settings show when the user comes back.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                contactsGranted.value = granted(context, Manifest.permission.READ_CONTACTS)
                notifAccess.value = CallGateNotifListener.isNotificationAccessEnabled(context)
                store.refresh()
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // A DisposableEffect block has to end with a disposable result, and this call builds it
        // from the same owner and observer that were just added.
        LifecycleObserverDisposable(lifecycleOwner, obs)
    }
    // One snapshot per recomposition, so every card below reads the same state.
    val s = state.value
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        CategorySectionCard("SCREENING", VoidPurple, caption = "Decides every incoming call: block list, VIP, contacts, quiet hours, private, unknown.") {
            // setEnabled runs first whatever happens next; turning on then asks for the
            // call-screening role only when roleRequest returns an intent.
            ToggleRow("Call Gate on", s.enabled) { on ->
                store.setEnabled(on)
                if (on) roleRequest(context, RoleManager.ROLE_CALL_SCREENING)?.let { roleLauncher.launch(it) }
            }
            ToggleRow("Block callers not in contacts", s.blockUnknown, store::setBlockUnknown)
            ToggleRow("Block private / hidden numbers", s.blockPrivate, store::setBlockPrivate)
            ToggleRow("Contacts always ring", s.allowContacts, store::setAllowContacts)
            ToggleRow("Silence instead of reject", s.silenceInsteadOfReject, store::setSilenceInsteadOfReject)
            ToggleRow("Trace allowed private calls (evidence)", s.privateTranscript, store::setPrivateTranscript)
            ToggleRow("VIPs ring through silent mode", s.vipBreakSilent, store::setVipBreakSilent)
            ToggleRow("Quiet hours", s.quietHoursEnabled, store::setQuietHoursEnabled)
            // The two hour steppers are composed only while quiet hours are on.
            if (s.quietHoursEnabled) {
                HourRow("Quiet from", s.quietStartHour, store::setQuietStartHour)
                HourRow("Quiet until", s.quietEndHour, store::setQuietEndHour)
            }
        }
        CategorySectionCard("VIP", VoidNeonGreen, caption = "Always ring, even in quiet hours.") {
            // A picked suggestion adds the contact's own number and name, while a typed entry is
            // trimmed and its name looked up; the field clears only when addVipNumber returns
            // true.
            ContactTypeaheadAddRow(
                number = addVip.value,
                onNumber = { addVip.value = it },
                actionLabel = "Add VIP",
                actionColor = VoidNeonGreen,
                matchBlue = VoidElectricBlue,
                contactsGranted = contactsGranted.value,
                onRequestContacts = { contactsLauncher.launch(Manifest.permission.READ_CONTACTS) },
                onContactPicked = { hit -> if (store.addVipNumber(hit.number, hit.name)) addVip.value = "" },
                onAddTyped = {
                    val raw = addVip.value.trim()
                    if (store.addVipNumber(raw, CallGateContacts.lookupDisplayName(context, raw))) {
                        addVip.value = ""
                    } else {
                        Toast.makeText(context, "Need a valid number", Toast.LENGTH_SHORT).show()
                    }
                },
            )
            if (s.viplist.isEmpty()) VoidBody("No VIPs yet.")
            // The title is the stored VIP name when there is one, otherwise the raw number; Remove
            // takes the number out of the VIP list.
            s.viplist.forEach { num ->
                val name = store.vipDisplayName(num)
                NumberActionRow(
                    title = name ?: num,
                    subtitle = if (name != null) "$num · VIP" else "VIP",
                    actionLabel = "Remove",
                    actionColor = VoidYellow,
                    onAction = { store.removeVipNumber(num) },
                )
            }
        }
        CategorySectionCard("BLOCK LIST", VoidPurple) {
            // The helper's result is invoked at once with the trailing (), inside the card, and it
            // receives the shared launcher, store, field state, permission flag and collected
            // state.
            CallGateBlockedNumbersContent(contactsLauncher, store, context, addNumber, contactsGranted, state)()
        }
        CategorySectionCard("STOPPED CALLS", VoidYellow) {
            CallGateStoppedNumbersContent(state, store, timeFmt, context)()
        }
        CategorySectionCard("CALL LOG", VoidElectricBlue) {
            // Entries whose kind is "sms" are left out here, since texts have their own card fed
            // from smsLog.
            CallLogBody(s.log.filter { it.kind != "sms" }, store, timeFmt, context)
        }
        CategorySectionCard("TEXTS", VoidElectricBlue, caption = "Incoming SMS from blocked senders are logged and their alerts silenced.") {
            ToggleRow("Watch incoming texts", s.smsWatchEnabled, store::setSmsWatchEnabled)
            ToggleRow("Trust contacts", s.smsAllowContacts, store::setSmsAllowContacts)
            ToggleRow("Trust short codes", s.smsAllowShortCodes, store::setSmsAllowShortCodes)
            ToggleRow("Trust verification codes", s.smsAllowOtp, store::setSmsAllowOtp)
            ToggleRow("Silence blocked senders' notifications", s.smsSilenceBlockedNotifs, store::setSmsSilenceBlockedNotifs)
            // This row shows only while notification access is off; the resume observer clears it
            // after the user grants access in settings.
            if (!notifAccess.value) {
                NumberActionRow(
                    title = "Notification access is off",
                    subtitle = "Needed to silence other messaging apps",
                    actionLabel = "Grant",
                    actionColor = VoidYellow,
                    onAction = { CallGateNotifListener.openNotificationAccessSettings(context) },
                )
            }
            // This is checked on every recomposition and not cached, so it changes as soon as the
            // default SMS app changes and the tab recomposes.
            if (!CallGateInbox.isDefaultSmsApp(context)) {
                NumberActionRow(
                    title = "Not the default SMS app",
                    subtitle = "Needed to drop blocked texts and wipe threads",
                    actionLabel = "Make default",
                    actionColor = VoidYellow,
                    onAction = roleRequest(context, RoleManager.ROLE_SMS)?.let { i -> { roleLauncher.launch(i) } },
                )
            }
            // Clear texts is offered only when there is at least one SMS entry, and it leaves the
            // call log alone.
            if (s.smsLog.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { store.clearSmsLogOnly() }) { Text("Clear texts", color = VoidDim) }
                }
            }
            // Only the first 40 SMS entries are drawn. The action is uppercased with Locale.US for
            // the same reason as in the call log.
            s.smsLog.take(40).forEach { e ->
                VoidBody("${e.action.uppercase(Locale.US)} · ${e.numberDisplay} · ${timeFmt.format(Date(e.atMs))} · “${e.preview}”")
            }
        }
        CategorySectionCard("PRIVATE-CALL EVIDENCE", VoidYellow, caption = "Dated report of hidden calls for your carrier.") {
            // The export runs on Dispatchers.IO. Back on the composition's scope, the saved path
            // goes into status and then the share intent is started.
            TextButton(onClick = {
                scope.launch {
                    val r = withContext(Dispatchers.IO) { CallGateEvidenceExport.exportAndShare(context) }
                    status.value = "Saved: ${r.displayPath}"
                    // A failure to start the share activity is swallowed here, so the saved-path
                    // status stays on screen. NEW_TASK lets startActivity work even when the
                    // context is not an Activity.
                    runCatching {
                        context.startActivity(CallGateEvidenceExport.shareIntent(context, r).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                }
            }) { Text("Export evidence", color = VoidYellow) }
            if (status.value.isNotEmpty()) VoidBody(status.value)
        }
    }
}

@Composable
private fun ToggleRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    // Tapping anywhere on the row sends the opposite of checked, and the Switch itself reports its
    // new value directly, so both routes call the same onChange.
    Row(
        Modifier.fillMaxWidth().clickable { onChange(!checked) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Color(0xFFE0E0E0), fontSize = 13.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

@Composable
private fun HourRow(label: String, hour: Int, onHour: (Int) -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The hour is zero-padded to two digits, so 7 shows as "Quiet from 07:00".
        Text("$label ${"%02d".format(hour)}:00", color = VoidDim, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Adding 23 and taking modulo 24 steps back one hour with wrap: 0 becomes 23, and 5
        // becomes 4. The plus button wraps the other way, 23 becoming 0, so an hour in 0..23 stays
        // there.
        TextButton(onClick = { onHour((hour + 23) % 24) }) { Text("\u2212", color = VoidElectricBlue) }
        TextButton(onClick = { onHour((hour + 1) % 24) }) { Text("+", color = VoidElectricBlue) }
    }
}

/**
 * One number with up to three text actions. An action shows only with a label, and is disabled
 * without a handler (the primary also when ![actionEnabled]).
 */
@Composable
internal fun NumberActionRow(
    title: String,
    subtitle: String,
    actionLabel: String?,
    actionColor: Color,
    onAction: (() -> Unit)?,
    actionEnabled: Boolean = true,
    secondaryActionLabel: String? = null,
    onSecondaryAction: (() -> Unit)? = null,
    tertiaryActionLabel: String? = null,
    onTertiaryAction: (() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        VoidTitle(title, Color(0xFFE0E0E0), fontSize = 13.sp)
        VoidBody(subtitle)
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            if (actionLabel != null) {
                // The primary button needs both actionEnabled and a handler to be enabled, and its
                // colour falls back to VoidDim whenever either is missing.
                TextButton(onClick = { onAction?.invoke() }, enabled = actionEnabled && onAction != null) {
                    Text(actionLabel, color = if (actionEnabled && onAction != null) actionColor else VoidDim, fontSize = 12.sp)
                }
            }
            if (secondaryActionLabel != null) {
                // The secondary action is always drawn in VoidDim, and it is enabled only by the
                // presence of its handler.
                TextButton(onClick = { onSecondaryAction?.invoke() }, enabled = onSecondaryAction != null) {
                    Text(secondaryActionLabel, color = VoidDim, fontSize = 12.sp)
                }
            }
            if (tertiaryActionLabel != null) {
                // The tertiary action is always purple and, like the secondary, is enabled only by
                // having a handler.
                TextButton(onClick = { onTertiaryAction?.invoke() }, enabled = onTertiaryAction != null) {
                    Text(tertiaryActionLabel, color = VoidPurple, fontSize = 12.sp)
                }
            }
        }
    }
}

/**
 * A number field with contact suggestions. Typing a name lists matching contacts (once
 * READ_CONTACTS is granted); the action button adds the typed value.
 */
@Composable
internal fun ContactTypeaheadAddRow(
    number: String,
    onNumber: (String) -> Unit,
    actionLabel: String,
    actionColor: Color,
    matchBlue: Color,
    contactsGranted: Boolean,
    onRequestContacts: () -> Unit,
    onContactPicked: (CallGateContacts.ContactHit) -> Unit,
    onAddTyped: () -> Unit,
) {
    val context = LocalContext.current
    val q = number.trim()
    // Hits are recomputed only when the trimmed query or the permission flag changes. A search
    // needs two or more characters with at least one letter, so "555" never searches but "al"
    // does.
    val hits = remember(q, contactsGranted) {
        if (contactsGranted && q.length >= 2 && q.any { it.isLetter() }) contactTypeaheadSearch(context, q) else emptyList()
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = number,
            onValueChange = onNumber,
            label = { Text("Name or number") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
        // The action button always adds the typed text; suggestions are picked only by tapping a
        // hit row.
        TextButton(onClick = onAddTyped) { Text(actionLabel, color = actionColor) }
    }
    if (!contactsGranted) {
        // The prompt stays visible until contacts access is granted, and tapping it starts the
        // permission request that the caller passes in.
        TextButton(onClick = onRequestContacts) { Text("Allow contacts to search by name", color = matchBlue, fontSize = 12.sp) }
    }
    hits.forEach { hit ->
        Text(
            "${hit.name} · ${hit.number}",
            color = matchBlue,
            fontSize = 13.sp,
            modifier = Modifier.fillMaxWidth().clickable { onContactPicked(hit) }.padding(vertical = 6.dp),
        )
    }
}

/** Content of the Call Gate call-log card: a "clear" button, then up to 40 log rows with their actions. */
@Composable
private fun CallLogBody(
    callLog: List<CallGateLogEntry>,
    store: CallGateStore,
    timeFmt: SimpleDateFormat,
    context: Context,
) {
    // The right-aligned clear button is composed only while there is at least one entry to
    // clear.
    if (callLog.isNotEmpty()) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
            TextButton(onClick = { store.clearLog() }) { Text("Clear", color = VoidDim) }
        }
    }
    if (callLog.isEmpty()) {
        // An empty log shows this explanation and returns early, so no rows and no clear button
        // are composed.
        VoidBody("Every screened call — allowed, blocked, or silenced.")
        return
    }
    // At most the first 40 entries are shown; a longer log is cut off silently.
    for (e in callLog.take(40)) {
        // A number that does not normalize gets no actions: primary, drop and
        // block-forever are all null.
        val dialable = CallGateStore.normalizeNumber(e.numberDisplay) != null
        // Block-list and VIP lookups run only for dialable numbers; otherwise both are false.
        val onList = dialable && store.isBlocked(e.numberDisplay)
        val isVip = dialable && store.isVip(e.numberDisplay)
        // Case-insensitive match on four action spellings; any other action counts as
        // let through.
        val wasStopped = e.action.equals("blocked", true) || e.action.equals("silenced", true) || e.action.equals("reject", true) || e.action.equals("silence", true)
        val preview = e.preview
        // The preview is capped at 80 characters plus an ellipsis, so a 100-character
        // preview shows 80 and "…". A blank preview adds nothing.
        val previewText = if (preview.isBlank()) "" else " · “" + preview.take(80) + (if (preview.length > 80) "…" else "") + "”"
        // Locale.US keeps the uppercased action independent of the device locale, as
        // with Turkish dotted i.
        val header = "${e.action.uppercase(Locale.US)} · ${e.numberDisplay}"
        // The detail line is the reason, the formatted time and the optional quoted preview, in
        // that order.
        val detail = "${e.reason} · ${timeFmt.format(Date(e.atMs))}$previewText"
        // Decision order: on the block list shows "Unblock"; not stopped, or already
        // VIP, shows "On VIP" or "Block"; a stopped non-VIP shows "Allow (VIP)".
        val primaryLabel = if (!dialable) {
            null
        } else if (onList) {
            "Unblock"
        } else if (!wasStopped || isVip) {
            if (isVip) "On VIP" else "Block"
        } else {
            "Allow (VIP)"
        }
        // Yellow marks numbers on the block list, green calls that were stopped, and
        // purple the rest.
        val color = if (onList) VoidYellow else if (wasStopped) VoidNeonGreen else VoidPurple
        // A stopped VIP not on the block list gets a disabled "On VIP" button.
        val primaryEnabled = dialable && (!isVip || onList || !wasStopped)
        // Example: a "blocked" entry for a number that is neither listed nor VIP gets "Allow
        // (VIP)", enabled, calling allowVip. Once that number is on the block list, the row shows
        // "Unblock" in yellow and calls unblock.
        val onPrimary: (() -> Unit)? = when {
            !dialable -> null
            onList -> { { unblock(store, e, context) } }
            wasStopped && !isVip -> { { allowVip(context, e, store) } }
            // A VIP whose call was let through has primaryEnabled true but no handler, so
            // NumberActionRow still disables the "On VIP" button.
            isVip -> null
            else -> { { block(store, e, context) } }
        }
        // "Block forever" appears only for dialable, stopped numbers that are not
        // already on the block list.
        val forever = dialable && !onList && wasStopped
        // Arguments are positional: title, detail, primary label, colour, handler and enabled
        // flag, then "Drop log" to remove just this entry, then the optional "Block forever".
        NumberActionRow(
            header, detail, primaryLabel, color, onPrimary, primaryEnabled,
            if (dialable) "Drop log" else null, if (dialable) { { store.removeLogEntry(e) } } else null,
            if (forever) "Block forever" else null, if (forever) { { blockForever(store, e, context) } } else null,
        )
    }
}

private fun unblock(store: CallGateStore, e: CallGateLogEntry, context: Context) {
    // Removal is keyed by the logged display number, and the toast shows whatever the store call
    // did.
    store.removeBlockedNumber(e.numberDisplay)
    Toast.makeText(context, "Unblocked", Toast.LENGTH_SHORT).show()
}

private fun allowVip(context: Context, e: CallGateLogEntry, store: CallGateStore) {
    // The contact name is looked up at tap time and stored with the VIP entry.
    val contactName = CallGateContacts.lookupDisplayName(context, e.numberDisplay)
    // The confirmation shows only when the store reports that the number was added.
    if (store.addVipNumber(e.numberDisplay, contactName)) {
        // When addVipNumber returns false, for example for a number the store rejects, nothing is
        // shown.
        Toast.makeText(context, "VIP — will ring next time", Toast.LENGTH_SHORT).show()
    }
}

private fun block(store: CallGateStore, e: CallGateLogEntry, context: Context) {
    // This makes the same store call as blockForever; only the toast text differs.
    store.addBlockedNumber(e.numberDisplay, CallGateContacts.lookupDisplayName(context, e.numberDisplay))
    // The contact name is looked up at tap time and saved with the block entry, just as allowVip
    // does for VIPs.
    Toast.makeText(context, "Blocked", Toast.LENGTH_SHORT).show()
}

private fun blockForever(store: CallGateStore, e: CallGateLogEntry, context: Context) {
    // The lookup and store call match block(); "Block forever" is offered only on stopped numbers
    // that are not yet on the block list.
    store.addBlockedNumber(e.numberDisplay, CallGateContacts.lookupDisplayName(context, e.numberDisplay))
    Toast.makeText(context, "Blocked forever", Toast.LENGTH_SHORT).show()
}
