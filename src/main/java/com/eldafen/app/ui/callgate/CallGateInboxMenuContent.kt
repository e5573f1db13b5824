/*
 * Renders the open thread's overflow menu entries as a ColumnScope extension, so it has to be
 * placed inside a menu column. Every entry first closes the menu through threadMenu, then acts.
 * Most entries pass the shared MutableState holders for threads, messages, status and the open
 * thread on to helper functions. The zoom entry instead resets the text scale itself.
 */
package com.eldafen.app.ui.callgate

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateInbox
import kotlinx.coroutines.CoroutineScope

/** Inbox ⋮ menu actions for the open thread. */
@Composable
internal fun ColumnScope.CallGateInboxMenuContent(
    store: CallGateStore,
    addr: String,
    context: Context,
    scope: CoroutineScope,
    onOpenCallGate: (() -> Unit)?,
    msgListState: LazyListState,
    threadMenu: MutableState<Boolean>,
    threads: MutableState<List<CallGateInbox.Thread>>,
    blocklistTick: MutableState<Int>,
    status: MutableState<String>,
    openAddress: MutableState<String>,
    openThreadId: MutableState<Long>,
    messages: MutableState<List<CallGateInbox.Message>>,
    loading: MutableState<Boolean>,
    textPrimary: Color,
    effectiveZoom: Float,
    messageTextZoom: MutableFloatState,
    pinchLive: MutableFloatState,
    showZoomHud: MutableState<Boolean>,
    zoomHudToken: MutableState<Int>,
) {
    // Shared by every entry, so each action runs only after the menu has been dismissed.
    val closeThreadMenu = { threadMenu.value = false }
    // Both the label and the action check store.isBlocked(addr), so this entry toggles: a blocked
    // address is unblocked, and any other address is moved to the blocklist.
    DropdownMenuItem(
        text = { BlockMenuLabel(store, addr) },
        onClick = {
            closeThreadMenu()
            if (store.isBlocked(addr)) {
                unblockFromList(store, threads, blocklistTick, status, addr)
            } else {
                // This path also receives threadMenu and the open thread's address, id and
                // messages, which the unblock path does not get.
                moveToBlocked(
                    context, store, threads, blocklistTick, status,
                    openAddress, openThreadId, messages, threadMenu, addr,
                )
            }
        },
        leadingIcon = { BlockMenuIcon() },
    )
    // Wiping uses openAddress and openThreadId as read from state when clicked, not the addr
    // parameter.
    DropdownMenuItem(
        text = { WipeThreadMenuLabel() },
        onClick = {
            closeThreadMenu()
            wipeOpenThread(scope, openAddress, openThreadId, status, context, messages, loading, threads)
        },
        leadingIcon = { WipeThreadMenuIcon() },
    )
    // With no callback supplied, this entry is left out entirely.
    if (onOpenCallGate != null) {
        DropdownMenuItem(
            text = { OpenCallGateMenuLabel() },
            onClick = { closeThreadMenu(); onOpenCallGate() },
            leadingIcon = { OpenCallGateMenuIcon() },
        )
    }
    // Refresh gets the open thread id as well as addr, together with the list state and the
    // loading flag.
    DropdownMenuItem(
        text = { RefreshMenuLabel(textPrimary) },
        onClick = {
            closeThreadMenu()
            refreshThread(context, scope, openThreadId, threads, msgListState, loading, messages, addr)
        },
        leadingIcon = { RefreshMenuIcon(textPrimary) },
    )
    // Sets both the live pinch factor and the committed zoom to 1 and saves the scale through the
    // store. Bumping the token makes it nonzero, so hideZoomHudWhenSettled does not return early.
    DropdownMenuItem(
        text = {
            ZoomMenuLabel(effectiveZoom, messageTextZoom, pinchLive)
        },
        onClick = {
            closeThreadMenu()
            // Reset message zoom to 100% and flash the zoom HUD
            pinchLive.floatValue = 1f
            messageTextZoom.floatValue = 1f
            store.setMessageTextScale(1f)
            showZoomHud.value = true
            zoomHudToken.value++
        },
    )
}
