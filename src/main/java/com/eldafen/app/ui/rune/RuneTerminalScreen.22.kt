package com.eldafen.app.ui.rune

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.eldafen.app.ui.components.ElectricLatinCrossMark
import com.eldafen.app.ui.theme.voidToolInk

// Lays out transcript lines one per row; tool rows get a cross mark in front of their text.
@Composable
private fun RuneTerminalTranscript(
    text: String,
    style: androidx.compose.ui.text.TextStyle,
    modifier: Modifier = Modifier,
    softWrap: Boolean = false,
    /** When true, tool rows are drawn with a cross mark and the last two of them spin. */
    spinTools: Boolean = true,
) {
    // A trailing newline leaves a final empty string here, which renders as a spacer below.
    val lines = remember(text) { text.replace("\r\n", "\n").replace('\r', '\n').lines() }
    val toolIdxs = remember(lines) {
        if (!spinTools) emptyList()
        else lines.mapIndexedNotNull { i, l -> if (lineIsToolMarkRow(l)) i else null }
    }
    // Only the last two tool rows spin.
    val spinFrom = if (toolIdxs.isEmpty()) Int.MAX_VALUE else toolIdxs[maxOf(0, toolIdxs.size - 2)]
    // Each header line opens a section for the lines after it; the header itself has none.
    val sections = remember(lines) {
        // Lines before the first header get None.
        var sec = RuneHistorySection.None
        lines.map { ln ->
            val t = ln.trim()
            when {
                // Headers are matched after trimming, so indented headers still switch the
                // section.
                t.startsWith("── You") -> {
                    sec = RuneHistorySection.You
                    RuneHistorySection.None
                }
                t.startsWith("── Forge") -> {
                    sec = RuneHistorySection.Forge
                    RuneHistorySection.None
                }
                else -> sec
            }
        }
    }

    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        lines.forEachIndexed { index, line ->
            val rowMod = Modifier.fillMaxWidth().padding(vertical = if (softWrap) 0.5.dp else 1.5.dp)
            when {
                // Only truly empty lines become spacers. Whitespace-only lines still go through
                // Text.
                line.isEmpty() -> Spacer(Modifier.height(if (softWrap) 6.dp else 10.dp))
                else -> {
                    // sections has one entry per line, so index lines up with lines.
                    val role = classifyRuneLine(line, sections[index])
                    val color = colorForRuneLine(line, role)
                    val s = style.copy(color = color)
                    when {
                        // Either signal makes a tool row: the role from the classifier or the mark
                        // check on the raw line. With spinTools false every line is plain text.
                        !spinTools || (role != RuneLineRole.Tool && !lineIsToolMarkRow(line)) -> Text(
                            text = line,
                            style = s,
                            modifier = rowMod,
                            maxLines = if (softWrap) 6 else 1,
                            overflow = TextOverflow.Clip,
                            softWrap = softWrap,
                        )
                        else -> Row(
                            modifier = rowMod.heightIn(min = 18.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // With tool rows at indexes 2, 5 and 9, spinFrom is 5, so only rows 5
                            // and 9 spin. A single tool row spins alone.
                            ElectricLatinCrossMark(
                                modifier = Modifier.padding(end = 6.dp),
                                size = 13.dp,
                                spin = index >= spinFrom,
                                label = "process tool",
                                color = voidToolInk,
                            )
                            // If stripping leaves nothing, a single space is drawn beside the mark
                            // instead.
                            Text(
                                text = stripToolDiamonds(line).ifBlank { " " },
                                style = s,
                                maxLines = if (softWrap) 4 else 1,
                                overflow = TextOverflow.Clip,
                                softWrap = softWrap,
                            )
                        }
                    }
                }
            }
        }
    }
}
