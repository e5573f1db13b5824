package com.eldafen.app.ui.callgate

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private class NoMatchesRow(
    private val textSecondary: Color,
    private val searchQuery: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        // The text quotes the query as typed, untrimmed. Reading searchQuery.value here makes the
        // row recompose whenever the query changes.
        Text("No conversations match “${searchQuery.value}”",
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
            color = textSecondary, fontSize = 13.sp)
    }
}
