package com.eldafen.app.ui.callgate

import androidx.compose.runtime.MutableState

private class OpenBlockedThreadAction(
    private val entry: BlockedEntry,
    private val openThreadId: MutableState<Long>,
    private val openAddress: MutableState<String>,
    private val showBlockedList: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Sets both the thread id and the address before closing the Blocked list.
        openThreadId.value = entry.threadId; openAddress.value = entry.address; showBlockedList.value = false
    }
}
