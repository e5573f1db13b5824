package com.eldafen.app.ui.callgate

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.eldafen.app.engine.callgate.CallGateContacts

/**
 * List item that offers to create a new contact from the trimmed search query.
 */
internal class AddNewContactItem(
    private val qTrim: String,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val context: Context,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        AddNewContactRow(qTrim, textPrimary, textSecondary) {
            // On tap, qTrim is handed to CallGateContacts.openAddContact with the context.
            CallGateContacts.openAddContact(context, qTrim)
        }
    }
}
