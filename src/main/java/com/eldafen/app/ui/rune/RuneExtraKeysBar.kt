/*
 * Renders a strip of terminal special keys and routes each tap to one of three outcomes: a
 * viewport scroll, a byte sequence for the shell, or bytes plus optional draft text. CTRL and ALT
 * behave as one-shot toggles, but their state is owned by the caller: the bar only reads
 * ctrlActive/altActive and reports flips through onCtrlChange/onAltChange. RuneExtraKeysBar picks
 * the key rows, lays them out as equal-width buttons and dispatches taps through its local onTap.
 * ExtraKeyButton draws each key, with a highlighted style for an armed modifier.
 */
package com.eldafen.app.ui.rune

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen

/**
 * Touch-friendly special keys with CTRL/ALT sticky modifiers.
 */
@Composable
fun RuneExtraKeysBar(
    ctrlActive: Boolean,
    altActive: Boolean,
    onCtrlChange: (Boolean) -> Unit,
    onAltChange: (Boolean) -> Unit,
    onSendBytes: (ByteArray) -> Unit,
    onAppendDraft: (String) -> Unit,
    modifier: Modifier = Modifier,
    /** Return true to consume (viewport scroll); false sends same keys to shell. */
    onScrollKey: ((String) -> Boolean)? = null,
    compact: Boolean = false,
    dense: Boolean = false,
) {
    // Compact mode shows a single row of seven keys; the arrow keys display a glyph but dispatch
    // "UP"/"DOWN" as their action.
    val rows = if (compact) {
        listOf(
            listOf(
                RuneExtraKeys.Key("ESC"),
                RuneExtraKeys.Key("CTRL"),
                RuneExtraKeys.Key("ALT"),
                RuneExtraKeys.Key("↑", "UP"),
                RuneExtraKeys.Key("↓", "DOWN"),
                RuneExtraKeys.Key("PGUP"),
                RuneExtraKeys.Key("PGDN"),
            ),
        )
    } else {
        RuneExtraKeys.defaultRows
    }

    val rowSpacing = 0.dp
    val vertPad = if (dense) 1.dp else 2.dp
    val keyPadY = if (dense) 7.dp else 9.dp

    // Tapping CTRL or ALT only flips its flag and sends nothing; the next non-modifier key
    // consumes the flag.
    fun onTap(action: String) {
        when (action) {
            "CTRL" -> onCtrlChange(!ctrlActive)
            "ALT" -> onAltChange(!altActive)
            else -> {
                val scrollKeys = setOf("PGUP", "PGDN", "UP", "DOWN", "HOME", "END")
                // Scroll keys go to onScrollKey first and are swallowed only when it returns true;
                // a null callback or false falls through to sending bytes. Both modifiers are
                // cleared here as well, so a CTRL armed before a scroll does not carry over to a
                // later key.
                if (action in scrollKeys && onScrollKey?.invoke(action) == true) {
                    onCtrlChange(false)
                    onAltChange(false)
                    return
                }
                // Bytes are built from the modifier flags before they are reset, e.g. CTRL armed
                // then ESC calls bytesForKey("ESC", true, false). A null result from appendToDraft
                // appends nothing.
                onSendBytes(RuneExtraKeys.bytesForKey(action, ctrlActive, altActive))
                RuneExtraKeys.appendToDraft(action, ctrlActive, altActive)?.let(onAppendDraft)
                // Clearing after every send keeps each modifier active for exactly one key.
                onCtrlChange(false)
                onAltChange(false)
            }
        }
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(Color(0xFF000000)),
        verticalArrangement = Arrangement.spacedBy(rowSpacing),
    ) {
        // One-pixel-tall divider drawn above the key rows.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(VoidElectricBlue.copy(alpha = 0.35f)),
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 2.dp, vertical = vertPad),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            for (row in rows) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    for (key in row) {
                        // Only the CTRL and ALT keys can appear active, and only while their flag
                        // is set.
                        val active = (key.action == "CTRL" && ctrlActive) ||
                            (key.action == "ALT" && altActive)
                        // weight(1f) gives every key in a row an equal share of the width,
                        // whatever its label length.
                        ExtraKeyButton(
                            display = key.display,
                            active = active,
                            onClick = { onTap(key.action) },
                            modifier = Modifier.weight(1f),
                            verticalPadding = keyPadY,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ExtraKeyButton(
    display: String,
    active: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    verticalPadding: Dp = 8.dp,
) {
    val shape = RoundedCornerShape(3.dp)
    val bg = if (active) VoidNeonGreen.copy(alpha = 0.2f) else Color(0xFF121212)
    val fg = if (active) VoidNeonGreen else Color(0xFFE8E8E8)
    // Labels of at most two characters, such as "↑", use 14sp, while "ESC" or "PGUP" drop to 11sp.
    // indication = null removes the press ripple.
    Text(
        text = display,
        modifier = modifier
            .clip(shape)
            .background(bg, shape)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onClick,
            )
            .padding(horizontal = 1.dp, vertical = verticalPadding),
        color = fg,
        fontSize = if (display.length <= 2) 14.sp else 11.sp,
        fontWeight = if (active) FontWeight.Bold else FontWeight.SemiBold,
        fontFamily = FontFamily.Monospace,
        letterSpacing = 0.sp,
        textAlign = TextAlign.Center,
    )
}
