/*
 * Lists each call the gate stopped, showing its action, reason and formatted time, with per-number
 * buttons that move the number between the block and VIP lists in store. Each entry's
 * numberDisplay is first checked with CallGateStore.normalizeNumber, and entries that fail it get
 * no actions. For the rest, list membership chooses the primary button: Unblock when blocked, a
 * disabled On VIP marker when already VIP, and otherwise Allow (VIP). A secondary Block forever
 * button appears whenever the number is not blocked. Membership is read from store during
 * composition, not from state.
 */
package com.eldafen.app.ui.callgate

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.eldafen.app.data.CallGateState
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidYellow
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Calls the gate blocked or silenced.
 * Unblock removes a permanent block; Block forever adds one.
 * Allow (VIP) marks a stopped number as VIP; “On VIP” if already allowed.
 */
class CallGateStoppedNumbersContent(
    private val state: State<CallGateState>,
    private val store: CallGateStore,
    private val timeFormat: SimpleDateFormat,
    private val context: Context,
) {
    @Composable
    operator fun invoke() {
        VoidSubtitle(
            "Incoming calls the gate blocked or silenced. " +
                "Unblock removes a permanent block; " +
                "Allow (VIP) lets that number full-ring next time.",
            color = VoidDim,
        )

        if (state.value.stoppedNumbers.isEmpty()) {
            VoidBody("When the gate blocks a real number, it shows here.")
        } else {
            state.value.stoppedNumbers.forEach { e ->
                val dialable = com.eldafen.app.data.CallGateStore.normalizeNumber(e.numberDisplay) != null
                // Membership is checked only for dialable entries, so blocked and vip stay false
                // for text that does not normalize.
                val blocked = dialable && store.isBlocked(e.numberDisplay)
                val vip = dialable && store.isVip(e.numberDisplay)
                NumberActionRow(
                    title = e.numberDisplay,
                    subtitle = "${e.action} · ${e.reason} · ${timeFormat.format(Date(e.atMs))}",
                    actionLabel = when {
                        !dialable -> null
                        // blocked is tested before vip, so a number on both lists shows Unblock,
                        // stays enabled, and gets no Block forever button.
                        blocked -> "Unblock"
                        vip -> "On VIP"
                        else -> "Allow (VIP)"
                    },
                    actionColor = when {
                        // Only blocked changes the colour. The vip and default branches both give
                        // neon green, and undialable rows fall to the default.
                        blocked -> VoidYellow
                        vip -> VoidNeonGreen
                        else -> VoidNeonGreen
                    },
                    actionEnabled = dialable && (blocked || !vip),
                    onAction = when {
                        !dialable -> null
                        blocked -> {
                            {
                                // Removes the permanent block only; the toast wording notes that
                                // other gate rules may still stop the number.
                                store.removeBlockedNumber(e.numberDisplay)
                                Toast.makeText(
                                    context,
                                    "Unblocked — can ring again if not unknown/quiet",
                                    Toast.LENGTH_SHORT,
                                ).show()
                            }
                        }
                        vip -> null
                        else -> {
                            {
                                // The contact name is looked up at click time, and the toast
                                // appears only when addVipNumber returns true.
                                val name = CallGateContacts.lookupDisplayName(context, e.numberDisplay)
                                if (store.addVipNumber(e.numberDisplay, name)) {
                                    Toast.makeText(
                                        context,
                                        "VIP — will ring next time",
                                        Toast.LENGTH_SHORT,
                                    ).show()
                                }
                            }
                        }
                    },
                    secondaryActionLabel = if (dialable && !blocked) "Block forever" else null,
                    onSecondaryAction = if (dialable && !blocked) {
                        {
                            // The confirmation toast follows addBlockedNumber whatever it returns.
                            store.addBlockedNumber(
                                e.numberDisplay,
                                CallGateContacts.lookupDisplayName(context, e.numberDisplay),
                            )
                            Toast.makeText(context, "Blocked forever", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        null
                    },
                )
            }
        }
    }
}
