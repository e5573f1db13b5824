package com.eldafen.app.ui.rune

import kotlin.text.Regex
import kotlin.text.RegexOption

/** Cap stored archive (very long sessions) */
private const val TUI_ARCHIVE_MAX_CHARS = 400_000

/** Tail length of the archive compared when looking for overlap with a new pull */
private const val TUI_ARCHIVE_OVERLAP_TAIL = 120

/** Dense tail for typing while streaming */
private const val TUI_DENSE_TAIL_MAX_CHARS = 24_000

/** Tail length considered when stripping at a join */
private const val TUI_JOIN_STRIP_TAIL = 36

/** Poll interval while output is streaming */
private const val TUI_POLL_STREAM_MS = 160L
/** Poll interval while the user is typing */
private const val TUI_POLL_TYPING_MS = 420L
/** Poll interval when idle */
private const val TUI_POLL_IDLE_MS = 220L
/** Poll interval while held */
private const val TUI_POLL_HELD_MS = 320L

/** After typing, allow a snap when menus are up */
private const val TUI_TYPING_WINDOW_MS = 1800L

/** Minimum gap between pulls */
private const val TUI_MIN_PULL_GAP_MS = 85L

/** Minimum pull gap while chat input has focus (keyboard / selecting history) */
private const val TUI_MIN_PULL_GAP_TYPING_MS = 140L

/**
 * While typing appeared, still queue transcript deltas for up to this long.
 */
private const val TUI_BANK_WHILE_STREAM_MS = 1800L

/** Idle time after last keystroke before the next pull may snap the visible window. */
private const val TUI_STICK_FOLLOW_MS = 220L

/** Idle after compose while tool_use / MCP is on screen. */
private const val TUI_STICK_FOLLOW_PROCESS_MS = 320L

/**
 * After keyboard / nav leaves the transcript (typing, AI bar, dialogs), keep follow-snap disabled
 * this long.
 */
private const val TUI_LEAVE_STICK_GRACE_MS = 2_500L

/**
 * Viewport row budget for the host PTY.
 */
private const val TUI_LIVE_VIEWPORT_LINES = 48

/**
 * Budget while the session has looked like process-heavy output (tools, MCP, review tables).
 * Smaller than [TUI_LIVE_VIEWPORT_LINES].
 */
private const val TUI_LIVE_PROCESS_VIEWPORT_LINES = 36

/**
 * Minimum time in ms used when treating a pull like a startup/history dump.
 */
private const val TUI_DUMP_MIN_MS = 3_500L

/**
 * After this long since last snap, the next non-stable pull snaps if the visible window changed.
 */
private const val TUI_FULL_SNAP_MIN_MS = 2_800L

/** Short pause after momentum/drag stops before “jump to latest” may show (user was reading). */
private const val TUI_INTERJECT_BANK_PAUSE_MS = 1_000L

/** Last-N overlap smaller than this → treat the pull as a new transcript. */
private const val TUI_SCROLL_OVERLAP_MIN = 5

// ── ANSI ──────────────────────────────────────────────────────────────────────

private val ANSI_ESCAPE = Regex("\\u001B\\[[0-?]*[ -/]*[@-~]")

// Windows PowerShell startup / copyright banner
private val PS_BANNER_LINE = Regex(
    "^(Windows PowerShell|Copyright \\(C\\) Microsoft|Install the latest PowerShell|https://aka\\.ms/PSWindows|" +
    "Loading personal and system profiles\\.\\.\\.|PSVersionTable|CLRVersion|WSManStackVersion|SerializationVersion)\\b.*",
    RegexOption.IGNORE_CASE,
)

// Agent TUI chrome: single-line status rows
private val RE_FILE_DUMP_LINE = Regex("^\\s*\\d+[\u2192|:]") // file-read line: "   6→" or "   6:text"
/**
 * Unanchored, so inside "6.0K/42K" it still matches via "0K/42K". Decimal counters therefore count
 * too.
 */
private val RE_TOKEN_COUNTER = Regex("\\d+\\s*K\\s*/\\s*\\d+\\s*K")
/**
 * \d* may be empty, so "2s 5ms" matches as well as "13.6s 6m49s".
 */
private val RE_TIMING_FOOTER = Regex("\\d+\\.?\\d*s\\s+\\d+m\\d*s") // "13.6s 6m49s ..."
/**
 * Unanchored, and the fraction is optional, so "↓255k" anywhere on the line matches.
 */
private val RE_DOWN_K = Regex("\u2193\\d+\\.?\\d*[kK]") // "↓255.2k"
/**
 * Needs a verb, at least one character, then a second verb or one of the nouns. "Read file"
 * matches, but a lone "Read" does not. Case-sensitive.
 */
private val RE_MULTI_TOOL = Regex("\\b(Read|Run|Searched|Search|Edit|Wrote|Install)\\b.+\\b(Read|Run|Searched|Search|Edit|Wrote|Install|pattern|file|skill)\\b")
/**
 * Anchored at ^, so gutter and bullet chrome must be stripped first (see RE_LEADING_DECOR). \b
 * keeps "Reading" from matching "Read".
 */
private val RE_DIAMOND_TOOL = Regex(
    "^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task)\\b",
)

/**
 * \b makes alternation order irrelevant. "Listed" fails the "List" branch at \b and falls through
 * to "Listed", and "Searched" does the same past "Search".
 */
private val RE_TOOL_LINE_VERB_STRICT = Regex(
    "^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task|Shell|Bash|Grep|Glob|Memory|Skill|List|Listed)\\b",
)

// Leading gutter / bar / bullet chrome before the actual verb (bash tailer + TUI card rails)
private val RE_LEADING_DECOR = Regex("^[\\s|\\\\/\\-\u2502\u2503\u258c\u2590\u2588\u00b7\u2022\u2666\u2020\u271d\u25be\u25b6\u25ba\u25b8\u25b9\u2013\u2014]+")

/** Line made only of left shell rail / card bar chars and whitespace. */
private val RE_GUTTER_ONLY = Regex("^[\u2502\u2503\u258c\u2590\u2588\\s]+$")

/** MCP progress row: "MCP (2/5)" or status "6.0K/42K". */
private val RE_MCP_TOKEN = Regex("MCP\\s*\\(\\d+/\\d+\\)|\\d+\\.?\\d*\\s*K\\s*/\\s*\\d+\\s*K", RegexOption.IGNORE_CASE)

/** Codex / MCP tool glyphs. */
private val TOOL_DIAMOND_CHARS = charArrayOf(
    '\u2666', '\u25c6', '\u2756', '\u25c7', '\u2b25', '\u2b26', '\u2662', '\u25c8', '\u25ca',
)

/**
 * An alias, not a copy. Editing the strict pattern changes this one too.
 */
private val RE_TOOL_LINE_VERB = RE_TOOL_LINE_VERB_STRICT
