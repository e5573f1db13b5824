package com.eldafen.app.wire

/**
 * What the console is currently asking for, as read from the screen tail.
 */
enum class ConsolePhase { BANNER, LOGIN, PASSWORD, CLI, PAGER }
