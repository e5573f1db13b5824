package com.eldafen.app.ui.rune

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import com.eldafen.app.engine.rune.RuneShellSession
import kotlinx.coroutines.CoroutineScope

private fun readClipboardText(context: Context): String? {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    if (!cm.hasPrimaryClip()) return null
    val clip = cm.primaryClip ?: return null
    // Only the first clip item is read.
    val item = clip.getItemAt(0) ?: return null
    return item.coerceToText(context)?.toString()
}

/** Puts the sanitized clipboard into the draft for review; nothing is sent. */
private fun pasteToDraft(
    context: Context,
    draft: MutableState<TextFieldValue>,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
) {
    val text = RunePasteRunner.sanitizeClipboard(readClipboardText(context).orEmpty())
    if (text.isEmpty()) {
        Toast.makeText(context, "Clipboard empty", Toast.LENGTH_SHORT).show()
        return
    }
    val collapsed = maybeCollapseDraftText(text)
    // The cursor goes to the end so further typing appends to the pasted text.
    draft.value = TextFieldValue(collapsed, TextRange(collapsed.length))
    focusInput(focusRequester, keyboard, scope)
    Toast.makeText(context, "Pasted to input — review, then Enter or ▶ Paste", Toast.LENGTH_SHORT).show()
}

/** Moves the cursor to the end when text was added but the IME reports the cursor at the start. */
private fun draftAfterEdit(old: TextFieldValue, new: TextFieldValue): TextFieldValue {
    val oldText = old.text
    val newText = new.text
    val delta = newText.length - oldText.length
    val grewAtEnd = delta > 0 &&
        newText.startsWith(oldText) &&
        new.selection.collapsed &&
        new.selection.start == 0 &&
        old.selection.start >= oldText.length.coerceAtLeast(0)
    if (grewAtEnd) return TextFieldValue(newText, TextRange(newText.length))
    // Checks for a newline anywhere in the text, not just the added part; at least 12 new
    // characters plus a newline moves the cursor to the end.
    if (delta >= 12 && newText.contains('\n')) return TextFieldValue(newText, TextRange(newText.length))
    val cursorAtStart = newText.isNotEmpty() &&
        new.selection.collapsed &&
        new.selection.start == 0 &&
        delta > 0 &&
        oldText.isNotEmpty()
    if (cursorAtStart) return TextFieldValue(newText, TextRange(newText.length))
    return new
}

/** Whether an IME change looks like a bulk paste rather than typing. */
private fun isTrueBulkPaste(old: String, new: String): Boolean {
    val delta = new.length - old.length
    // Fewer than 8 added characters never count as a paste, whatever their content.
    if (delta < 8) return false
    if (new.contains('\n')) return true
    if (delta >= 24 && (old.isEmpty() || new.startsWith(old) || new.endsWith(old))) return true
    if (delta >= 32 &&
        !new.startsWith(old) &&
        !old.startsWith(new) &&
        old.length >= 4 &&
        new.length >= old.length + 16
    ) {
        return kotlin.math.abs(new.length - old.length) >= 8
    }
    return false
}

private fun sendPtyBytes(session: RuneShellSession, bytes: ByteArray) {
    for (b in bytes) {
        // Masks the signed byte to 0..255, so -1 is written as 255.
        session.write(b.toInt() and 0xff)
    }
}

/**
 * Updates the draft from an IME change, collapsing the text when the change
 * looks like a bulk paste.
 */
private fun feedImeToPty(
    draft: MutableState<TextFieldValue>,
    old: TextFieldValue,
    new: TextFieldValue,
) {
    val oldText = old.text
    val newText = new.text
    if (isTrueBulkPaste(oldText, newText)) {
        val collapsed = maybeCollapseDraftText(newText)
        // The collapsed form is kept only if it differs from the trimmed text and is non-empty;
        // otherwise the change is applied as an ordinary edit.
        if (collapsed != newText.trimEnd() && collapsed.isNotEmpty()) {
            draft.value = TextFieldValue(collapsed, TextRange(collapsed.length))
            return
        }
    }
    draft.value = draftAfterEdit(old, new)
}

private fun onDraftChange(
    newValue: TextFieldValue,
    tuiDirectKeys: Boolean,
    draft: MutableState<TextFieldValue>,
    lastDraftEditMs: MutableState<Long>,
    suppressImeUntilMs: MutableState<Long>,
    lastSubmittedNorm: MutableState<String>,
    ctrlLatched: MutableState<Boolean>,
    altLatched: MutableState<Boolean>,
    session: RuneShellSession,
    context: Context,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
) {
    val now = System.currentTimeMillis()
    // Recorded on every change, including ones later dropped as echo.
    lastDraftEditMs.value = now
    // Right after a submit, the IME can echo the sent text back; inside this window that echo is
    // dropped instead of landing in the draft again.
    if (now < suppressImeUntilMs.value) {
        val norm = normDraft(newValue.text)
        if (norm.isEmpty()) {
            if (lastSubmittedNorm.value.isNotEmpty() &&
                (draft.value.text.isEmpty() || draft.value.text == lastSubmittedNorm.value)
            ) {
                draft.value = TextFieldValue("")
            }
            return
        }
        if (lastSubmittedNorm.value.isNotEmpty()) {
            when {
                // Text equal to, or a prefix of, the last submitted line counts as echo, so the
                // draft is emptied and nothing else runs.
                norm == lastSubmittedNorm.value || lastSubmittedNorm.value.startsWith(norm) -> {
                    draft.value = TextFieldValue("", TextRange(0))
                    return
                }
                // Any other text ends suppression early and falls through to normal handling
                // below.
                norm.startsWith(lastSubmittedNorm.value) && norm.length > lastSubmittedNorm.value.length -> {
                    suppressImeUntilMs.value = 0L
                    lastSubmittedNorm.value = ""
                }
                else -> {
                    suppressImeUntilMs.value = 0L
                    lastSubmittedNorm.value = ""
                }
            }
        }
    }
    when {
        // TUI direct keys without modifiers: update the draft, collapsing bulk pastes.
        tuiDirectKeys && !ctrlLatched.value && !altLatched.value -> {
            feedImeToPty(draft, draft.value, newValue)
        }

        // Latched Ctrl/Alt: send the newly typed characters to the PTY as key bytes,
        // then clear the latches and the draft.
        ctrlLatched.value || altLatched.value -> {
            val oldText = draft.value.text
            val newText = newValue.text
            var pasted = false
            // Only appended characters are sent; any other edit under a latch just clears the
            // latches and the draft.
            if (newText.length > oldText.length && newText.startsWith(oldText)) {
                val typed = newText.substring(oldText.length)
                for (ch in typed) {
                    if (ctrlLatched.value && RuneExtraKeys.isCtrlPaste(ch)) {
                        pasteToDraft(context, draft, focusRequester, keyboard, scope)
                        pasted = true
                    } else {
                        sendPtyBytes(session, RuneExtraKeys.bytesForKey(ch.toString(), ctrlLatched.value, altLatched.value))
                    }
                }
            }
            // Latches apply to one change only, including when nothing was sent.
            ctrlLatched.value = false
            altLatched.value = false
            // Keep clipboard text that was just pasted into the draft.
            if (!pasted) {
                draft.value = TextFieldValue("")
            }
        }

        // Plain typing edits the draft.
        else -> {
            draft.value = draftAfterEdit(draft.value, newValue)
        }
    }
}
