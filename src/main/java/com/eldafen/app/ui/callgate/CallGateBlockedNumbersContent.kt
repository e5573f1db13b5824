/*
 * Renders the permanent blocklist section. It has an entry row that adds a number to the blocklist
 * from either a picked contact or typed text. Below that is one row per blocked number, each with
 * an Unblock action. The typed text lives in the shared addNumber state, which the row edits and
 * the add handlers clear. contactsGranted decides whether the row offers matches or asks for
 * READ_CONTACTS through contactsLauncher. The list is drawn from state.value.blocklist, while
 * additions and removals go through store.
 */
package com.eldafen.app.ui.callgate

import android.Manifest
import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.eldafen.app.data.CallGateState
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.ui.components.VoidBody
import com.eldafen.app.ui.components.VoidSubtitle
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidPurple
import com.eldafen.app.ui.theme.VoidYellow

/** Permanent blocklist with a contact typeahead for adding numbers. */
class CallGateBlockedNumbersContent(
    private val contactsLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val store: CallGateStore,
    private val context: Context,
    private val addNumber: MutableState<String>,
    private val contactsGranted: MutableState<Boolean>,
    private val state: State<CallGateState>,
) {
    @Composable
    operator fun invoke() {
        VoidSubtitle(
            "Permanent block — type a name from your address book or enter a number by hand.",
            color = VoidDim,
        )
        // Both add paths go through store.addBlockedNumber and treat its Boolean result as
        // accepted or rejected. The input is cleared only when it returns true, and a rejected
        // pick leaves the text and shows nothing.
        ContactTypeaheadAddRow(
            number = addNumber.value,
            onNumber = { addNumber.value = it },
            actionLabel = "Block",
            actionColor = VoidPurple,
            matchBlue = VoidElectricBlue,
            contactsGranted = contactsGranted.value,
            onRequestContacts = {
                contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
            },
            onContactPicked = { hit ->
                if (store.addBlockedNumber(hit.number, hit.name)) {
                    addNumber.value = ""
                    Toast.makeText(context, "Blocked: ${hit.name}", Toast.LENGTH_SHORT).show()
                }
            },
            onAddTyped = {
                val raw = addNumber.value.trim()
                val nameHint = CallGateContacts.lookupDisplayName(context, raw)
                if (store.addBlockedNumber(raw, nameHint)) {
                    addNumber.value = ""
                } else {
                    // Any false return from addBlockedNumber is reported as an invalid number, and
                    // the typed text is kept so it can be corrected.
                    Toast.makeText(context, "Need a valid number", Toast.LENGTH_SHORT).show()
                }
            },
        )

        if (state.value.blocklist.isEmpty()) {
            VoidBody("No permanent blocks yet.")
        } else {
            // A name saved with the block takes precedence over a live contacts lookup. A blank
            // saved name still counts as known: for a saved name of "" the title falls back to
            // num, but the subtitle keeps the "num · permanent block" form rather than "On
            // permanent list".
            state.value.blocklist.forEach { num ->
                val name = store.blockedDisplayName(num)
                    ?: CallGateContacts.lookupDisplayName(context, num)
                val title = when {
                    name != null -> name.ifBlank { num }
                    else -> num
                }
                NumberActionRow(
                    title = title,
                    subtitle = if (name != null) "$num · permanent block" else "On permanent list",
                    actionLabel = "Unblock",
                    actionColor = VoidYellow,
                    onAction = {
                        store.removeBlockedNumber(num)
                        Toast.makeText(context, "Unblocked", Toast.LENGTH_SHORT).show()
                    },
                )
            }
        }
    }
}
