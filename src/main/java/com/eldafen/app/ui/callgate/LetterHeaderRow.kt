package com.eldafen.app.ui.callgate

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Lazy-list item that shows one letter as a full-width section header above the contacts filed
 * under it.
 */
internal class LetterHeaderRow(
    private val letter: Char,
    private val letterHeaderBg: Color,
    private val accent: Color,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope) {
        Text(
            letter.toString(),
            modifier = Modifier
                .fillMaxWidth()
                .background(letterHeaderBg)
                .padding(horizontal = 20.dp, vertical = 6.dp),
            color = accent,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
