/*
 * Groups fixed dp sizes for avatars, header and chip icons, the fab and the minimum row height,
 * with one preset supplied by the companion factory.
 */
package com.eldafen.app.ui.callgate

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Messages layout metrics (logical dp).
 */
data class MessagesMetrics(
    val avatarInbox: Dp,
    val avatarChat: Dp,
    val avatarCompose: Dp,
    val avatarBlocked: Dp,
    val headerIcon: Dp,
    val mediaChipIcon: Dp,
    val fabSize: Dp,
    val rowMinHeight: Dp,
) {
    companion object {
        /**
         * Inbox and blocked avatars share 56 dp, while chat avatars are smaller at 44 dp.
         */
        fun classic() = MessagesMetrics(
            avatarInbox = 56.dp,
            avatarChat = 44.dp,
            avatarCompose = 52.dp,
            avatarBlocked = 56.dp,
            headerIcon = 24.dp,
            mediaChipIcon = 30.dp,
            fabSize = 60.dp,
            rowMinHeight = 76.dp,
        )
    }
}
