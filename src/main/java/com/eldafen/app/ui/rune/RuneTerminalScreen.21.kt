package com.eldafen.app.ui.rune

import com.eldafen.app.ui.theme.voidForgeInk
import com.eldafen.app.ui.theme.voidHeaderInk
import com.eldafen.app.ui.theme.voidNeonGreen
import com.eldafen.app.ui.theme.voidRed
import com.eldafen.app.ui.theme.voidShellInk
import com.eldafen.app.ui.theme.voidStatusInk
import com.eldafen.app.ui.theme.voidStatusStripInk
import com.eldafen.app.ui.theme.voidToolInk
import com.eldafen.app.ui.theme.voidYellow
import com.eldafen.app.ui.theme.voidYouInk

/**
 * Ink colour for a terminal line of the given [role].
 */
private fun colorForRuneRole(role: RuneLineRole): Long = when (role) {
    // With no else branch, a new role fails to compile until it is given an ink here.
    RuneLineRole.Prompt -> voidYouInk
    RuneLineRole.Answer -> voidForgeInk
    RuneLineRole.Command -> voidNeonGreen
    RuneLineRole.Tool -> voidToolInk
    RuneLineRole.Status -> voidStatusInk
    RuneLineRole.Error -> voidRed
    RuneLineRole.Warning -> voidYellow
    RuneLineRole.Header -> voidHeaderInk
    RuneLineRole.Shell -> voidShellInk
}

/**
 * Terminal line ink. Waiting status lines ("Waiting for Forge...",
 * "Waiting for response...") use the status strip ink instead of the
 * colour of their role.
 */
private fun colorForRuneLine(line: String, role: RuneLineRole): Long {
    // Trimming lets padded waiting lines still match the prefixes.
    val t = line.trim()
    // This case-sensitive prefix check overrides the role, so waiting lines get the strip ink
    // whatever role they carry.
    if (t.startsWith("Waiting for Forge") || t.startsWith("Waiting for response")) {
        return voidStatusStripInk
    }
    return colorForRuneRole(role)
}
