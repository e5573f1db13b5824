package com.eldafen.app.ui.callgate

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.data.CallGateStore

/**
 * Shared screen state is passed in so the row's handlers can update the thread list, status,
 * blocklist tick and the open thread.
 */
@Composable
    private fun CallGateBlockedThreadItem(
        e: BlockedEntry,
        metrics: MessagesMetrics,
        textPrimary: androidx.compose.ui.graphics.Color,
        textSecondary: androidx.compose.ui.graphics.Color,
        store: CallGateStore,
        threads: MutableState<List<MessageThread>>,
        blocklistTick: MutableState<Int>,
        status: MutableState<String?>,
        messages: MutableState<List<SmsMessage>>,
        openThreadId: MutableState<Long?>,
        openAddress: MutableState<String?>,
        showBlockedList: MutableState<Boolean>,
    ) {
        Column {
            // Tapping anywhere on the row opens the blocked thread through openBlockedThread. The
            // Open button below uses openBlockedAddress instead.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { openBlockedThread(e, messages, openThreadId, openAddress, showBlockedList) }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarCircle(e.title, metrics.avatarBlocked)
                Spacer(Modifier.width(14.dp))
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                    Text(
                        e.title,
                        color = textPrimary,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Medium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    e.subtitle?.let {
                        Text(
                            it,
                            color = textSecondary,
                            fontSize = 12.sp,
                            maxLines = 1,
                        )
                    }
                    // Blank snippets are skipped. Newlines become spaces so the single line shows
                    // more of the message instead of stopping at the first line break.
                    e.snippet?.takeIf { it.isNotBlank() }?.let {
                        Text(
                            it.replace('\n', ' '),
                            color = textSecondary,
                            fontSize = 13.sp,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                // A dateMs of zero or less is treated as unknown, and no time is shown.
                if (e.dateMs > 0L) {
                    Text(
                        relativeTime(e.dateMs),
                        color = textSecondary,
                        fontSize = 12.sp,
                    )
                }
            }
            // The fixed 72dp start indent places the actions under the text column. It does not
            // follow metrics.avatarBlocked, so changing the avatar size can misalign them.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 72.dp, end = 16.dp, top = 0.dp, bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Unblock is offered for every entry, even those that cannot be opened.
                TextButton(
                    onClick = {
                        unblockContact(e, store, threads, blocklistTick, status)
                    },
                ) {
                    Text("Unblock", color = VoidText.PrimaryBone, fontSize = 12.sp)
                }
                // Only entries with a thread or a dialable address can be opened
                if (e.threadId > 0L || e.address.any { it.isDigit() }) {
                    // A sender address with no digits, such as an alphabetic name, gets no Open
                    // button unless the entry also has a thread id above zero.
                    TextButton(
                        onClick = {
                            openBlockedAddress(e, openThreadId, openAddress, showBlockedList)
                        },
                    ) {
                        Text("Open", color = VoidText.Muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
