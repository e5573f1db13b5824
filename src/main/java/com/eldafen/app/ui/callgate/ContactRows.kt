package com.eldafen.app.ui.callgate

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import com.eldafen.app.engine.callgate.CallGateContacts

/**
 * Draws the contact row for index i of items; tapping it selects that hit.
 */
internal class ContactRows(
    private val items: List<Any?>,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val keyboard: SoftwareKeyboardController?,
    private val onPickContact: (CallGateContacts.ContactHit) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, i: Int) {
        // Every entry must be a ContactHit; a null or any other type throws here.
        val hit = items[i] as CallGateContacts.ContactHit
        ContactPickRow(
            name = hit.name,
            phoneDisplay = hit.number,
            textPrimary = textPrimary,
            textSecondary = textSecondary,
            avatarSize = 52.dp
        ) {
            // The keyboard controller may be null; it goes to selectHit with the pick callback.
            selectHit(keyboard,onPickContact,hit)
        }
    }
}
