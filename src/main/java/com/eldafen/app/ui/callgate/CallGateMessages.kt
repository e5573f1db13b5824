package com.eldafen.app.ui.callgate

import android.content.Context
import android.provider.Telephony
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateContacts
import com.eldafen.app.engine.callgate.CallGateInbox
import com.eldafen.app.engine.callgate.CallGateReactions
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One row of the Blocked list: a blocked number and, when there is one, its thread. */
data class BlockedEntry(
    val threadId: Long,
    val address: String,
    val title: String,
    val subtitle: String?,
    val snippet: String?,
    val dateMs: Long,
)

/** Text colours of the Blocked list's actions. */
internal object VoidText {
    val PrimaryBone = Color(0xFFEDE6D6)
    val Muted = Color(0xFF9A9A9A)
}

/** Message text scale of the open thread (stored zoom × live pinch). */
private val LocalMessageZoom = compositionLocalOf { 1f }

private val REACTIONS = listOf("\u2764\uFE0F", "\uD83D\uDC4D", "\uD83D\uDE02", "\uD83D\uDE2E", "\uD83D\uDE22", "\uD83D\uDE4F")

/**
 * The Inbox tab: conversation list with search, the open thread (bubbles, reactions, pinch zoom,
 * ⋮ menu, reply), the Blocked list and the new-message contact picker.
 */
@Composable
internal fun CallGateMessages(onOpenCallGate: (() -> Unit)?) {
    val context = LocalContext.current
    val store = remember { CallGateStore.get(context) }
    val scope = rememberCoroutineScope()
    val palette = remember { MessagesPalette.of(store.messagesDarkTheme()) }
    val metrics = remember { MessagesMetrics.classic() }
    val threads = remember { mutableStateOf(emptyList<CallGateInbox.Thread>()) }
    val messages = remember { mutableStateOf(emptyList<CallGateInbox.Message>()) }
    val openThreadId = remember { mutableStateOf(0L) }
    val openAddress = remember { mutableStateOf("") }
    val status = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val blocklistTick = remember { mutableStateOf(0) }
    val reactionTick = remember { mutableStateOf(0) }
    val reactTarget = remember { mutableStateOf<CallGateInbox.Message?>(null) }
    val threadMenu = remember { mutableStateOf(false) }
    val showBlockedList = remember { mutableStateOf(false) }
    val composing = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf("") }
    val messageTextZoom = remember { mutableFloatStateOf(store.messageTextScale()) }
    val pinchLive = remember { mutableFloatStateOf(1f) }
    val showZoomHud = remember { mutableStateOf(false) }
    val zoomHudToken = remember { mutableStateOf(0) }
    val msgListState = rememberLazyListState()
    val keyboard = LocalSoftwareKeyboardController.current
    val effectiveZoom = messageTextZoom.floatValue * pinchLive.floatValue

    // Blocked senders' threads live in the Blocked list, not here.
    LaunchedEffect(blocklistTick.value) {
        loading.value = true
        threads.value = withContext(Dispatchers.IO) { CallGateInbox.threads(context).filterNot { store.isBlocked(it.address) } }
        loading.value = false
    }
    LaunchedEffect(openThreadId.value, openAddress.value) {
        if (openAddress.value.isBlank()) return@LaunchedEffect
        messages.value = withContext(Dispatchers.IO) { CallGateInbox.messages(context, openThreadId.value, openAddress.value) }
        scrollToNewest(msgListState, messages.value.size)
    }
    LaunchedEffect(zoomHudToken.value) { hideZoomHudWhenSettled(zoomHudToken, pinchLive, showZoomHud) }
    BackHandler(enabled = openAddress.value.isNotBlank() || showBlockedList.value || composing.value) {
        when {
            showBlockedList.value -> showBlockedList.value = false
            composing.value -> composing.value = false
            else -> closeThread(openAddress, openThreadId, messages)
        }
    }
    val onPickContact: (CallGateContacts.ContactHit) -> Unit = { hit ->
        composing.value = false
        searchQuery.value = ""
        val th = threads.value.firstOrNull { CallGateStore.numbersMatch(it.address, hit.number) }
        messages.value = emptyList()
        openThreadId.value = th?.threadId ?: 0L
        openAddress.value = th?.address ?: hit.number
    }

    Column(Modifier.fillMaxSize().background(palette.surface)) {
        if (status.value.isNotEmpty()) {
            Text(status.value, color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
        }
        when {
            showBlockedList.value -> BlockedList(
                store, metrics, palette, threads, blocklistTick, status, messages, openThreadId, openAddress, showBlockedList,
            )
            composing.value -> NewMessagePicker(palette, searchQuery, composing, keyboard, onPickContact)
            openAddress.value.isNotBlank() -> {
                val addr = openAddress.value
                val title = threads.value.firstOrNull { it.address == addr }?.name
                    ?: CallGateContacts.lookupDisplayName(context, addr) ?: addr
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    TextButton(onClick = { closeThread(openAddress, openThreadId, messages) }) { Text("\u2190", color = palette.textPrimary) }
                    AvatarCircle(title, metrics.avatarChat)
                    Spacer(Modifier.width(10.dp))
                    Text(title, color = palette.textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Box {
                        TextButton(onClick = { threadMenu.value = true }) { Text("\u22EE", color = palette.textPrimary, fontSize = 20.sp) }
                        DropdownMenu(expanded = threadMenu.value, onDismissRequest = { threadMenu.value = false }) {
                            CallGateInboxMenuContent(
                                store, addr, context, scope, onOpenCallGate, msgListState, threadMenu, threads,
                                blocklistTick, status, openAddress, openThreadId, messages, loading, palette.textPrimary,
                                effectiveZoom, messageTextZoom, pinchLive, showZoomHud, zoomHudToken,
                            )
                        }
                    }
                }
                CompositionLocalProvider(LocalMessageZoom provides effectiveZoom) {
                    LazyColumn(
                        state = msgListState,
                        modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 10.dp)
                            .pinchToZoom(store, messageTextZoom, pinchLive, showZoomHud, zoomHudToken),
                    ) {
                        itemsIndexed(messages.value, key = { _, m -> m.id }) { index, m ->
                            MessageItem(
                                index, m, messages, palette.textSecondary, palette.chipBg, reactionTick, context, addr,
                                palette.sentBubble, palette.receivedBubble, palette, reactTarget,
                            )
                        }
                    }
                }
                if (showZoomHud.value) {
                    Text("Text ${(effectiveZoom * 100).roundToInt()}%", color = palette.textSecondary, fontSize = 12.sp, modifier = Modifier.align(Alignment.CenterHorizontally))
                }
                reactTarget.value?.let { m ->
                    // The react sheet: one tap sets that reaction, the last item clears it.
                    Row(Modifier.fillMaxWidth().background(palette.menuBg).padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                        REACTIONS.forEach { emoji ->
                            Text(emoji, fontSize = 22.sp, modifier = Modifier.clickable {
                                CallGateReactions.set(context, m.id, addr, emoji)
                                reactionTick.value++
                                reactTarget.value = null
                            })
                        }
                        Text("\u2715", color = palette.textSecondary, fontSize = 20.sp, modifier = Modifier.clickable {
                            CallGateReactions.set(context, m.id, addr, null)
                            reactionTick.value++
                            reactTarget.value = null
                        })
                    }
                }
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft.value,
                        onValueChange = { draft.value = it },
                        placeholder = { Text("Text message") },
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(
                        onClick = {
                            val body = draft.value.trim()
                            if (body.isNotEmpty()) scope.launch {
                                val ok = withContext(Dispatchers.IO) { CallGateInbox.send(context, addr, body) }
                                if (ok) {
                                    draft.value = ""
                                    status.value = "Sent"
                                    refreshThread(context, scope, openThreadId, threads, msgListState, loading, messages, addr)
                                } else {
                                    status.value = "Send failed"
                                }
                            }
                        },
                    ) { Text("Send", color = palette.accentBlue) }
                }
            }
            else -> {
                Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = searchQuery.value,
                        onValueChange = { searchQuery.value = it },
                        placeholder = { Text("Search conversations") },
                        singleLine = true,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { showBlockedList.value = true }) { Text("Blocked", color = palette.textSecondary) }
                    TextButton(onClick = { searchQuery.value = ""; composing.value = true }) { Text("New", color = palette.accentBlue) }
                }
                val q = searchQuery.value.trim()
                val shown = threads.value.filter {
                    q.isEmpty() || it.address.contains(q) || it.name?.contains(q, ignoreCase = true) == true ||
                        it.snippet.contains(q, ignoreCase = true)
                }
                LazyColumn(Modifier.fillMaxSize()) {
                    if (shown.isEmpty() && q.isNotEmpty()) {
                        item {
                            // The text quotes the query as typed, untrimmed. Reading searchQuery.value here makes the
                            // row recompose whenever the query changes.
                            Text("No conversations match “${searchQuery.value}”",
                                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                                color = palette.textSecondary, fontSize = 13.sp)
                        }
                    } else if (threads.value.isEmpty() && !loading.value) {
                        item {
                            Text("No conversations yet", modifier = Modifier.padding(20.dp), color = palette.textSecondary, fontSize = 13.sp)
                        }
                    }
                    items(shown, key = { "${it.threadId}|${it.address}" }) { th ->
                        ThreadItem(th, palette.textPrimary, palette.textSecondary, metrics, scope, context, messages, threads, openThreadId, openAddress)
                    }
                }
            }
        }
    }
}

private fun closeThread(
    openAddress: MutableState<String>,
    openThreadId: MutableState<Long>,
    messages: MutableState<List<CallGateInbox.Message>>,
) {
    openAddress.value = ""
    openThreadId.value = 0L
    messages.value = emptyList()
}

/**
 * Two-finger pinch scales the message text live ([pinchLive]); on release the scale is folded
 * into [messageTextZoom] and saved. One finger still scrolls the list.
 */
private fun Modifier.pinchToZoom(
    store: CallGateStore,
    messageTextZoom: MutableFloatState,
    pinchLive: MutableFloatState,
    showZoomHud: MutableState<Boolean>,
    zoomHudToken: MutableState<Int>,
): Modifier = pointerInput(Unit) {
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        do {
            val event = awaitPointerEvent()
            if (event.changes.count { it.pressed } >= 2) {
                val z = event.calculateZoom()
                if (z != 1f) {
                    pinchLive.floatValue *= z
                    showZoomHud.value = true
                    event.changes.forEach { it.consume() }
                }
            }
        } while (event.changes.any { it.pressed })
        if (pinchLive.floatValue != 1f) {
            val scale = (messageTextZoom.floatValue * pinchLive.floatValue)
                .coerceIn(CallGateStore.MESSAGE_TEXT_SCALE_MIN, CallGateStore.MESSAGE_TEXT_SCALE_MAX)
            messageTextZoom.floatValue = scale
            pinchLive.floatValue = 1f
            store.setMessageTextScale(scale)
            zoomHudToken.value++
        }
    }
}

/** One inbox row. The click handler is remembered per thread. */
@Composable
private fun ThreadItem(
    th: CallGateInbox.Thread,
    textPrimary: Color,
    textSecondary: Color,
    metrics: MessagesMetrics,
    scope: CoroutineScope,
    context: Context,
    messages: MutableState<List<CallGateInbox.Message>>,
    threads: MutableState<List<CallGateInbox.Thread>>,
    openThreadId: MutableState<Long>,
    openAddress: MutableState<String>,
) {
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
    ThreadRow(th, textPrimary, textSecondary, avatarInbox = metrics.avatarInbox, onClick = onClick)
}

@Composable
private fun ThreadRow(
    th: CallGateInbox.Thread,
    textPrimary: Color,
    textSecondary: Color,
    avatarInbox: Dp,
    onClick: () -> Unit,
) {
    val title = th.name ?: th.address
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AvatarCircle(title, avatarInbox)
        Spacer(Modifier.width(14.dp))
        Column(Modifier.weight(1f)) {
            Text(
                title,
                color = textPrimary,
                fontSize = 16.sp,
                fontWeight = if (th.unread > 0) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(th.snippet.replace('\n', ' '), color = textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            if (th.dateMs > 0L) Text(relativeTime(th.dateMs), color = textSecondary, fontSize = 12.sp)
            if (th.unread > 0) Text("${th.unread} new", color = textPrimary, fontSize = 11.sp, fontWeight = FontWeight.Bold)
        }
    }
}

@Composable
private fun MessageItem(
    index: Int,
    m: CallGateInbox.Message,
    messages: MutableState<List<CallGateInbox.Message>>,
    textSecondary: Color,
    chipBg: Color,
    reactionTick: MutableState<Int>,
    context: Context,
    addr: String,
    sentBubble: Color,
    receivedBubble: Color,
    palette: MessagesPalette,
    reactTarget: MutableState<CallGateInbox.Message?>,
) {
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
    val mine = m.type == Telephony.Sms.MESSAGE_TYPE_SENT ||
        m.type == Telephony.Sms.MESSAGE_TYPE_OUTBOX ||
        m.type == Telephony.Sms.MESSAGE_TYPE_FAILED
    // Reading the tick state here makes this item recompose whenever the tick changes.
    // quickReact receives the same state.
    val tick = reactionTick.value
    // Re-read the stored reaction whenever the reaction tick changes.
    val reaction = remember(m.id, tick) { CallGateReactions.get(context, m.id, addr) }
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

/** Long press opens the react sheet; double tap sets or clears the quick reaction. */
@Composable
private fun ChatBubble(
    msg: CallGateInbox.Message,
    mine: Boolean,
    reaction: String?,
    sentBubble: Color,
    receivedBubble: Color,
    textPrimary: Color,
    textMuted: Color,
    chipBg: Color,
    onOpenReactSheet: () -> Unit,
    onQuickReact: () -> Unit,
) {
    val zoom = LocalMessageZoom.current
    Column(horizontalAlignment = if (mine) Alignment.End else Alignment.Start, modifier = Modifier.padding(vertical = 3.dp)) {
        Column(
            Modifier
                .widthIn(max = 300.dp)
                .background(if (mine) sentBubble else receivedBubble, RoundedCornerShape(16.dp))
                .pointerInput(msg.id) {
                    detectTapGestures(onLongPress = { onOpenReactSheet() }, onDoubleTap = { onQuickReact() })
                }
                .padding(horizontal = 12.dp, vertical = 8.dp),
        ) {
            Text(msg.body, color = textPrimary, fontSize = 15.sp * zoom)
            Text(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(msg.dateMs)), color = textMuted, fontSize = 11.sp)
        }
        if (reaction != null) {
            Text(reaction, fontSize = 14.sp, modifier = Modifier.background(chipBg, RoundedCornerShape(10.dp)).padding(horizontal = 6.dp, vertical = 2.dp))
        }
    }
}

/** Sets the quick reaction on [m], or clears it when it is already set. */
private fun quickReact(context: Context, m: CallGateInbox.Message, addr: String, reactionTick: MutableState<Int>) {
    val cur = CallGateReactions.get(context, m.id, addr)
    CallGateReactions.set(context, m.id, addr, if (cur == CallGateReactions.QUICK) null else CallGateReactions.QUICK)
    reactionTick.value++
}

@Composable
private fun DaySeparatorChip(label: String, textSecondary: Color, chipBg: Color) {
    Box(Modifier.fillMaxWidth().padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
        Text(label, color = textSecondary, fontSize = 12.sp, modifier = Modifier.background(chipBg, RoundedCornerShape(10.dp)).padding(horizontal = 10.dp, vertical = 3.dp))
    }
}

/** False when [a] is -1 (no previous message). */
private fun sameCalendarDay(a: Long, b: Long): Boolean {
    if (a < 0L) return false
    val ca = Calendar.getInstance().apply { timeInMillis = a }
    val cb = Calendar.getInstance().apply { timeInMillis = b }
    return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) && ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR)
}

private fun dayHeaderLabel(ms: Long): String {
    val now = System.currentTimeMillis()
    return when {
        sameCalendarDay(now, ms) -> "Today"
        sameCalendarDay(now - 86_400_000L, ms) -> "Yesterday"
        else -> SimpleDateFormat("EEE, MMM d, yyyy", Locale.getDefault()).format(Date(ms))
    }
}

/** "now", minutes, today's time, or the date. */
private fun relativeTime(ms: Long): String {
    val d = System.currentTimeMillis() - ms
    return when {
        d in 0 until 60_000L -> "now"
        d in 0 until 3_600_000L -> "${d / 60_000L}m"
        sameCalendarDay(System.currentTimeMillis(), ms) -> SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(ms))
        else -> SimpleDateFormat("MMM d", Locale.getDefault()).format(Date(ms))
    }
}

/** A circle with the first letter or digit of [title]. */
@Composable
private fun AvatarCircle(title: String, size: Dp) {
    val hues = listOf(Color(0xFF7B2FBE), Color(0xFF0090CC), Color(0xFF0B7A3B), Color(0xFFCC4400), Color(0xFF5B3FA0))
    Box(
        Modifier.size(size).background(hues[(title.hashCode() and 0x7FFFFFFF) % hues.size], CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Text(title.firstOrNull { it.isLetterOrDigit() }?.uppercase() ?: "#", color = Color.White, fontSize = (size.value * 0.4f).sp)
    }
}

// ---- Blocked list ----

@Composable
private fun BlockedList(
    store: CallGateStore,
    metrics: MessagesMetrics,
    palette: MessagesPalette,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
    messages: MutableState<List<CallGateInbox.Message>>,
    openThreadId: MutableState<Long>,
    openAddress: MutableState<String>,
    showBlockedList: MutableState<Boolean>,
) {
    val context = LocalContext.current
    val entries = remember { mutableStateOf(emptyList<BlockedEntry>()) }
    LaunchedEffect(blocklistTick.value) {
        entries.value = withContext(Dispatchers.IO) {
            val all = CallGateInbox.threads(context)
            store.blockedNumbers().sorted().map { num ->
                val th = all.firstOrNull { CallGateStore.numbersMatch(it.address, num) }
                val title = store.blockedTitle(num, th?.name)
                BlockedEntry(th?.threadId ?: 0L, th?.address ?: num, title, if (title != num) num else null, th?.snippet, th?.dateMs ?: 0L)
            }
        }
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { showBlockedList.value = false }) { Text("\u2190", color = palette.textPrimary) }
        Text("Blocked", color = palette.textPrimary, fontSize = 16.sp)
    }
    LazyColumn(Modifier.fillMaxSize()) {
        if (entries.value.isEmpty()) {
            item { Text("No blocked numbers", modifier = Modifier.padding(20.dp), color = palette.textSecondary, fontSize = 13.sp) }
        }
        items(entries.value, key = { it.address }) { e ->
            CallGateBlockedThreadItem(
                e, metrics, palette.textPrimary, palette.textSecondary, store, threads, blocklistTick, status,
                messages, openThreadId, openAddress, showBlockedList,
            )
        }
    }
}

/**
 * Shared screen state is passed in so the row's handlers can update the thread list, status,
 * blocklist tick and the open thread.
 */
@Composable
private fun CallGateBlockedThreadItem(
    e: BlockedEntry,
    metrics: MessagesMetrics,
    textPrimary: Color,
    textSecondary: Color,
    store: CallGateStore,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
    messages: MutableState<List<CallGateInbox.Message>>,
    openThreadId: MutableState<Long>,
    openAddress: MutableState<String>,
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

/** Opens a blocked entry's thread with its old bubbles cleared first. */
private fun openBlockedThread(
    e: BlockedEntry,
    messages: MutableState<List<CallGateInbox.Message>>,
    openThreadId: MutableState<Long>,
    openAddress: MutableState<String>,
    showBlockedList: MutableState<Boolean>,
) {
    messages.value = emptyList()
    openBlockedAddress(e, openThreadId, openAddress, showBlockedList)
}

private fun openBlockedAddress(
    entry: BlockedEntry,
    openThreadId: MutableState<Long>,
    openAddress: MutableState<String>,
    showBlockedList: MutableState<Boolean>,
) {
    // Sets both the thread id and the address before closing the Blocked list.
    openThreadId.value = entry.threadId; openAddress.value = entry.address; showBlockedList.value = false
}

/**
 * Only the entry's address is passed on; the store and the three states go unchanged to
 * unblockFromList.
 */
private fun unblockContact(
    entry: BlockedEntry,
    store: CallGateStore,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
) = unblockFromList(store, threads, blocklistTick, status, entry.address)

// ---- Thread actions (the ⋮ menu) ----

/** Unblocks [address]; the tick reloads the thread list, which shows its thread again. */
internal fun unblockFromList(
    store: CallGateStore,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
    address: String,
) {
    store.removeBlockedNumber(address)
    blocklistTick.value++
    status.value = "Unblocked $address"
}

/** Blocks the open thread's sender, drops the thread from the list and closes it. */
internal fun moveToBlocked(
    context: Context,
    store: CallGateStore,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
    openAddress: MutableState<String>,
    openThreadId: MutableState<Long>,
    messages: MutableState<List<CallGateInbox.Message>>,
    threadMenu: MutableState<Boolean>,
    addr: String,
) {
    threadMenu.value = false
    if (!store.addBlockedNumber(addr, CallGateContacts.lookupDisplayName(context, addr))) {
        status.value = "Can't block $addr"
        return
    }
    threads.value = threads.value.filterNot { it.address == addr || CallGateStore.numbersMatch(it.address, addr) }
    blocklistTick.value++
    status.value = "Blocked $addr"
    closeThread(openAddress, openThreadId, messages)
}

/**
 * Deletes the open thread's texts. Without the default-SMS role the provider refuses, and the
 * wipe is queued (`vw callgate pending` finishes it).
 */
internal fun wipeOpenThread(
    scope: CoroutineScope,
    openAddress: MutableState<String>,
    openThreadId: MutableState<Long>,
    status: MutableState<String>,
    context: Context,
    messages: MutableState<List<CallGateInbox.Message>>,
    loading: MutableState<Boolean>,
    threads: MutableState<List<CallGateInbox.Thread>>,
) {
    val addr = openAddress.value
    val id = openThreadId.value
    scope.launch {
        loading.value = true
        val n = withContext(Dispatchers.IO) { CallGateInbox.wipe(context, addr, id) }
        loading.value = false
        if (n < 0) {
            CallGateStore.get(context).setPendingWipe(addr, false)
            status.value = "Not the default SMS app — wipe queued"
        } else {
            threads.value = threads.value.filterNot { it.address == addr || (id > 0L && it.threadId == id) }
            closeThread(openAddress, openThreadId, messages)
            status.value = "Wiped $n message(s)"
        }
    }
}

/** Reloads the open thread and the thread list, then scrolls to the newest message. */
internal fun refreshThread(
    context: Context,
    scope: CoroutineScope,
    openThreadId: MutableState<Long>,
    threads: MutableState<List<CallGateInbox.Thread>>,
    msgListState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<CallGateInbox.Message>>,
    addr: String,
) {
    scope.launch {
        loading.value = true
        val store = CallGateStore.get(context)
        val (m, t) = withContext(Dispatchers.IO) {
            CallGateInbox.messages(context, openThreadId.value, addr) to
                CallGateInbox.threads(context).filterNot { store.isBlocked(it.address) }
        }
        messages.value = m
        threads.value = t
        loading.value = false
        scrollToNewest(msgListState, m.size)
    }
}

/** Scrolls to the last of [count] messages once the list has laid them out. */
private suspend fun scrollToNewest(state: LazyListState, count: Int) {
    if (count == 0) return
    snapshotFlow { state.layoutInfo.totalItemsCount }.first { it == count }
    state.scrollToItem(count - 1)
}

@Composable
internal fun BlockMenuLabel(store: CallGateStore, addr: String) {
    Text(if (store.isBlocked(addr)) "Unblock" else "Block")
}

@Composable
internal fun BlockMenuIcon() = Icon(Icons.Filled.Block, contentDescription = null)

@Composable
internal fun WipeThreadMenuLabel() = Text("Wipe thread")

@Composable
internal fun WipeThreadMenuIcon() = Icon(Icons.Filled.DeleteForever, contentDescription = null)

@Composable
internal fun OpenCallGateMenuLabel() = Text("Open Call Gate")

@Composable
internal fun OpenCallGateMenuIcon() = Icon(Icons.Filled.Shield, contentDescription = null)

@Composable
internal fun RefreshMenuLabel(textPrimary: Color) = Text("Refresh", color = textPrimary)

@Composable
internal fun RefreshMenuIcon(textPrimary: Color) = Icon(Icons.Filled.Refresh, contentDescription = null, tint = textPrimary)

@Composable
internal fun ZoomMenuLabel(effectiveZoom: Float, messageTextZoom: MutableFloatState, pinchLive: MutableFloatState) {
    Text("Text size ${(effectiveZoom * 100).roundToInt()}% · reset")
}

// ---- New message ----

@Composable
private fun NewMessagePicker(
    palette: MessagesPalette,
    searchQuery: MutableState<String>,
    composing: MutableState<Boolean>,
    keyboard: SoftwareKeyboardController?,
    onPickContact: (CallGateContacts.ContactHit) -> Unit,
) {
    val context = LocalContext.current
    val q = searchQuery.value.trim()
    val hits = remember { mutableStateOf(emptyList<CallGateContacts.ContactHit>()) }
    LaunchedEffect(q) { hits.value = withContext(Dispatchers.IO) { CallGateContacts.search(context, q, 500) } }
    Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        TextButton(onClick = { composing.value = false }) { Text("\u2190", color = palette.textPrimary) }
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            placeholder = { Text("To: name or number") },
            singleLine = true,
            modifier = Modifier.weight(1f),
        )
    }
    // Contacts under A–Z headers; anything not starting with a letter files under #.
    val groups = hits.value.groupBy { h -> h.name.firstOrNull()?.uppercaseChar()?.takeIf { it.isLetter() } ?: '#' }.toSortedMap()
    LazyColumn(Modifier.fillMaxSize()) {
        groups.forEach { (letter, list) ->
            item(key = "h$letter") {
                Text(
                    letter.toString(),
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(palette.letterHeaderBg)
                        .padding(horizontal = 20.dp, vertical = 6.dp),
                    color = palette.accentBlue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            items(list, key = { "c${it.number}" }) { hit ->
                ContactPickRow(
                    name = hit.name,
                    phoneDisplay = hit.number,
                    textPrimary = palette.textPrimary,
                    textSecondary = palette.textSecondary,
                    avatarSize = 52.dp
                ) {
                    // The keyboard controller may be null; it goes to selectHit with the pick callback.
                    selectHit(keyboard,onPickContact,hit)
                }
            }
        }
        if (q.isNotEmpty()) {
            item(key = "add") {
                // The lambda reads searchQuery.value again on click instead of capturing q,
                // which would go stale.
                AddNewContactRow(q, palette.textPrimary, palette.textSecondary) {
                    CallGateContacts.openAddContact(context, searchQuery.value.trim())
                }
            }
        }
    }
}

@Composable
private fun ContactPickRow(name: String, phoneDisplay: String, textPrimary: Color, textSecondary: Color, avatarSize: Dp, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        AvatarCircle(name, avatarSize)
        Spacer(Modifier.width(14.dp))
        Column {
            Text(name, color = textPrimary, fontSize = 16.sp)
            Text(phoneDisplay, color = textSecondary, fontSize = 13.sp)
        }
    }
}

/** Hides the keyboard, then hands [hit] on. */
private fun selectHit(keyboard: SoftwareKeyboardController?, onPickContact: (CallGateContacts.ContactHit) -> Unit, hit: CallGateContacts.ContactHit) {
    keyboard?.hide()
    onPickContact(hit)
}

/** Add-new-contact row for the trimmed search text. */
@Composable
private fun AddNewContactRow(query: String, textPrimary: Color, textSecondary: Color, onAdd: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onAdd).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text("+", color = textPrimary, fontSize = 22.sp, modifier = Modifier.padding(end = 14.dp))
        Column {
            Text("Add new contact", color = textPrimary, fontSize = 16.sp)
            Text(query, color = textSecondary, fontSize = 13.sp)
        }
    }
}
