/*
 * Enumerates nine roles a line can take, with no attached data or behavior.
 */
package com.eldafen.app.ui.rune

internal enum class RuneLineRole {
    Prompt,
    Answer,
    Command,
    Tool,
    Status,
    Error,
    Warning,
    Header,
    Shell,
}
