package com.eldafen.app.ui.callgate

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.eldafen.app.engine.callgate.CallGateContacts

/** Add-new-contact row for the trimmed search text. */
private class AddContactRow(
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val context: Context,
    private val searchQuery: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        val s = searchQuery.value.trim()
        // The lambda is keyed only on context, so it reads searchQuery.value again on click
        // instead of capturing s, which would go stale.
        val onAdd = remember(context) { { CallGateContacts.openAddContact(context, searchQuery.value.trim()) } }
        AddNewContactRow(s, textPrimary, textSecondary, onAdd)
    }
}
