package com.eldafen.app.ui.callgate

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.eldafen.app.engine.callgate.CallGateInbox
import com.eldafen.app.engine.callgate.CallGateReactions

internal class MessageItemContent(
    private val items: List<CallGateInbox.Message>,
    private val textSecondary: Color,
    private val chipBg: Color,
    private val messages: MutableState<List<CallGateInbox.Message>>,
    private val reactionTick: MutableState<Int>,
    private val context: Context,
    private val addr: String,
    private val sentBubble: Color,
    private val receivedBubble: Color,
    private val palette: MessagesPalette,
    private val reactTarget: MutableState<CallGateInbox.Message?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val m = items[index]
        // The previous date is read from messages.value, so it must hold the same order and
        // indices as items. -1 marks the first item, which has no predecessor.
        val prevMs = if (index > 0) messages.value[index - 1].dateMs else -1L
        if (!sameCalendarDay(prevMs, m.dateMs)) {
            DaySeparatorChip(
                label = dayHeaderLabel(m.dateMs),
                textSecondary = textSecondary,
                chipBg = chipBg,
            )
        }
        // Types 2, 4 and 5 count as the user's own messages. They are end-aligned and use the sent
        // colours.
        val mine = m.type == 2 || m.type == 4 || m.type == 5
        // Reading the tick state here makes this item recompose whenever the tick changes.
        // quickReact receives the same state.
        val i = reactionTick.value
        // Re-read the stored reaction whenever the reaction tick changes.
        val reaction = remember(m.id, i) { CallGateReactions.get(context, m.id, addr) }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (mine) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The callbacks are remembered so each recomposition reuses the same lambda until the
            // message, context or address changes.
            ChatBubble(
                msg = m,
                mine = mine,
                reaction = reaction,
                sentBubble = sentBubble,
                receivedBubble = receivedBubble,
                textPrimary = palette.bubbleText(mine),
                textMuted = palette.bubbleMeta(mine),
                chipBg = chipBg,
                onOpenReactSheet = remember(m) { { reactTarget.value = m } },
                onQuickReact = remember(context, m, addr) {
                    { quickReact(context, m, addr, reactionTick) }
                },
            )
        }
    }
}
