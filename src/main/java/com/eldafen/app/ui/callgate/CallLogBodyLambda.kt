package com.eldafen.app.ui.callgate

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowKt
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.SkippableUpdater
import androidx.compose.runtime.Updater
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutKt
import androidx.compose.ui.node.ComposeUiNode
import com.eldafen.app.data.CallGateLogEntry
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.ui.components.VoidTextKt
import com.eldafen.app.ui.theme.ColorKt
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Content of the Call Gate call-log card: a "clear" button, then up to 40 log rows with their actions. */
internal class CallLogBodyLambda(
    private val callLog: List<CallGateLogEntry>,
    private val store: CallGateStore,
    private val timeFmt: SimpleDateFormat,
    private val context: Context,
) : Function2<Composer, Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) {
        val composer = p1
        val changed = p2
        ComposerKt.sourceInformation(composer, "C:CallGateScreen.kt#39jwkh")
        // Skip only when the low two bits equal 2, meaning no parameter changed, and the composer
        // allows skipping; otherwise recompose.
        if ((changed and 3) != 2 || !composer.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1001024842, changed, -1, "com.eldafen.app.ui.callgate.CallGateScreen.<anonymous>.<anonymous>.<anonymous> (CallGateScreen.kt:663)")
            }
            composer.startReplaceableGroup(1463236272)
            ComposerKt.sourceInformation(composer, "664@30424L333")
            // The right-aligned clear button is composed only while there is at least one entry to
            // clear.
            if (callLog.isNotEmpty()) {
                val modifierClear = Modifier.fillMaxWidth()
                val row = Arrangement.End
                val verticalTop = Alignment.Top
                val storeLocal = store
                val changedRow = 54
                composer.startReplaceableGroup(693286680)
                ComposerKt.sourceInformation(composer, "CC(Row)P(2,1,3)90@4553L58,91@4616L130:Row.kt#2w3rfo")
                val rowMeasurePolicy = RowKt.rowMeasurePolicy(row, verticalTop, composer, (changedRow shr 3 and 0xE) or (changedRow shr 3 and 0x70))
                val changedLayout = changedRow shl 3 and 0x70
                composer.startReplaceableGroup(-1323940314)
                ComposerKt.sourceInformation(composer, "CC(Layout)P(!1,2)78@3182L23,80@3272L420:Layout.kt#80mrfh")
                val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0)
                val currentCompositionLocalMap = composer.currentCompositionLocalMap
                val constructor = ComposeUiNode.Companion.Constructor
                val materialized = LayoutKt.modifierMaterializerOf(modifierClear)
                val changedNode = (changedLayout shl 9 and 0x1C00) or 6
                // Row emits a UI node, so the composer must be driving a UI applier.
                if (composer.applier !is Applier<*>) {
                    ComposablesKt.invalidApplier()
                }
                composer.startReusableNode()
                // A fresh node is created on first insertion; on recomposition the existing node
                // is reused.
                if (composer.inserting) {
                    composer.createNode(constructor)
                } else {
                    composer.useNode()
                }
                val updater = Updater<ComposeUiNode>(composer)
                updater.set(rowMeasurePolicy, ComposeUiNode.Companion.SetMeasurePolicy)
                updater.set(currentCompositionLocalMap, ComposeUiNode.Companion.SetResolvedCompositionLocals)
                // The composite key hash is written on insertion, and afterwards only when it
                // differs from the remembered one.
                if (composer.inserting || composer.rememberedValue() != compositeKeyHash) {
                    composer.updateRememberedValue(compositeKeyHash)
                    composer.apply(compositeKeyHash, ComposeUiNode.Companion.SetCompositeKeyHash)
                }
                materialized.invoke(SkippableUpdater(composer), composer, changedNode shr 3 and 0x70)
                composer.startReplaceableGroup(2058660585)
                ComposerKt.sourceInformationMarkerStart(composer, -326681643, "C92@4661L9:Row.kt#2w3rfo")
                ComposerKt.sourceInformationMarkerStart(composer, 739828286, "C668@30623L20,668@30602L133:CallGateScreen.kt#39jwkh")
                composer.startReplaceableGroup(578055316)
                ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                // The clear callback is rebuilt only when the store instance changes, so
                // TextButton keeps receiving the same lambda.
                val invalidClear = composer.changedInstance(storeLocal)
                val rememberedValue = composer.rememberedValue()
                val rememberedClear = if (!invalidClear && rememberedValue !== Composer.Companion.Empty) {
                    rememberedValue
                } else {
                    val clearLog: () -> Unit = { storeLocal.clearLog() }
                    composer.updateRememberedValue(clearLog)
                    clearLog
                }
                val clearCallLog = rememberedClear as Function0<Unit>
                composer.endReplaceableGroup()
                ButtonKt.TextButton(clearCallLog, null, false, null, null, null, null, null, null, `ComposableSingletons$CallGateScreenKt`.INSTANCE.`getLambda-4$app_familyDebug`(), composer, 805306368, 510)
                ComposerKt.sourceInformationMarkerEnd(composer)
                ComposerKt.sourceInformationMarkerEnd(composer)
                composer.endReplaceableGroup()
                composer.endNode()
                composer.endReplaceableGroup()
                composer.endReplaceableGroup()
            }
            // This closes the group opened before the non-empty check, so it runs whether or not
            // the button was composed.
            composer.endReplaceableGroup()
            if (callLog.isEmpty()) {
                composer.startReplaceableGroup(-1883889262)
                ComposerKt.sourceInformation(composer, "674@30837L71")
                VoidTextKt.VoidBody("Every screened call — allowed, blocked, or silenced.", 0L, null, 0L, composer, 6, 14)
                composer.endReplaceableGroup()
            } else {
                composer.startReplaceableGroup(-1883572752)
                ComposerKt.sourceInformation(composer, "*687@31830L5639")
                // At most the first 40 entries are shown; a longer log is cut off silently.
                val take = callLog.take(40)
                for (e in take) {
                    // A number that does not normalize gets no actions: primary, drop and
                    // block-forever are all null.
                    val dialable = CallGateStore.Companion.normalizeNumber(e.numberDisplay) != null
                    val onList = dialable && store.isBlocked(e.numberDisplay)
                    val isVip = dialable && store.isVip(e.numberDisplay)
                    // Case-insensitive match on four action spellings; any other action counts as
                    // let through.
                    val wasStopped = e.action.equals("blocked", true) || e.action.equals("silenced", true) || e.action.equals("reject", true) || e.action.equals("silence", true)
                    val stringBuilder = StringBuilder()
                    val preview = e.preview
                    val shownPreview = if (preview.isBlank()) null else preview
                    // The preview is capped at 80 characters plus an ellipsis, so a 100-character
                    // preview shows 80 and "…". A blank preview adds nothing.
                    var previewBit = if (shownPreview != null) " · “" + shownPreview.take(80) + (if (shownPreview.length > 80) "…" else "") + "”" else null
                    if (previewBit == null) {
                        previewBit = ""
                    }
                    val previewText = stringBuilder.append(previewBit).toString()
                    val s = e.action
                    val locale = Locale.US
                    // Locale.US keeps the uppercased action independent of the device locale, as
                    // with Turkish dotted i.
                    val upperCase = s.uppercase(locale)
                    val header = "$upperCase · ${e.numberDisplay}"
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
                    val color = if (onList) ColorKt.getVoidYellow() else if (wasStopped) ColorKt.getVoidNeonGreen() else ColorKt.getVoidPurple()
                    // A stopped VIP not on the block list gets a disabled "On VIP" button.
                    val primaryEnabled = dialable && (!isVip || onList || !wasStopped)
                    // Each branch opens its own keyed group, even when empty, so remembered slots
                    // never move between branches when a row's state changes.
                    val onPrimary: Function0<Unit>? = if (!dialable) {
                        composer.startReplaceableGroup(742090013)
                        composer.endReplaceableGroup()
                        null
                    } else if (onList) {
                        composer.startReplaceableGroup(742156261)
                        ComposerKt.sourceInformation(composer, "706@32979L429")
                        composer.startReplaceableGroup(578131117)
                        ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                        // The unblock callback is rebuilt whenever the store, the entry or the
                        // context changes.
                        val invalid = composer.changedInstance(store) or composer.changed(e) or composer.changedInstance(context)
                        val remembered = composer.rememberedValue()
                        val value = if (!invalid && remembered !== Composer.Companion.Empty) {
                            remembered
                        } else {
                            val unblockNumber: () -> Unit = { unblock(store, e, context) }
                            composer.updateRememberedValue(unblockNumber)
                            unblockNumber
                        }
                        composer.endReplaceableGroup()
                        composer.endReplaceableGroup()
                        value as Function0<Unit>
                    } else if (wasStopped && !isVip) {
                        composer.startReplaceableGroup(742739030)
                        ComposerKt.sourceInformation(composer, "716@33549L988")
                        composer.startReplaceableGroup(578149916)
                        ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                        val invalid = composer.changedInstance(context) or composer.changed(e) or composer.changedInstance(store)
                        val remembered = composer.rememberedValue()
                        val value = if (!invalid && remembered !== Composer.Companion.Empty) {
                            remembered
                        } else {
                            val allowNumber: () -> Unit = { allowVip(context, e, store) }
                            composer.updateRememberedValue(allowNumber)
                            allowNumber
                        }
                        composer.endReplaceableGroup()
                        composer.endReplaceableGroup()
                        value as Function0<Unit>
                    } else if (isVip) {
                        composer.startReplaceableGroup(743811133)
                        composer.endReplaceableGroup()
                        null
                    } else {
                        composer.startReplaceableGroup(743886774)
                        ComposerKt.sourceInformation(composer, "736@34712L796")
                        composer.startReplaceableGroup(578186940)
                        ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                        val invalid = composer.changedInstance(store) or composer.changed(e) or composer.changedInstance(context)
                        val remembered = composer.rememberedValue()
                        val value = if (!invalid && remembered !== Composer.Companion.Empty) {
                            remembered
                        } else {
                            val blockNumber: () -> Unit = { block(store, e, context) }
                            composer.updateRememberedValue(blockNumber)
                            blockNumber
                        }
                        composer.endReplaceableGroup()
                        composer.endReplaceableGroup()
                        value as Function0<Unit>
                    }
                    val dropLabel = if (dialable) "Drop log" else null
                    // This group wraps the drop callback so its remembered slot stays stable
                    // across rows.
                    composer.startReplaceableGroup(1463413444)
                    ComposerKt.sourceInformation(composer, "758@35971L27")
                    val onRemoveLog = (if (dialable) {
                        composer.startReplaceableGroup(578226459)
                        ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                        val invalid = composer.changedInstance(store) or composer.changed(e)
                        val remembered = composer.rememberedValue()
                        val value = if (!invalid && remembered !== Composer.Companion.Empty) {
                            remembered
                        } else {
                            val removeLogEntryCall: () -> Unit = { store.removeLogEntry(e) }
                            composer.updateRememberedValue(removeLogEntryCall)
                            removeLogEntryCall
                        }
                        composer.endReplaceableGroup()
                        value as Function0<Unit>
                    } else {
                        null
                    })
                    composer.endReplaceableGroup()
                    // "Block forever" appears only for dialable, stopped numbers that are not
                    // already on the block list.
                    val blockForeverLabel = if (dialable && !onList && wasStopped) "Block forever" else null
                    composer.startReplaceableGroup(1463429369)
                    ComposerKt.sourceInformation(composer, "769@36562L804")
                    val onBlockForever = (if (dialable && !onList && wasStopped) {
                        composer.startReplaceableGroup(578246148)
                        ComposerKt.sourceInformation(composer, "CC(remember):CallGateScreen.kt#9igjgp")
                        val invalid = composer.changedInstance(store) or composer.changed(e) or composer.changedInstance(context)
                        val remembered = composer.rememberedValue()
                        val value = if (!invalid && remembered !== Composer.Companion.Empty) {
                            remembered
                        } else {
                            val blockNumberForever: () -> Unit = { blockForever(store, e, context) }
                            composer.updateRememberedValue(blockNumberForever)
                            blockNumberForever
                        }
                        composer.endReplaceableGroup()
                        value as Function0<Unit>
                    } else {
                        null
                    })
                    composer.endReplaceableGroup()
                    NumberActionRow(header, detail, primaryLabel, color, onPrimary, primaryEnabled, dropLabel, onRemoveLog, blockForeverLabel, onBlockForever, composer, 0, 0)
                }
                composer.endReplaceableGroup()
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            // Nothing changed, so the composer reuses this group's previous output.
            composer.skipToGroupEnd()
        }
    }

    private fun unblock(store: CallGateStore, e: CallGateLogEntry, context: Context) {
        store.removeBlockedNumber(e.numberDisplay)
        // Toast duration 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, "Unblocked", 0).show()
    }

    private fun allowVip(context: Context, e: CallGateLogEntry, store: CallGateStore) {
        // The contact name is looked up at tap time and stored with the VIP entry.
        val lookupDisplayName = CallGateContacts.lookupDisplayName(context, e.numberDisplay)
        // The confirmation shows only when the store reports that the number was added.
        if (store.addVipNumber(e.numberDisplay, lookupDisplayName)) {
            Toast.makeText(context, "VIP — will ring next time", 0).show()
        }
    }

    private fun block(store: CallGateStore, e: CallGateLogEntry, context: Context) {
        // This makes the same store call as blockForever; only the toast text differs.
        store.addBlockedNumber(e.numberDisplay, CallGateContacts.lookupDisplayName(context, e.numberDisplay))
        Toast.makeText(context, "Blocked", 0).show()
    }

    private fun blockForever(store: CallGateStore, e: CallGateLogEntry, context: Context) {
        store.addBlockedNumber(e.numberDisplay, CallGateContacts.lookupDisplayName(context, e.numberDisplay))
        Toast.makeText(context, "Blocked forever", 0).show()
    }
}
