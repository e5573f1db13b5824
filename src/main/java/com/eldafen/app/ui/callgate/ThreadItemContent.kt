package com.eldafen.app.ui.callgate

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.eldafen.app.engine.callgate.CallGateInbox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** One inbox row. The click handler is remembered per thread. */
private class ThreadItemContent(
    private val items: List<Any>,
    private val textPrimary: Color,
    private val textSecondary: Color,
    private val metrics: MessagesMetrics,
    private val scope: CoroutineScope,
    private val context: Context,
    private val messages: MutableState<List<CallGateInbox.Message>>,
    private val threads: MutableState<List<CallGateInbox.Thread>>,
    private val openThreadId: MutableState<Long>,
    private val openAddress: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The cast throws ClassCastException if the item at this index is not a Thread.
        val th = items[index] as CallGateInbox.Thread
        val inboxAvatars = metrics.avatarInbox
        // Keyed on th, so a changed thread rebuilds the handler.
        val onClick = remember(th, scope, context) {
            {
                // Clear the old bubbles and reset this thread's unread count
                // right away, then mark it read on the IO dispatcher.
                messages.value = emptyList()
                // Id matches count only when th.threadId is positive, but an equal address always
                // matches. A thread with id 0 is cleared by address alone.
                threads.value = threads.value.map { t ->
                    if ((t.threadId == th.threadId && th.threadId > 0L) || t.address == th.address) t.copy(unread = 0) else t
                }
                openThreadId.value = th.threadId; openAddress.value = th.address
                scope.launch(Dispatchers.IO) { CallGateInbox.markThreadRead(context, th.address, th.threadId) }
                // Ends with Unit so the lambda is () -> Unit instead of returning the Job from
                // launch.
                Unit
            }
        }
        ThreadRow(th, textPrimary, textSecondary, avatarInbox = inboxAvatars, onClick = onClick)
    }
}
