package com.eldafen.app.ui.callgate

import androidx.compose.runtime.MutableState
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateInbox

/** Unblock an entry from the Blocked list. */
private class UnblockFromListAction(
    private val entry: BlockedEntry,
    private val store: CallGateStore,
    private val threads: MutableState<List<CallGateInbox.Thread>>,
    private val blocklistTick: MutableState<Int>,
    private val status: MutableState<String>,
) : () -> Unit {
    /**
     * Only the entry's address is passed on; the store and the three states go unchanged to
     * unblockFromList.
     */
    override fun invoke() = unblockFromList(store, threads, blocklistTick, status, entry.address)
}
