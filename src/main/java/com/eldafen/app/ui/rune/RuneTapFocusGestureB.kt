/*
 * Listens for taps on this pointer input and hands each one to focusInput to focus the input.
 */
package com.eldafen.app.ui.rune

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

/**
 * Tap to focus the input and open the keyboard.
 */
internal suspend fun PointerInputScope.tapToFocusB(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
) {
    // Stays suspended while the pointer input is active; each tap passes the requester, keyboard,
    // scope and true.
    detectTapGestures(
        onTap = { focusInput(focusRequester, keyboard, scope, true) },
    )
}
