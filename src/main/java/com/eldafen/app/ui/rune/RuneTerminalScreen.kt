package com.eldafen.app.ui.rune

import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPaste
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.eldafen.app.EldaFenApp
import com.eldafen.app.engine.rune.RuneBootstrapInstaller
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.engine.rune.RuneSessionManager
import com.eldafen.app.engine.rune.RuneShellService
import com.eldafen.app.engine.rune.RuneShellSession
import com.eldafen.app.engine.rune.VwTripEventBus
import com.eldafen.app.ui.components.ElectricLatinCrossMark
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidAmber
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidRed
import com.eldafen.app.ui.theme.VoidStatusStripInk
import com.eldafen.app.ui.theme.VoidSteel
import com.eldafen.app.ui.theme.VoidStone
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
import java.io.File
import kotlin.text.Regex
import kotlin.text.RegexOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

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
 * Matches a budget pair such as "6K/42K" or "75 K / 200 K"; isTuiChromeLine applies it only to
 * decoration-stripped lines shorter than 48 characters, so a long answer that quotes such a figure
 * is kept.
 */
private val RE_TOKEN_COUNTER = Regex("\\d+\\s*K\\s*/\\s*\\d+\\s*K")
/**
 * isTuiChromeLine drops any line containing this elapsed-time pair anywhere, for example "done
 * 13.6s 6m49s", regardless of what else the line says.
 */
private val RE_TIMING_FOOTER = Regex("\\d+\\.?\\d*s\\s+\\d+m\\d*s") // "13.6s 6m49s ..."
/**
 * Any line holding a down arrow followed by a number and k, such as "↓255.2k", is treated as
 * chrome by isTuiChromeLine.
 */
private val RE_DOWN_K = Regex("\u2193\\d+\\.?\\d*[kK]") // "↓255.2k"
/**
 * Needs two verbs from the lists, or a verb followed later by "pattern", "file" or "skill", each
 * on word boundaries. "Read a.kt Edit b.kt" and "Searched 3 files" match, while "Read the docs"
 * does not. isTuiChromeLine uses it only on stripped lines under 120 characters.
 */
private val RE_MULTI_TOOL = Regex("\\b(Read|Run|Searched|Search|Edit|Wrote|Install)\\b.+\\b(Read|Run|Searched|Search|Edit|Wrote|Install|pattern|file|skill)\\b")
/**
 * Anchored to the start of the decoration-stripped line. isTuiChromeLine applies it only when the
 * raw line also contains '♦' and is shorter than 90 characters, so "│ ♦ Read a.kt" becomes chrome,
 * while a plain "Read a.kt" is judged by the other checks.
 */
private val RE_DIAMOND_TOOL = Regex(
    "^(Thought|Read|Run|Search|Searched|Edit|Wrote|Install|Listed|Waiting|Thinking|Task)\\b",
)

/**
 * The word boundary keeps "Readme" or "Running" from matching, while "Read a.kt" and "Run tests"
 * do match. lineIsToolMarkRow searches the decoration-stripped line with containsMatchIn, and
 * because of the anchor only a leading verb counts. toSpinningToolPaintLine uses the matched text
 * as the verb of its spinner row.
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
 * Refers to the same Regex instance as the strict pattern rather than compiling a looser one.
 */
private val RE_TOOL_LINE_VERB = RE_TOOL_LINE_VERB_STRICT

/**
 * Top-level Compose screen for the terminal tab. It checks the installation, runs the installer
 * when needed, configures the shell prefix off the main thread and starts the shell service. It
 * draws a header with clipboard actions, session tabs and New/Close buttons, above one of four
 * bodies: the setup panel, a preparing spinner, a closed-session notice or the live terminal.
 * State that the helper functions must write is kept in MutableState objects and passed by
 * reference.
 */
@Composable
fun RuneTerminalScreen() {
    // The application context, not the activity context, is what every install, session and
    // clipboard call on this screen receives.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val accent = VoidCategory.tabAccent("Rune Terminal")

    // Read once on first composition from RunePaths.isInstalled; after that, only the install poll
    // and runInstall change it.
    val installedState = remember { mutableStateOf(RunePaths.isInstalled(context)) }
    var isInstalled by installedState
    val installingState = remember { mutableStateOf(false) }
    var isInstalling by installingState
    val progressState = remember { mutableStateOf("") }
    val progressPctState = remember { mutableStateOf(0) }
    val installErrorState = remember { mutableStateOf<String?>(null) }
    // Incremented by New, Close, tab switches and a successful install. It keys both sessionTabs
    // and the key block around the terminal, so each bump re-reads the tab list and throws away
    // the previous terminal's remembered state.
    val sessionEpochState = remember { mutableStateOf(0) }
    var sessionEpoch by sessionEpochState
    val activeSessionIdState = remember { mutableStateOf(0) }
    var activeSessionId by activeSessionIdState
    // Starts true and becomes false only when Close leaves zero sessions; New sets it back to
    // true.
    var sessionActive by remember { mutableStateOf(true) }
    // Gates the header actions and the terminal until ensurePrefixConfigured has finished. It is
    // reset whenever isInstalled turns false, so a later install configures the prefix again.
    var prefixReady by remember { mutableStateOf(false) }
    val transcriptTextState = remember { mutableStateOf("") }
    var transcriptText by transcriptTextState
    // Filled by the child terminal through onPaste once it composes. Until then the header's Paste
    // button and menu item invoke nothing, because of the safe call.
    var pasteAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var pasteLiteralAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var clipMenuExpanded by remember { mutableStateOf(false) }
    // Remembered per epoch, so listSessions is queried again only after an action bumps
    // sessionEpoch, not on every recomposition.
    val sessionTabs = remember(sessionEpoch) { RuneSessionManager.listSessions() }

    // Remembered per scope and context, so recompositions reuse one lambda. The guard at the top
    // of startInstall makes a second call during a running install a no-op.
    val runInstall: () -> Unit = remember(scope, context) {
        {
            startInstall(
                scope, installingState, installErrorState, context, progressState, progressPctState,
                installedState, sessionEpochState, activeSessionIdState,
            )
        }
    }

    // Only auto-install when the environment is missing.
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition; when the files are already present, the user
        // never sees the setup panel.
        if (!isInstalled) runInstall()
    }

    // Poll during install so the terminal appears as soon as setup has finished.
    LaunchedEffect(isInstalling) {
        // Re-launched whenever isInstalling changes, so the loop only runs while an install is in
        // progress. Setting isInstalling to false here restarts the effect, which then sees false
        // and ends. The loop also ends when runInstall clears the flag after the installer
        // returns.
        while (isInstalling) {
            if (RunePaths.isInstalled(context)) {
                isInstalled = true
                isInstalling = false
                break
            }
            // Uses a 400 ms period; each pass costs one RunePaths.isInstalled check.
            kotlinx.coroutines.delay(400)
        }
    }

    // Shell init runs off the main thread.
    LaunchedEffect(isInstalled) {
        // Leaving the installed state drops prefixReady, which sends the body back to the setup
        // panel and makes prefix configuration run again after the next install.
        if (!isInstalled) {
            prefixReady = false
            return@LaunchedEffect
        }
        if (!prefixReady) {
            // The blocking prefix setup runs on Dispatchers.IO; the composition shows the
            // "Preparing shell…" spinner until prefixReady is set after it returns.
            withContext(Dispatchers.IO) { RuneBootstrapInstaller.ensurePrefixConfigured(context) }
            prefixReady = true
        }
        // start and then sync run every time isInstalled becomes true, including on first
        // composition when the environment already exists.
        RuneShellService.start(context)
        RuneShellService.sync(context)
    }

    // Keyed on Unit, so it runs once when the screen enters composition. The service is started
    // early when the environment exists or when any session survived from an earlier visit.
    DisposableEffect(Unit) {
        if (RunePaths.isInstalled(context) || RuneSessionManager.sessionCount() > 0) {
            RuneShellService.start(context)
        }
        onDispose {
            // Keep shell sessions alive when leaving the Rune tab.
        }
    }

    // The header row comes first, then exactly one body branch chosen from install, prefix and
    // session state.
    Column(modifier = Modifier.fillMaxSize().background(VoidBlack)) {
        // Minimal header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.Black)
                .voidGlowBorder(accent, alpha = 0.42f, strokeWidth = 3.dp)
                .padding(horizontal = 4.dp, vertical = 0.dp)
                .height(30.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icons.Filled.Terminal,
                contentDescription = "Rune",
                tint = VoidElectricBlue,
                modifier = Modifier.padding(start = 2.dp, end = 2.dp).size(15.dp)
            )
            // Clipboard and session controls appear only once the environment is installed; before
            // that, the header shows "setup…".
            if (isInstalled) {
                // Paste and the clipboard menu need both a live session and a configured prefix,
                // because their actions are supplied by the running terminal.
                if (sessionActive && prefixReady) {
                    TextButton(
                        onClick = { pasteAction?.invoke() },
                        modifier = Modifier.height(28.dp),
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                    ) {
                        PasteButtonLabel()
                    }
                    Box {
                        IconButton(
                            onClick = { clipMenuExpanded = true },
                            modifier = Modifier.size(28.dp)
                        ) {
                            ClipMenuIcon()
                        }
                        DropdownMenu(
                            expanded = clipMenuExpanded,
                            onDismissRequest = { clipMenuExpanded = false },
                            modifier = Modifier.widthIn(min = 160.dp)
                        ) {
                            // Copy reads transcriptTextState, which the terminal fills through
                            // onTranscript with the text currently on screen, held history
                            // snapshot included.
                            DropdownMenuItem(
                                text = { CopyItemLabel() },
                                onClick = {
                                    clipMenuExpanded = false
                                    copyTranscript(context, transcriptTextState)
                                }
                            )
                            DropdownMenuItem(
                                text = { PasteItemLabel() },
                                onClick = {
                                    clipMenuExpanded = false
                                    pasteAction?.invoke()
                                }
                            )
                            DropdownMenuItem(
                                text = { PasteLiteralItemLabel() },
                                onClick = {
                                    clipMenuExpanded = false
                                    pasteLiteralAction?.invoke()
                                }
                            )
                            // Share trims the on-screen text first and does nothing when only
                            // whitespace is left.
                            DropdownMenuItem(
                                text = { ShareItemLabel() },
                                onClick = {
                                    clipMenuExpanded = false
                                    val text = transcriptText.trim()
                                    if (text.isNotEmpty()) {
                                        RuneTerminalClipboard.shareOrCopy(context, text, false)
                                    }
                                }
                            )
                        }
                    }
                }
                // With at least one session, the tabs take the remaining width without filling it
                // (fill = false) and scroll sideways when they overflow. With none, the Box spacer
                // below takes the weight, so New and Close stay at the right edge.
                if (sessionActive && sessionTabs.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        sessionTabs.forEach { info ->
                            val selected = info.id == activeSessionId
                            // selectSessionTab does nothing for the tab that is already active, so
                            // tapping it neither rebuilds the terminal nor clears the transcript.
                            TextButton(
                                onClick = {
                                    selectSessionTab(info, context, activeSessionIdState, sessionEpochState, transcriptTextState)
                                },
                                modifier = Modifier.height(28.dp),
                                contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                            ) {
                                Text(
                                    text = info.label,
                                    color = if (selected) VoidNeonGreen else VoidDim,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace
                                )
                            }
                        }
                    }
                } else {
                    Box(modifier = Modifier.weight(1f))
                }
                // New compares the session count before and after createSession to tell a refused
                // create from a successful one. Before 6 and after 6 shows the limit toast; before
                // 3 and after 4 does not. Either way the epoch bumps and the transcript clears, so
                // even a refused create rebuilds the active terminal.
                TextButton(
                    onClick = {
                        val before = RuneSessionManager.sessionCount()
                        RuneSessionManager.createSession(context)
                        val after = RuneSessionManager.sessionCount()
                        sessionActive = true
                        activeSessionId = RuneSessionManager.activeSessionId()
                        sessionEpoch += 1
                        transcriptText = ""
                        if (before >= 6 && after == before) {
                            android.widget.Toast.makeText(
                                context,
                                "Max 6 sessions — close one (✕). Extra shells lag the phone.",
                                android.widget.Toast.LENGTH_LONG
                            ).show()
                        }
                    },
                    modifier = Modifier.height(28.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) {
                    NewSessionLabel()
                }
                // Close always acts on the manager's active session. When it was the last one, the
                // body shows the closed notice and the active id resets to 0; otherwise the
                // manager's new active id is taken. The epoch bump in both cases discards the
                // closed session's terminal state.
                TextButton(
                    onClick = {
                        RuneSessionManager.closeSession(context)
                        if (RuneSessionManager.sessionCount() == 0) {
                            sessionActive = false
                            activeSessionId = 0
                            transcriptText = ""
                        } else {
                            sessionActive = true
                            activeSessionId = RuneSessionManager.activeSessionId()
                            transcriptText = ""
                        }
                        sessionEpoch += 1
                    },
                    modifier = Modifier.height(28.dp),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 0.dp)
                ) {
                    CloseSessionLabel()
                }
            } else {
                Text("setup…", color = VoidDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(start = 4.dp))
            }
        }

        // Branch order matters: a missing or in-progress install always wins, then prefix
        // configuration, then a closed session, and only then the live terminal.
        if (!isInstalled) {
            SetupPanel(
                isInstalling = isInstalling,
                progress = progressState.value,
                progressPct = progressPctState.value,
                error = installErrorState.value,
                accent = accent,
                runInstall = runInstall
            )
        } else if (!prefixReady) {
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                CircularProgressIndicator(color = accent)
                Text("Preparing shell…", color = VoidNeonGreen, fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 12.dp))
            }
        } else if (!sessionActive) {
            Column(
                modifier = Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text("Session closed", color = VoidDim, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
                Text(
                    "Tap New to start a shell",
                    color = VoidNeonGreen,
                    fontSize = 11.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        } else {
            // Keying on both values drops every remember inside RuneComposeTerminal whenever
            // either changes, so pull, archive, scroll and input state never carry over from one
            // session to another.
            key(activeSessionId, sessionEpoch) {
                // acquireOrCreate returns the active session or creates one. The active id is read
                // back from the manager right after, because creating a session can change which
                // id is active. Inside remember, this write happens once per key pair.
                val shellSession = remember(activeSessionId, sessionEpoch) {
                    RuneSessionManager.acquireOrCreate(context).also {
                        activeSessionId = RuneSessionManager.activeSessionId()
                    }
                }
                // The three callbacks let the header read the on-screen text and run the
                // terminal's two paste actions without owning any terminal state.
                RuneComposeTerminal(
                    shellSession = shellSession,
                    accent = accent,
                    modifier = Modifier.weight(1f),
                    onTranscript = { transcriptText = it },
                    onPaste = { pasteAction = it },
                    onPasteLiteral = { pasteLiteralAction = it }
                )
            }
        }
    }
}

/**
 * Shown while the environment is missing: a title, then either a spinner with the current phase
 * text and a progress bar, or the install button with the last error beneath it.
 */
@Composable
private fun SetupPanel(
    isInstalling: Boolean,
    progress: String,
    progressPct: Int,
    error: String?,
    accent: Color,
    runInstall: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "RUNE TERMINAL",
            fontFamily = FontFamily.Monospace,
            fontSize = 11.sp,
            letterSpacing = 3.sp,
            color = VoidSteel
        )
        Spacer(Modifier.height(6.dp))
        Text("One-click Linux environment install",
            fontFamily = FontFamily.Monospace,
            fontSize = 12.sp,
            lineHeight = 17.sp,
            color = VoidStone,
            textAlign = TextAlign.Center)
        Spacer(Modifier.height(24.dp))
        // While an install runs, the install button is hidden; a retry becomes possible only after
        // runInstall has cleared the installing flag.
        if (isInstalling) {
            CircularProgressIndicator(color = accent)
            Spacer(Modifier.height(12.dp))
            Text(progress, fontFamily = FontFamily.Monospace, fontSize = 11.sp, color = VoidNeonGreen, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            LinearProgressIndicator(
                progress = { progressPct / 100f },
                modifier = Modifier.fillMaxWidth(0.7f),
                color = accent,
                trackColor = VoidDim
            )
        } else {
            Button(
                onClick = runInstall,
                colors = ButtonDefaults.buttonColors(containerColor = accent)
            ) {
                Text("Install Linux", color = Color.Black)
            }
            // An error shows only when no install is running; startInstall clears it at the start
            // of the next attempt.
            if (error != null) {
                Spacer(Modifier.height(8.dp))
                Text("Error: $error",
                    fontFamily = FontFamily.Monospace,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    color = VoidAmber,
                    textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * Hands the trimmed on-screen text to RuneTerminalClipboard.copyAndExport; an all-whitespace
 * transcript is passed as an empty string.
 */
private fun copyTranscript(context: Context, transcriptText: MutableState<String>) {
    RuneTerminalClipboard.copyAndExport(
        context,
        transcriptText.value.trim(),
        false,
    )
}

/**
 * Starts the installer at most once at a time. The flag is checked and set, and the old error
 * cleared, synchronously before the launch, so a second tap before the coroutine begins already
 * sees installing as true. The coroutine runs in the screen's remembered scope, which is cancelled
 * when the screen leaves composition.
 */
internal fun startInstall(
    scope: CoroutineScope,
    installing: MutableState<Boolean>,
    error: MutableState<String?>,
    context: Context,
    progress: MutableState<String>,
    progressPct: MutableState<Int>,
    installed: MutableState<Boolean>,
    sessionEpoch: MutableState<Int>,
    activeSessionId: MutableState<Int>,
) {
    if (installing.value) return
    installing.value = true
    error.value = null
    scope.launch {
        runInstall(
            context = context,
            progress = progress,
            progressPct = progressPct,
            installing = installing,
            installed = installed,
            sessionEpoch = sessionEpoch,
            activeSessionId = activeSessionId,
            error = error,
        )
    }
}

/**
 * Runs the bootstrap install, writing its progress text and percentage as it goes; for example,
 * ("Extracting", 45) fills the bar to 0.45. Clears [installing] when the installer returns.
 */
private suspend fun runInstall(
    context: Context,
    progress: MutableState<String>,
    progressPct: MutableState<Int>,
    installing: MutableState<Boolean>,
    installed: MutableState<Boolean>,
    sessionEpoch: MutableState<Int>,
    activeSessionId: MutableState<Int>,
    error: MutableState<String?>,
) {
    progress.value = "Starting…"
    progressPct.value = 0
    // Each progress report from the installer overwrites both the phase text and the percentage
    // that SetupPanel shows.
    val result = RuneBootstrapInstaller.install(context) { p ->
        progress.value = p.phase
        progressPct.value = p.percent
    }
    // Cleared before the result is checked, so the screen's install poll and the setup panel stop
    // showing progress on both success and failure.
    installing.value = false
    if (result.isSuccess) {
        installed.value = true
        // A new environment gets a fresh terminal for the active session.
        activeSessionId.value = RuneSessionManager.activeSessionId()
        // The epoch bump re-keys the terminal so it is built against the session the manager now
        // reports as active.
        sessionEpoch.value += 1
    } else {
        // Falls back to a fixed message when the failure carries no message text.
        error.value = result.exceptionOrNull()?.message ?: "Installation failed"
    }
}

/**
 * Switches the manager to the tapped session, then reads the active id back from the manager
 * rather than trusting tab.id. It bumps the epoch to rebuild the terminal and clears the header's
 * transcript copy, so Copy and Share cannot return the previous session's text.
 */
internal fun selectSessionTab(
    tab: RuneSessionManager.SessionInfo,
    context: Context,
    activeSessionId: MutableState<Int>,
    sessionEpoch: MutableState<Int>,
    transcriptText: MutableState<String>,
) {
    if (tab.id != activeSessionId.value) {
        RuneSessionManager.switchTo(context, tab.id)
        activeSessionId.value = RuneSessionManager.activeSessionId()
        sessionEpoch.value += 1
        transcriptText.value = ""
    }
}

/**
 * Blank lines count as noise here. Other lines are matched case-insensitively on their trimmed
 * text and cover unknown-identity notices and the ssh post-quantum key exchange warning lines,
 * such as "** This session may be vulnerable…".
 */
private fun isSshNoiseLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return true
    val lower = t.lowercase()
    return lower.startsWith("no such identity:") ||
        lower.contains("post-quantum") ||
        lower.contains("store now, decrypt later") ||
        lower.contains("openssh.com/pq") ||
        lower.startsWith("** this session may be vulnerable") ||
        lower.startsWith("** the server may need to be upgraded")
}

private fun filterPtyTranscript(
    raw: String,
    preserveBlanks: Boolean = true,
    stripNoise: Boolean = false,
): String = raw
    .replace("\r\n", "\n")
    .replace('\r', '\n')
    .lineSequence()
    .map { it.replace(ANSI_ESCAPE, "").trimEnd() }
    .filter { line ->
        val trim = line.trim()
        if (trim.isEmpty()) {
            preserveBlanks
        } else {
            !stripNoise || (
                !trim.contains("stty") &&
                    !Regex("rune\\$\\s*").matches(trim) &&
                    !PS_BANNER_LINE.matches(trim) &&
                    !isSshNoiseLine(line)
                )
        }
    }
    .joinToString("\n")

/**
 * Only trims trailing whitespace from baseDisplay. draft does not enter the result, so text typed
 * in the input field is never drawn into the transcript area.
 */
private fun buildTerminalDisplay(baseDisplay: String, draft: String): String =
    baseDisplay.trimEnd()

/**
 * Merges locally submitted text with the PTY transcript, dropping PTY lines that echo submitted input.
 */
private fun mergeTerminalDisplay(
    submitted: String,
    ptyRaw: String,
    altScreen: Boolean,
): String {
    val pty = filterPtyTranscript(ptyRaw).trimEnd()
    val sub = submitted.trimEnd()
    return when {
        // In the alternate screen, a non-sparse PTY frame replaces the local log entirely, unless
        // the log holds a You card; in that case the two are merged below.
        altScreen && !isSparseTerminalFrame(pty) && !sub.contains("── You") -> pty
        sub.isEmpty() && pty.isEmpty() -> ""
        sub.isEmpty() -> pty
        pty.isEmpty() -> sub
        else -> {
            // Collects the bodies of submitted lines, skipping headers and removing one leading
            // ">", so "── You ──\n> ls" yields {"ls"}.
            val youBodies = sub.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() && !it.startsWith("──") }
                .map { it.removePrefix(">").trim() }
                .filter { it.isNotEmpty() }
                .toSet()
            // Collects submitted lines with a leading "rune$" removed, so a logged "rune$ ls"
            // yields "ls".
            val echoed = sub.lines().mapNotNull { it.removePrefix("rune$").trim().ifEmpty { null } }.toSet()
            // Keeps PTY blank lines and lines whose body was not submitted locally. Example: with
            // "rune$ ls" in the log, the PTY lines "rune$ ls" and "file.txt" reduce to "file.txt",
            // and the result is the log followed by that line.
            val ptyFresh = pty.lineSequence()
                .filter { line ->
                    val t = line.trim().removePrefix("rune$").trim()
                    if (t.isEmpty()) return@filter true
                    val body = t.removePrefix(">").trim()
                    body.isEmpty() ||
                        (body !in youBodies && t !in youBodies && t !in echoed)
                }
                .joinToString("\n")
            if (ptyFresh.isEmpty()) sub else "$sub\n$ptyFresh"
        }
    }
}

/** Rough cols/rows from measured text metrics, clamped to a usable grid. */
fun estimateTerminalSize(widthPx: Int, heightPx: Int, charWidthPx: Float, charHeightPx: Float): Pair<Int, Int> {
    val padPx = 8f
    // 8 px come off the width before dividing. Example: 1000 px wide with 12 px cells gives 992 /
    // 12 = 82 columns, and 600 px high with 20 px cells gives 30 rows. Results are clamped to
    // 32–96 columns and 10–72 rows, so a very narrow view still reports 32 columns.
    val cols = ((widthPx - padPx) / charWidthPx).toInt().coerceIn(32, 96)
    val rows = (heightPx / charHeightPx).toInt().coerceIn(10, 72)
    return cols to rows
}

/**
 * Strip trailing lines that are only alt-screen grid padding (spaces).
 */
private fun trimTrailingGridPadding(text: String): String {
    // Example: "a\n  \n   " has two trailing blank lines, so only "a" is kept. When the last line
    // already has text, the original string is trimmed of trailing whitespace instead, and its
    // line endings stay as they were.
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    var end = lines.size
    while (end > 0 && lines[end - 1].isBlank()) end--
    return if (end == lines.size) {
        text.trimEnd()
    } else {
        lines.subList(0, end).joinToString("\n")
    }
}

/** Keeps the last [maxLines] lines of [text]. */
private fun takeLastLines(text: String, maxLines: Int): String {
    // Returns the input unchanged, without line-ending normalization, when it is empty, when the
    // limit is zero or negative, or when it already fits. "a\nb\nc" with a limit of 2 becomes
    // "b\nc".
    if (text.isEmpty() || maxLines <= 0) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= maxLines) return text
    return lines.takeLast(maxLines).joinToString("\n")
}

/**
 * Recent scroll from session log: last [maxTurns] blocks that start at a "── You" header.
 */
private fun takeLastSealedTurns(sealedHistory: String, maxTurns: Int = 2): String {
    // The lookahead split keeps each "── You" header at the start of its block, and any text
    // before the first header becomes a block of its own. Example: "x\n── You ──\na\n── You ──\nb"
    // with the default of 2 returns the two You blocks joined by a blank line and drops "x".
    if (sealedHistory.isBlank() || maxTurns <= 0) return ""
    val raw = sealedHistory.trimEnd()
    val blocks = raw.split(Regex("(?=── You)")).map { it.trim() }.filter { it.isNotEmpty() }
    if (blocks.isEmpty()) {
        return if (raw.length <= 2_800) raw else raw.takeLast(2_800)
    }
    return blocks.takeLast(maxTurns).joinToString("\n\n")
}

private fun lastLocalYouCard(submitted: String): String {
    // Returns "" when there is no header; otherwise returns the last block starting with "── You",
    // cut to its first 12 lines.
    if (submitted.isBlank() || !submitted.contains("── You")) return ""
    val blocks = Regex("(?=── You)").split(submitted).map { it.trim() }.filter { it.startsWith("── You") }
    val last = blocks.lastOrNull() ?: return ""
    val linesOnly = last.lines()
    return if (linesOnly.size <= 12) last else linesOnly.take(12).joinToString("\n")
}

/** Keeps the last [maxChars] characters, starting at a line boundary where possible. */
private fun capArchiveChars(text: String, maxChars: Int = TUI_ARCHIVE_MAX_CHARS): String {
    // The cut starts after the first newline at or past the overflow point, so the kept text
    // begins on a whole line. Example: 400,010 characters with the 400,000 default give an
    // overflow point of 10; a newline at 25 keeps the text from 26 on (399,984 characters). When
    // no newline follows, or the only one is the final character, the cut falls mid-line at the
    // overflow point.
    if (text.length <= maxChars) return text
    val cut = (text.length - maxChars).let { idx ->
        val boundary = text.indexOf('\n', idx)
        if (boundary in idx until text.lastIndex) boundary + 1 else idx
    }
    return text.substring(cut.coerceIn(0, text.length))
}

/**
 * Counts non-blank lines. The screen uses this count to choose between the display and grid text
 * and, together with box glyphs, to recognise agent frames.
 */
private fun terminalRichness(text: String): Int =
    text.lineSequence().count { it.isNotBlank() }

/**
 * Delegates to RunePipePaint, so pipe and classic modes share one test for a frame too empty to
 * use.
 */
private fun isSparseTerminalFrame(text: String): Boolean =
    RunePipePaint.isSparseLiveFrame(text)

/** Splits text into lines with normalized line breaks and trailing whitespace removed. */
private fun gridLines(text: String): List<String> =
    text.replace("\r\n", "\n").replace('\r', '\n').lines().map { it.trimEnd() }


/** Strips TUI gutter decoration and box characters from a line. */
private fun stripTuiLineDecor(line: String): String {
    // Trailing block and bar glyphs are removed first, then RE_LEADING_DECOR strips the leading
    // run of rails, bullets, arrows and dashes. Example: "│ ♦ Read a.kt ▌" becomes "Read a.kt".
    val s = line.trim().trimEnd('█', '▌', '▐', '┃', '│', '|').trimEnd()
    return s.replace(RE_LEADING_DECOR, "").trim()
}

/** Collapse "Hi !Hi !" / "ForgeForge" when pipe/shell glues identical words. */
private fun collapseExactHalfGlueOnce(text: String): String {
    val t = text.trimEnd()
    // Texts shorter than four characters are returned right-trimmed and never collapsed.
    if (t.length < 4) return t

    // Even-length exact doubling.
    val evenLen = t.length
    // Example: "ForgeForge" has 10 characters with halves "Forge" and "Forge", so it returns
    // "Forge"; "Hi !Hi !" returns "Hi !". Any exactly doubled text is collapsed, so "haha" becomes
    // "ha".
    if (evenLen % 2 == 0) {
        val half = evenLen / 2
        if (half >= 2 && t.regionMatches(0, t, half, half, ignoreCase = false)) {
            return t.substring(0, half)
        }
    }

    // Word-level exact glue.
    val mid = t.length / 2
    // Only odd lengths reach this test, since it needs one character beyond two halves. "abc abc"
    // splits into "abc" and " abc" and returns "abc".
    if (mid >= 3 && t.length >= mid * 2 + 1) {
        val a = t.substring(0, mid)
        val b = t.substring(mid)
        if (b == " $a" || b == a) return a
    }

    // Shortest unit of 3+ chars that tiles the whole text — catches "fedfed"
    // cross-glue without hardcoding word lists.
    var bestPeriod: String? = null
    // Tries unit lengths from 3 upward and stops at the first one that tiles the whole text.
    // "fedfedfed" (length 9, unit "fed") becomes "fed"; a length that no unit divides, such as 11,
    // passes through unchanged.
    var period = 3
    while (period <= t.length / 2) {
        if (t.length % period == 0 && t.length / period >= 2) {
            val unit = t.substring(0, period)
            var all = true
            var j = 1
            while (j < t.length / period) {
                if (!t.regionMatches(j * period, unit, 0, period, ignoreCase = false)) {
                    all = false
                    break
                }
                j++
            }
            if (all) {
                bestPeriod = unit
                break
            }
        }
        period++
    }
    if (bestPeriod != null) return bestPeriod!!

    return t
}

private fun collapseExactHalfGlue(text: String): String {
    var cur = text.trimEnd()
    // Collapses to a fixed point in at most eight rounds. "abababab" becomes "abab", then "ab",
    // and the third round stops because "ab" is under four characters.
    repeat(8) {
        val next = collapseExactHalfGlueOnce(cur)
        if (next == cur) return cur
        cur = next
    }
    return cur
}

/**
 * Drops a "forge" prefix glued straight onto the next word ("forgeSay hi" -> "Say hi"),
 * keeping the leading whitespace. A bare wake or a doubled wake ("forge forge!") stays as is.
 */
private fun stripGluedForgeWakePrefix(text: String): String {
    val lead = text.takeWhile { it.isWhitespace() }
    val t = text.trim()
    // Text shorter than six characters cannot carry a glued prefix plus a word, so it only loses
    // trailing whitespace.
    if (t.length < 6) return text.trimEnd()
    if (isBareForgeWake(t)) return text.trimEnd()
    val lower = t.lowercase()
    // Doubled wakes are left to collapseExactHalfGlue, which turns "forgeforge" into "forge".
    if (lower.startsWith("forgeforge")) return text.trimEnd()
    // Token dup only — not generic "* forge*" / "forge forget" / "void forge!".
    if (Regex("^forge\\s+forge[!.?]*$").matches(lower)) return text.trimEnd()
    if (!lower.startsWith("forge") || t.length <= 5) return text.trimEnd()
    val tail = t.substring(5)
    // Only a lowercase "e" followed by an uppercase letter counts as glued, so "forge, hi",
    // "forge hi", "forget it" and "FORGET" stay whole, while "ForgeSay hi" becomes "Say hi".
    if (tail.isEmpty() || !t[4].isLowerCase() || !tail[0].isUpperCase()) return text.trimEnd()
    val body = tail.trimStart()
    if (body.isEmpty()) return text.trimEnd()
    // Leading whitespace is put back: "  forgeSay hi" becomes "  Say hi".
    return (lead + body).trimEnd()
}

/** Strip glued Forge wake, collapse exact double, repeat for "Hi !Hi !tap this" patterns. */
private fun normalizeSubmitUserText(text: String): String {
    // Unwrap a copied shell prompt before any glue strip.
    var t = unwrapCopiedRunePrompt(text)
    // The strip-then-collapse pair runs twice on the unwrapped prompt. For "forgeSay hiSay hi",
    // the first round removes the glued wake and collapses the doubled half to "Say hi", and the
    // second round leaves that unchanged.
    t = collapseExactHalfGlue(stripGluedForgeWakePrefix(t))
    t = collapseExactHalfGlue(stripGluedForgeWakePrefix(t))
    return t
}

/**
 * Unwraps a copied "rune$" prompt from a shell command without collapsing repeated text. Leading
 * whitespace is lost only when the prompt is removed.
 */
private fun unwrapCopiedRunePrompt(text: String): String {
    // Example: "  rune$  ls -la" becomes "ls -la", while "  ls" without the prompt keeps its
    // leading spaces and only loses trailing ones.
    val t = text.trimEnd()
    val trimStart = t.trimStart()
    return if (trimStart.startsWith("rune\$")) trimStart.removePrefix("rune\$").trimStart() else t
}

/** Natural graphic-compare ask — not "need chart" but "comparison charge". */
private fun looksLikeChartCompareAsk(text: String): Boolean {
    // Lowercases and folds whitespace first, so "Make  a Chart" is tested as "make a chart" and
    // matches the make/show/draw verb rule. The word "charge" is accepted wherever "chart" is.
    val t = text.lowercase().replace(Regex("\\s+"), " ").trim()
    // Text under four characters after folding is never a chart ask.
    if (t.length < 4) return false
    if (t.contains("comparison chart") || t.contains("compare chart")) return true
    if (t.contains("create comparison") || t.contains("do comparison")) return true
    if (t.contains("graphic compare") || t.contains("chart compare")) return true
    if (t.contains("comparison") && (t.contains("chart") || t.contains("charge"))) return true
    if (t.contains("comparison charge") || t.contains("compare charge")) return true
    if (t.contains("bar chart") || t.contains("ascii chart")) return true
    when (t) {
        "comparison chart", "comparison charts", "compare charts",
        "comparisons chart", "comparisons charts", "compare chart" -> return true
    }
    if (t == "charts" || t == "comparisons" || t == "chart") return true
    if (Regex("\\b(make|show|draw|create|do|run|try)\\b.*\\bcharts?\\b").containsMatchIn(t)) return true
    if (Regex("\\b(make|show|draw|create|do|run|try)\\b.*\\bcharges?\\b").containsMatchIn(t)) return true
    if (t.contains("comparisons") && (t.contains("chart") || t.contains("charge"))) return true
    return false
}

/** Cut the chart ladder suffix appended to a chart ask at the first known marker. */
private fun stripChartLadderInjectSuffix(text: String): String {
    // Markers are tried in list order, and the first one found (case-insensitively) cuts the text.
    // "make chart | COMPARE_TABLE_V1 rows" becomes "make chart" once trailing pipes and spaces are
    // removed.
    val markers = listOf(
        " | COMPARE_TABLE_V1", "| COMPARE_TABLE_V1", " COMPARE_TABLE_V1",
        " | Termux ladder", "| Termux ladder", " Termux ladder (mandatory",
        "|Termux ladder",
    )
    var s = text
    for (m in markers) {
        val i = s.indexOf(m, ignoreCase = true)
        if (i >= 0) {
            s = s.substring(0, i).trimEnd()
            break
        }
    }
    return s.trimEnd('|', ' ').trim()
}

/**
 * Example: "show chart" gets " | GFM boxes: …" appended. Non-chart text, and text already holding
 * a format marker, come back trimmed and otherwise unchanged.
 */
private fun expandChartIntentForAgent(userText: String): String {
    val t = userText.trim()
    if (!looksLikeChartCompareAsk(t)) return t
    // Append the box format hint unless a format marker is already present.
    val hasBox = t.contains("GFM boxes") || t.contains("COMPARE_TABLE") || t.contains("Termux ladder")
    if (hasBox) return t
    return t + " | GFM boxes: no empty | cells; OK green WARN yellow FAIL red; max 5 cols"
}

/** rune$ bare prompt — not chat, not tree send. */
private fun isRuneShellEchoJunk(line: String): Boolean {
    // One leading ">", "❯", "›" and "~" are removed, in that order, before testing. A bare
    // "rune$", or "rune$ " followed by anything, counts as junk: "> rune$ ls" is true, while
    // "rune$ls" with no space and an empty line are false.
    val t = line.trim()
        .removePrefix(">")
        .removePrefix("\u276f")
        .removePrefix("\u203a")
        .removePrefix("~")
        .trim()
    if (t.isEmpty()) return false
    if (t == "rune\$" || t.startsWith("rune\$ ")) return true
    if (t.equals("rune\$ forge", ignoreCase = true)) return true
    if (Regex("^rune\\$\\s+forge\\s*$", RegexOption.IGNORE_CASE).matches(t)) return true
    return t.startsWith("rune\$ <paste") || t.startsWith("rune\$ <")
}

/**
 * Agent-style prose stored right after prompt_user in transcripts,
 * or Grok paste-echo headers — never show as user sent.
 */
private fun isAgentProseBody(body: String): Boolean {
    // Matches exact one-word status replies and a fixed list of lowercase prefixes. The final
    // regex treats a capital letter followed by two digits at the start, such as "B12 passes", as
    // agent prose. Empty text is not prose.
    val b = body.trim()
    val lower = b.lowercase()
    if (lower.isEmpty()) return false
    if (lower in setOf(
            "stopped", "stopped.", "ready", "ready.", "pass", "fail",
            "done", "ok", "okay", "yes", "no",
        )
    ) {
        return true
    }
    if (lower.startsWith("running ") || lower.startsWith("locating ") ||
        lower.startsWith("firing ") || lower.startsWith("inbound:") ||
        lower.startsWith("this turn") || lower.startsWith("board ") ||
        lower.startsWith("reply pass") || lower.startsWith("pattern tests") ||
        lower.startsWith("glue +") || lower.startsWith("for the rune") ||
        lower.startsWith("test-b") || lower.startsWith("fire p") ||
        lower.startsWith("checking ") || lower.startsWith("received ") ||
        lower.startsWith("picking up") || lower.startsWith("device is") ||
        lower.startsWith("live grade") || lower.startsWith("need longer") ||
        lower.startsWith("extra stress") || lower.startsWith("logic still") ||
        lower.startsWith("exit:") || lower.startsWith("round ") ||
        lower.startsWith("no half-glue") || lower.startsWith("try next") ||
        lower.startsWith("say pass") || lower.startsWith("focusing ") ||
        lower.startsWith("investigating") || lower.startsWith("implementing") ||
        lower.startsWith("diagnosing") || lower.startsWith("looking at") ||
        lower.startsWith("pulling ") || lower.startsWith("banked ") ||
        lower.startsWith("side note") || lower.startsWith("web smoke") ||
        lower.startsWith("store track") || lower.startsWith("fold is") ||
        lower.startsWith("pick up") ||
        lower.startsWith("i'll ") || lower.startsWith("i will ") ||
        lower.startsWith("if you're") || lower.startsWith("session is") ||
        lower.startsWith("your line") || lower.startsWith("want a ") ||
        lower.startsWith("want device") || lower.startsWith("want deeper") ||
        lower.startsWith("path thing") || lower.startsWith("solid") ||
        lower.startsWith("beyond the ") ||
        lower.startsWith("treating ") || lower.startsWith("interpreting ") ||
        lower.startsWith("digging ") || lower.startsWith("outlook is") ||
        lower.startsWith("inbox is") || lower.startsWith("top buckets") ||
        lower.startsWith("expand inbox") || lower.startsWith("void walker") ||
        lower.startsWith("grade =") || lower.startsWith("soft half") ||
        lower.startsWith("b45") ||
        lower.startsWith("b46") ||
        Regex("^[A-Z]\\d{2}\\b.*").matches(b)
    ) {
        return true
    }
    return false
}

private fun looksLikeUserAsk(body: String): Boolean {
    val b = body.trim()
    // Accepts 2 to 160 characters that are not agent prose. Text that starts lowercase must also
    // be at most 40 characters and must not end in a semicolon, a comma or a dangling " is", "
    // the", " and" or " or". So "hi and say hello" passes and "and then the file is" fails, while
    // "Fix the build and" passes because the extra rules apply only to lowercase starts.
    if (b.length < 2) return false
    if (b.length > 160) return false
    if (isAgentProseBody(b)) return false
    val first = b[0]
    // Lowercase-first prose after prompt_user = agent leak — but short asks
    // like "hi and say hello from rune" are real sends.
    if (first.isLowerCase()) {
        if (b.length > 40) return false
        if (b.contains(';') || b.endsWith(',') || b.endsWith(" is") || b.endsWith(" the") ||
            b.endsWith(" and") || b.endsWith(" or")) return false
    }
    return true
}

/** Shared: real text in a Grok footer prompt row. */
private fun isRealUserPromptLine(line: String): Boolean {
    // A line counts as a user prompt only when it starts with ">", "❯", "›" or "~" and its body
    // looks like a short ask, or when it is a bare wake with or without that glyph. "> fix the
    // tests" and "forge" are prompts; "> rune$ ls", "> …" and an unprefixed "fix the tests" are
    // not.
    val t = line.trim()
    if (isRuneShellEchoJunk(t)) return false
    if (isBareForgeWake(t)) return true
    val body = when {
        t.startsWith(">") -> t.removePrefix(">").trim()
        t.startsWith("\u276f") -> t.removePrefix("\u276f").trim()
        t.startsWith("\u203a") -> t.removePrefix("\u203a").trim()
        t.startsWith("~") -> t.removePrefix("~").trim()
        else -> return false
    }
    if (body.isEmpty() || body == ":" || body.startsWith("...") || body.startsWith("\u2026")) return false
    if (isRuneShellEchoJunk(body) || body.startsWith("rune\$")) return false
    if (isBareForgeWake(body)) return true
    if (isTuiChromeLine(body)) return false
    if (body.length < 2) return false
    return looksLikeUserAsk(body)
}

/** True when the text looks like a Grok or Forge TUI frame. */
private fun isGrokOrForgeFrame(text: String): Boolean {
    // Any one marker is enough, including a single line that passes isRealUserPromptLine, such as
    // "> fix tests". The last fallback needs at least six rounded-box or bar glyphs and at least
    // eight non-blank lines.
    if (text.isBlank()) return false
    if (text.contains("always-approve", ignoreCase = true)) return true
    if (text.contains("Grok 4") || text.contains("Grok 3") || text.contains("Grok Build")) return true
    if (text.contains("Turn completed")) return true
    if (text.contains("user_prompt_submit") || text.contains("[hooks:")) return true
    if (text.contains("Waiting for response") || text.contains("Waiting for respon")) return true
    if (text.contains("Thought for") || text.contains("Thinking…") || text.contains("Thinking..."))
        return true
    if (gridLines(text).any { isRealUserPromptLine(it) }) return true
    if (text.contains("Forge") && (text.contains("Read ") || text.contains("Run ") || text.contains("♦")))
        return true
    val boxCount = text.count { it == '│' || it == '┃' || it == '╭' || it == '╰' }
    if (boxCount >= 6 && terminalRichness(text) >= 8) return true
    return false
}

/** True while the paint shows a busy turn: waiting, thinking, tool rows, interjections or a stop. */
private fun isMidProcessPaint(text: String): Boolean {
    if (text.isBlank()) return false
    if (text.contains("Waiting for resp") || text.contains("Waiting for response")) return true
    if (text.contains("Responding…") || text.contains("Responding...")) return true
    if (text.contains("Thought for") || text.contains("Thinking…") || text.contains("Thinking...")) {
        return true
    }
    if (text.contains("Run working") || text.contains("working…") || text.contains("working...")) {
        return true
    }
    if (text.contains("† Read") || text.contains("† Run") || text.contains("† Search") ||
        text.contains("† List") || text.contains("† Edit") || text.contains("† Wrote") ||
        text.contains("♦ Read") || text.contains("♦ Run") || text.contains("♦ Search")
    ) return true
    return text.contains("Interjected:") || text.contains("[stop]")
}

private fun scrubArchiveBody(archive: String): String {
    // Drops blank lines and every line isTuiChromeLine flags, and trims trailing spaces from the
    // rest.
    if (archive.isEmpty()) return archive
    return archive.lineSequence()
        .map { it.trimEnd() }
        .filter { line ->
            val t = line.trim()
            if (t.isBlank()) return@filter false
            !isTuiChromeLine(line)
        }
        .joinToString("\n")
        .trimEnd()
}

/** Conversation-only body of the grid, without TUI chrome lines. */
private fun extractConversationBody(text: String): String {
    // Because isTuiChromeLine treats empty lines as chrome, this also removes every blank line
    // from the body.
    return gridLines(text)
        .filterNot { isTuiChromeLine(it) }
        .joinToString("\n")
        .trimEnd()
}
/**
 * Scrubs a single history line. Example: "done 08:54" loses the clock and becomes "done".
 * "428K/1000K tokens" becomes " tokens" and keeps its leading space, because the scrubbed string
 * is returned rather than its trimmed copy.
 */
private fun scrubHistoryLine(line: String): String {
    var s = line
    // Trailing clock times such as "08:54", "12:37 PM" or "9:05 am".
    s = s.replace(
        Regex("""\s+\d{1,2}:\d{2}(\s*[AaPp][Mm])?\b"""),
        " ",
    )
    // Budget chips such as "428K/1000K", "75K / 200K" and a bare "K/200K" fragment
    s = s.replace(Regex("""\b\d+\.?\d*\s*[Kk]\s*/\s*\d+\.?\d*\s*[Kk]\b"""), "")
    s = s.replace(Regex("""\b[Kk]\s*/\s*\d+\.?\d*\s*[Kk]\b"""), "")
    s = s.replace(Regex("""[ \t]{2,}"""), " ").trimEnd()
    val t = s.trim()
    if (t.isEmpty()) return ""
    // Any line made only of digits, colons, dots, slashes, spaces and the letters K, A, P and M,
    // such as "12:37 PM", is emptied; so is a line like "MAP" spelled only from those letters.
    if (Regex("""^[\d:./KkAaPpMm\s]+$""").matches(t)) return ""
    // A lone "more", in any letter case, is also emptied.
    if (t == "AM" || t == "PM" || t.equals("more", ignoreCase = true)) return ""
    return s
}

/**
 * Despite its name, this runs the whole scrubHistoryLine pass, so budget chips and lone "more"
 * lines vanish along with clocks.
 */
private fun stripTrailingTimestamp(line: String): String = scrubHistoryLine(line)

/** Scrubs every line of [text] and folds runs of three or more newlines into one blank line. */
private fun scrubHistoryText(text: String): String {
    // Blank input is returned as is. Lines that scrub to empty join the surrounding blank runs,
    // and the final fold leaves at most one blank line between paragraphs.
    if (text.isBlank()) return text
    val joined = text.lineSequence()
        .map { scrubHistoryLine(it.trimEnd()) }
        .joinToString("\n")
    return joined.replace(Regex("""\n{3,}"""), "\n\n").trimEnd()
}

/** Normalize a line for stem detection (strip timestamps, leading bullets and `**` / `*` / backtick markup). */
private fun progressiveStemKey(line: String): String {
    // Example: "• **Fix** the `build` 08:54" loses the clock, the bullet and the bold and code
    // marks, and becomes the key "Fix the build".
    var s = normDedupeKey(stripTrailingTimestamp(line))
    s = s.removePrefix("**").removePrefix("*").trimStart()
    s = s.removePrefix("•").removePrefix("-").removePrefix("·").trimStart()
    s = s.removePrefix("**").trimStart()
    return s.replace("**", "").replace("`", "")
}

/** True when [shorter] is a **progressive stem** of [longer]. */
private fun isProgressiveStem(shorter: String, longer: String): Boolean {
    // Example: "Fixing the bui" is a stem of "Fixing the build now" because the longer key starts
    // with it. Otherwise a shared case-insensitive prefix covering at least 65% of the shorter
    // key, and at least 3 characters, is enough: a 19-character key needs 12 shared leading
    // characters. Equal keys also count, while the prefix rules need the second key to be really
    // longer.
    if (shorter.isEmpty() || longer.isEmpty()) return false
    val a = progressiveStemKey(shorter)
    val b = progressiveStemKey(longer)
    if (a.isEmpty() || b.isEmpty()) return false
    if (a == b) return true
    if (b.startsWith(a) && b.length > a.length) return true
    if (a.length >= 3 && b.length > a.length) {
        var shared = 0
        val lim = minOf(a.length, b.length)
        while (shared < lim && a[shared].equals(b[shared], ignoreCase = true)) shared++
        if (shared >= (a.length * 0.65).toInt().coerceAtLeast(3)) return true
    }
    return false
}

/**
 * Remove progressive rewrites: stem lines and near-paraphrases chasing the same typed answer.
 * Keeps the longest variant when consecutive lines share a stem.
 */
private fun collapseProgressiveRewrites(text: String): String {
    // Lines are scrubbed and blanks removed first, so the output never contains blank lines.
    if (text.isBlank()) return text
    val lines = text.lineSequence()
        .map { stripTrailingTimestamp(it.trimEnd()) }
        .filter { it.isNotEmpty() }
        .toList()
    if (lines.size <= 1) return lines.joinToString("\n")
    val out = ArrayList<String>(lines.size)
    // Example: "Fixing", "Fixing the" and "Fixing the build" arrive in order, and each new line
    // removes the earlier one it extends, leaving only "Fixing the build". A later "Fixing the" is
    // then skipped because it is a stem of the last kept line.
    for (line in lines) {
        val key = progressiveStemKey(line)
        if (key.isEmpty()) continue
        // Drop earlier lines that this line extends.
        while (out.isNotEmpty() && isProgressiveStem(out.last(), line)) {
            out.removeAt(out.lastIndex)
        }
        if (out.isNotEmpty() && isProgressiveStem(line, out.last())) continue
        // Exact duplicate keys among the last 16 kept lines.
        val recent = out.takeLast(16).map { progressiveStemKey(it) }
        if (recent.contains(key)) continue
        // Drop tiny bare *Heading* lines.
        if (line.trim().matches(Regex("^\\*{1,2}[A-Za-z]{1,24}\\*{0,2}$"))) {
            continue
        }
        out.add(line)
    }
    return out.joinToString("\n")
}

/**
 * Dense monospace paint: collapses excess blank rows and drops hooks events, shell echo junk,
 * TUI chrome and dump lines before the rewrite, tool-flood and answer-clamp passes.
 */
private fun densifyTerminalText(text: String): String {
    // Blank input is returned untouched, whitespace included.
    if (text.isBlank()) return text
    val out = ArrayList<String>()
    var blankRun = 0
    text.replace("\r\n", "\n").replace('\r', '\n').lines().forEach { raw ->
        val line = stripTrailingTimestamp(raw.trimEnd())
        val t = line.trim()
        // A run of blank or "~" lines adds at most one empty line, and none before the first kept
        // line, because an empty line is only added right after a non-blank one.
        if (t.isEmpty() || t == "~") {
            blankRun++
            if (blankRun <= 2 && out.isNotEmpty() && !out.last().isBlank()) out.add("")
            return@forEach
        }
        blankRun = 0
        // Hooks events and shell echo junk never reach the paint.
        if (isHooksEventLine(t)) return@forEach
        if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(t)) return@forEach
        // Chrome is dropped only when the line is not a user prompt, so "> fix tests" survives
        // even where a chrome check would match it.
        if (!isRealUserPromptLine(line) && isTuiChromeLine(line)) return@forEach
        if (t.startsWith("Input cleared") || t.contains("ctrl+z to undo")) return@forEach
        // Dump checks apply only to lines that are neither prompts nor tool rows, so a tool row
        // naming a path is kept even though its path looks like dump spill.
        if (!isRealUserPromptLine(line) && !lineIsToolMarkRow(line)) {
            if (isContinuityDumpLine(t) || isAlwaysDropDumpOrphan(t)) return@forEach
        }
        // Drops short emphasis-only lines such as "*Thinking*" or "**Plan**": one letter followed
        // by up to 20 letters or spaces.
        if (t.matches(Regex("""^\*{1,2}[A-Za-z][A-Za-z\s]{0,20}\*{0,2}$"""))) return@forEach
        // Real user prompts are normalized to "> ..."; a bare wake becomes "> forge".
        if (isRealUserPromptLine(line)) {
            val body = normalizeUserPromptText(line)
            if (body.isEmpty() || isRuneShellEchoJunk(body)) return@forEach
            val cleaned = when {
                // Example: "❯ Fix the tests." is painted as "> Fix the tests", and "> forge!" as
                // "> forge".
                isBareForgeWake(body) || body.equals("forge", ignoreCase = true) -> "> forge"
                else -> "> $body"
            }
            out.add(cleaned)
            return@forEach
        }
        // Tool mark rows pass through untouched; other lines are chart-sanitized.
        val chartSafe = if (lineIsToolMarkRow(line)) line else sanitizeChartPaintLine(line)
        if (chartSafe.isNotBlank()) out.add(chartSafe)
    }
    // Leading and trailing empty lines are removed before the multi-line passes run.
    while (out.isNotEmpty() && out.first().isBlank()) out.removeAt(0)
    while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)
    var joined = out.joinToString("\n")
    joined = collapseProgressiveRewrites(joined)
    joined = collapseToolFloodForPaint(joined)
    joined = separateReadableBlocks(joined)
    return clampChartAnswerLines(joined.trimEnd())
}

private fun isHooksEventLine(line: String): Boolean {
    // Leading glyphs and spaces are stripped before testing, so "♦ user_prompt_submit" and "│
    // hooks: stop" are both hook lines.
    val t = line.trim().trimStart('♦', '†', '✦', '·', '•', '│', '|', '√', '✓', '✔', ' ')
    if (t.isEmpty()) return false
    if (t.contains("[hooks:") || t.contains("[hooks ")) return true
    if (t.contains("hooks:")) return true
    if (t.startsWith("user_prompt_submit") || t.contains("user_prompt_submit")) return true
    // Session start events
    if (t.startsWith("session_start") || t.contains("session_start")) return true
    // Stop hook lines; other short "stop..." lines only with a hook keyword or a bracket
    if (t.equals("stop", ignoreCase = true) ||
        t.startsWith("stop [", ignoreCase = true) ||
        t.startsWith("stop[", ignoreCase = true) ||
        t.startsWith("stop  [", ignoreCase = true) ||
        (t.startsWith("stop", ignoreCase = true) && t.length < 64 && (t.contains("hook", ignoreCase = true) || t.contains('[')))
    ) return true
    if (t.contains("Turn completed", ignoreCase = true)) return true
    // Tool-use hook events
    if (t.startsWith("pre_tool_use") || t.startsWith("post_tool_use")) return true
    if (t.startsWith("pre_tool") || t.startsWith("post_tool")) return true
    // Approval-mode and key-hint rows also count as hook events, so they are removed wherever hook
    // lines are.
    if (t.contains("always-approve") || t.startsWith("Shift+Tab") || t.startsWith("Ctrl+x:")) return true
    // Forge live-follow lines
    if (t.contains("forge-live-follow", ignoreCase = true)) return true
    // Bullet glyph plus a hook keyword, including truncated pre_too / post_to
    val raw = line.trim()
    // Example: "♦ stop hook fired" is caught here on the raw line. The fragments "pre_too" and
    // "post_to" catch truncated tool hook names.
    if (
        (raw.startsWith("♦") || raw.startsWith("†") || raw.startsWith("✦") ||
            raw.startsWith("√") || raw.startsWith("✓") || raw.startsWith("✔")) &&
        (
            raw.contains("stop") ||
                raw.contains("hooks") ||
                raw.contains("user_prompt") ||
                raw.contains("forge-live") ||
                raw.contains("pre_tool") ||
                raw.contains("post_tool") ||
                raw.contains("pre_too") ||
                raw.contains("post_to")
        )
    ) return true
    return false
}

/**
 * Promotes bare user turns: wake words, up to six prompt-like lines above a
 * user_prompt_submit hook, and the first non-blank line after a short "Interjected:" receipt.
 */
private fun promoteBareUserPrompts(text: String): String {
    // Blank input returns unchanged; otherwise lines are normalized to LF and rewritten in place.
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines().toMutableList()
    for (i in lines.indices) {
        val t = lines[i].trim()
        // Wakes are rewritten first, so the hook pass below already sees them as "> forge" prompt
        // rows and stops its backward walk there.
        if (isBareForgeWake(t)) {
            promoteAt(lines, i)
        }
    }
    // Second pass: a user_prompt_submit hook marks the prompt lines above it
    for (i in lines.indices) {
        val t = lines[i]
        if (t.contains("user_prompt_submit")) {
            // The walk starts from the nearest non-blank line above the hook; a hook with nothing
            // above it promotes nothing.
            var j = i - 1
            while (j >= 0 && lines[j].isBlank()) j--
            if (j < 0) continue
            // Walk backward a few lines to find the prompt text
            var k = j
            var promoted = 0
            // Walks upward, promoting at most six lines, and stops at another hook line, an
            // existing prompt, a tool or header row, or a line that reads like agent narration.
            // Example: the lines "Fix the tests", "", "user_prompt_submit" turn the first one into
            // "> Fix the tests".
            while (k >= 0 && promoted < 6) {
                val cand = lines[k].trim()
                if (cand.isBlank()) {
                    k--
                    continue
                }
                if (isHooksEventLine(cand)) break
                if (isRealUserPromptLine(lines[k])) break
                // Don't promote tool brackets or model "was thinking" chrome
                if (cand.startsWith("†") || lineIsToolMarkRow(cand) || cand.startsWith("──")) break
                if (cand.startsWith("Read ") || cand.startsWith("Run ") ||
                    cand.startsWith("Search ") || cand.startsWith("Looking at") ||
                    cand.startsWith("Focusing on") || cand.startsWith("Investigating") ||
                    cand.startsWith("Diagnosing") || cand.startsWith("Implementing")
                ) break
                // Prompt-like line above a hooks event
                promoteAt(lines, k)
                promoted++
                k--
            }
        } else if (t.startsWith("Interjected:") && t.length < 64) {
            // The interjected message follows its receipt line
            var j = i + 1
            // Only the first non-blank line after a short receipt is promoted; the receipt itself
            // stays as it is.
            while (j < lines.size && lines[j].isBlank()) j++
            if (j < lines.size) promoteAt(lines, j)
        }
    }
    return lines.joinToString("\n")
}

private fun promoteAt(lines: MutableList<String>, j: Int) {
    // Out-of-range indexes are ignored, so callers can pass i + 1 without checking.
    if (j !in lines.indices) return
    val cand = lines[j].trim()
    if (cand.isEmpty() || cand.startsWith("──")) return
    // A line that is already a prefixed prompt is left as is. A bare wake is still rewritten
    // below, so that every wake reads "> forge".
    if (isRealUserPromptLine(lines[j])) {
        if (!isBareForgeWake(cand)) {
            val already = cand.startsWith(">") || cand.startsWith("~") ||
                cand.startsWith("❯") || cand.startsWith("›")
            if (already) return
        }
    }
    if (isHooksEventLine(cand)) return
    if (isBareForgeWake(cand)) {
        lines[j] = "> forge"
        return
    }
    // Chrome, tool rows, shell banners, receipts, lines over 280 characters, list items and a
    // fixed set of narration openers are never promoted.
    if (isTuiChromeLine(cand) || lineIsToolMarkRow(cand)) return
    if (cand.startsWith("Microsoft Windows") || cand.startsWith("PS ")) return
    // Session banners / chat blurbs are not shell commands — do not promote.
    if (cand.startsWith("Interjected:")) return
    if (cand.length > 280) return
    if (cand.startsWith("•") || cand.startsWith("- ") || cand.startsWith("1.")) return
    if (cand.startsWith("Picked up") || cand.startsWith("Loading Forge") ||
        cand.startsWith("Good signal") || cand.startsWith("Still open") ||
        cand.startsWith("Yes –") || cand.startsWith("Yes -") ||
        cand.startsWith("Plan:") || cand.startsWith("This session")
    ) return
    // Example: "Fix tests" becomes "> Fix tests", while a line already starting with ">", "~" or
    // "❯" keeps its original text, indentation included.
    lines[j] = if (cand.startsWith(">") || cand.startsWith("~") || cand.startsWith("❯")) lines[j] else "> $cand"
}

/**
 * Formats a transcript as turn blocks: every submitted ask is wrapped in `── You ──`;
 * model replies in `── Forge ──`.
 */
private fun formatAsTurnBlocks(text: String): String {
    // One turn: an optional prompt line and the answer lines gathered after it.
    data class Turn(
        var prompt: String?,
        val answer: StringBuilder,
    )

    if (text.isBlank()) return text
    // Clocks and budget chips are scrubbed before either branch runs.
    val scrubbed = scrubHistoryText(text)
    // Already in turn-block form: only densify.
    if (scrubbed.contains("── You ──") && scrubbed.contains("── Forge ──")) {
        return densifyTerminalText(scrubbed)
    }
    // Text without both headers is promoted and densified, then parsed into turns; a blank result
    // is returned as is.
    val dense = densifyTerminalText(promoteBareUserPrompts(scrubbed))
    if (dense.isBlank()) return dense

    val turns = ArrayList<Turn>()
    var cur = Turn(null, StringBuilder())
    // Reset on every blank, header, junk or answer line and after every prompt.
    var wake = false

    // Keeps only turns that have a prompt or some answer text, then starts a new empty turn.
    fun flush() {
        if (cur.prompt != null || cur.answer.isNotEmpty()) turns.add(cur)
        cur = Turn(null, StringBuilder())
    }

    for (raw in dense.lineSequence()) {
        val line = raw.trimEnd()
        if (line.isBlank()) {
            wake = false
            continue
        }
        if (line.startsWith("── You")) {
            wake = false
            continue
        }
        if (line.startsWith("── Forge")) {
            continue
        }
        if (isRuneShellEchoJunk(line)) {
            wake = false
            continue
        }
        if (isRealUserPromptLine(line)) {
            val body = normalizeUserPromptText(line)
            if (body.isEmpty() || wake) {
                wake = false
                continue
            }
            if (isRuneShellEchoJunk(body)) continue
            if (isBareForgeWake(body) || body.equals("forge", ignoreCase = true)) {
                wake = true
            }
            val promptLine = if (wake) "> forge" else "> $body"
            // A wake that follows a turn whose prompt is also a wake, and which has no answer yet,
            // is folded into that turn, so "> forge" twice in a row yields one turn.
            if (wake && cur.prompt != null &&
                (normalizeUserPromptText(cur.prompt!!).let { isBareForgeWake(it) || it.equals("forge", true) }) &&
                cur.answer.isEmpty()
            ) {
                cur.prompt = "> forge"
                wake = false
                continue
            }
            // Every prompt starts a new turn; answer text seen before any prompt is flushed first
            // as a turn of its own with no prompt.
            if (cur.prompt == null) {
                if (cur.answer.isNotEmpty()) flush()
            } else {
                flush()
            }
            cur.prompt = promptLine
            wake = false
            continue
        }
        // Non-prompt lines accumulate into the current answer, separated by newlines; headers and
        // shell junk were already skipped above.
        if (cur.answer.isNotEmpty()) cur.answer.append('\n')
        cur.answer.append(line)
        wake = false
    }
    flush()

    // When no turn was built, the densified text is returned without cards.
    if (turns.isEmpty()) return dense
    return turns.mapNotNull { t ->
        val p = t.prompt?.let { normalizeUserPromptText(it) } ?: ""
        when {
            // Example: the dense text "> ls\nfile.txt" becomes "── You ──\n> ls\n\n── Forge
            // ──\nfile.txt". Turns whose normalized prompt is under two characters render as a
            // Forge card only, or are dropped when their answer is empty too.
            p.length < 2 && t.answer.isEmpty() -> null
            p.length < 2 -> {
                val a = collapseProgressiveRewrites(t.answer.toString()).trim()
                if (a.isBlank()) null else "── Forge ──\n$a"
            }
            else -> {
                val a = collapseProgressiveRewrites(t.answer.toString()).trim()
                buildString {
                    append("── You ──\n")
                    val prompt = t.prompt!!
                    // The stored prompt line is reused when it still reads as a prompt; otherwise
                    // the normalized text gets a fresh "> " prefix.
                    append(if (isRealUserPromptLine(prompt)) prompt else "> $p")
                    if (a.isNotBlank()) {
                        append("\n\n── Forge ──\n")
                        append(a)
                    }
                }
            }
        }
    }.joinToString("\n\n").trimEnd()
}

/** Session body lines → turn-block transcript for the archive. */
private fun sealBodyForArchive(text: String): String {
    // Keeps only the non-chrome, non-blank body lines in order and formats them as You/Forge turn
    // blocks, the shape appendTuiArchive merges.
    val body = bodyLinesOrdered(text).joinToString("\n")
    return formatAsTurnBlocks(body)
}

/** Drops block/cursor glyphs from a line. */
private fun stripBlockCursorNoise(line: String): String =
    line.replace("\u2588", "").replace("\u258c", "").replace("\u2590", "").trimEnd()

/** Lines that should never count as an answer (TUI chrome, hooks, mojibake). */
private fun isGarbageAnswerLine(line: String): Boolean {
    // Checks run in order and any hit rejects the line; blank lines, headers, prompts, hook events
    // and chrome are tested first.
    val t = line.trim()
    if (t.isEmpty()) return true
    if (t.startsWith("── ")) return true
    if (isRealUserPromptLine(t)) return true
    if (isHooksEventLine(t)) return true
    if (isTuiChromeLine(t)) return true
    if (t.contains("Â") || t.contains("â€")           // mojibake
        || t.contains("Ã¢") || t.contains("Ã")
    ) return true
    if (t.contains("Waiting for response") || t.contains("Waiting for respon")) return true
    if (t.contains("user_prompt_submit") || t.contains("session_start") ||
        t.contains("Turn completed")
    ) return true
    // Any line under 96 characters containing '♦' is rejected, whether or not it is a tool row.
    if (t.contains('♦') && t.length < 96) return true
    if (t.startsWith("|  ♦") || t.startsWith("│  ♦") || t.contains("♦ Run") ||
        t.contains("♦ Read") || t.contains("♦ Search") || t.contains("♦ Thought")
    ) return true
    // A line is rejected when block or half-block glyphs make up at least a third of it; "██x" has
    // two glyphs in three characters, and 2 × 3 ≥ 3.
    if (t.count { it == '█' || it == '▌' || it == '▐' } * 3 >= t.length.coerceAtLeast(1)) return true
    if (t.endsWith(", I") && t.length < 40 && t.startsWith("that was")) return true
    return false
}

/** Answer quality gate — rejects empty, garbage-dominated or wordless text. */
private fun isLowQualityAnswer(answer: String): Boolean {
    // Example: "ok done" is rejected for being under 12 characters. Four lines of which two are
    // garbage are also rejected, because 2 × 2 ≥ 4.
    val lines = answer.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
    if (lines.isEmpty()) return true
    if (answer.length < 12) return true
    val garbage = lines.count { isGarbageAnswerLine(it) }
    if (garbage * 2 >= lines.size) return true
    // Need at least one substantive line (12+ chars, or containing a space).
    val substantive = lines.count { l ->
        l.length >= 12 || l.contains(' ')
    }
    if (substantive == 0) return true
    return false
}

/** Clean a prompt row for display (drop timestamps, prefixes, noise). */
private fun normalizeUserPromptText(line: String): String {
    // Example: "> Fix the tests. 08:54" loses the clock, the ">" and the trailing period, and
    // becomes "Fix the tests". Each leading marker kind is removed at most once, in the listed
    // order.
    var t = stripTrailingTimestamp(stripBlockCursorNoise(line.trim()))
        .removePrefix(">")
        .removePrefix("❯")
        .removePrefix("›")
        .removePrefix("~")
        .trim()
    t = normalizeSubmitUserText(t)
    t = stripChartLadderInjectSuffix(t)        // drop appended ladder
    t = t.trimEnd(',', ';', '…', '.').trim()
    return t
}

/**
 * Extracts the last user prompt and its answer from body lines;
 * returns null when no prompt has a usable answer.
 */
private fun extractPromptAndAnswer(bodyLines: List<String>): Pair<String, String>? {
    // Returns null for empty input or when no line is a real prompt.
    if (bodyLines.isEmpty()) return null
    val promptIndices = bodyLines.indices.filter { i -> isRealUserPromptLine(bodyLines[i]) }
    if (promptIndices.isEmpty()) return null

    // Walk from newest prompt → older until we get a non-garbage answer.
    for (pi in promptIndices.reversed()) {
        val prompt = normalizeUserPromptText(bodyLines[pi])
        // Prompts under two characters after normalization are skipped, and the next older prompt
        // is tried.
        if (prompt.length < 2) continue
        // Skip prompts cut off at a trailing ", I".
        if (prompt.endsWith(", I") || prompt.endsWith(", I ")) {
            if (prompt.contains("masterful")) continue
            if (prompt.count { it == ' ' } >= 2) continue
        }
        // The answer is every non-blank line after the prompt up to the next prompt or You header,
        // with clocks and cursor glyphs removed and garbage lines dropped. Example: with "> ls",
        // "file.txt", "notes.md and more", "> pwd", the newest prompt has no answer, so the ls
        // prompt is used with the answer "file.txt\nnotes.md and more".
        val answerLines = bodyLines.drop(pi + 1)
            .map { stripBlockCursorNoise(stripTrailingTimestamp(it)).trimEnd() }
            .filter { it.isNotBlank() }
            .takeWhile { ln ->
                !isRealUserPromptLine(ln) &&
                    !ln.startsWith("── You")
            }
            .filter { !isGarbageAnswerLine(it) }
        // Progressive rewrites inside the answer are collapsed before the quality gate, so only
        // the final wording is sealed.
        val answer = collapseProgressiveRewrites(answerLines.joinToString("\n")).trim()
        if (isLowQualityAnswer(answer)) continue
        return prompt to answer
    }
    return null
}

/**
 * Builds the classic-mode live paint from a raw frame. It promotes bare prompts, then walks the
 * lines dropping hook, junk, garble, dump and chrome rows. It paints at most three tool rows in a
 * run as spinner rows and removes duplicate prompts. At the end it runs the dump scrub, the
 * tool-flood collapse, block spacing and the chart clamp. beatTermuxLiveView falls back to
 * densifyTerminalText when this returns blank.
 */
private fun cleanLivePaint(raw: String): String {
    if (raw.isBlank()) return raw
    val preCleaned = promoteBareUserPrompts(raw)
    val lines = preCleaned.replace("\r\n", "\n").replace('\r', '\n').lines()
    val out = ArrayList<String>()
    var blankRun = 0
    // Holds the prompt bodies already painted in this frame, lowercased; a prompt repeated
    // anywhere later in the same frame is skipped.
    val seenPromptBodies = HashSet<String>()
    // consecutiveTools counts the tool rows since the last reset, and lastWasTool records that the
    // previous painted line was a tool row, so the next line gets a blank line before it.
    var consecutiveTools = 0
    var lastWasTool = false
    // Adds one empty line only after a non-blank line, so two calls in a row add nothing more.
    fun ensureBreath() {
        if (out.isNotEmpty() && out.last().isNotBlank()) out.add("")
    }
    for (raw0 in lines) {
        val line = stripBlockCursorNoise(stripTrailingTimestamp(raw0.trimEnd()))
        val trimmed = line.trim()
        // A lone "~" counts as a blank line.
        if (trimmed.isEmpty() || trimmed == "~") {
            // Follows the same single-blank rule as densifyTerminalText; a blank also ends a tool
            // run.
            blankRun++
            if (blankRun <= 2 && out.isNotEmpty() && out.last().isNotBlank()) out.add("")
            consecutiveTools = 0
            continue
        }
        blankRun = 0
        if (trimmed.startsWith("Input cleared")) continue
        if (isHooksEventLine(trimmed) || isHooksEventLine(line)) continue
        if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(trimmed)) continue
        // Each test runs on both the trimmed and the untrimmed line before scrubbing, and again on
        // the scrubbed text below, because scrubbing can expose a junk shape.
        if (isBareTranscriptGarble(trimmed) || isBareTranscriptGarble(line)) continue
        if (isAlwaysDropDumpOrphan(trimmed) || isAlwaysDropDumpOrphan(line)) continue
        val scrubbed = scrubHistoryLine(line)
        if (scrubbed.isBlank()) continue
        val ts = scrubbed.trim()
        if (isRuneShellEchoJunk(ts) || isBareTranscriptGarble(ts)) continue
        if (isAlwaysDropDumpOrphan(ts)) continue
        if (isContinuityDumpLine(ts) && !isRealUserPromptLine(ts) && !lineIsToolMarkRow(ts)) continue
        // Chrome lines never reach the paint, status ones included.
        if (isTuiChromeLine(ts) && !isRealUserPromptLine(ts) && !lineIsToolMarkRow(ts)) {
            if (!(ts.contains("Waiting for response") || ts.contains("Waiting for respon") ||
                    ts.contains("Responding") || ts.contains("Waiting for Forge") ||
                    ts.startsWith("Working…") || ts.startsWith("Working...")))
                continue
            continue
        }
        val scrubbed2 = sanitizeChartPaintLine(ts)
        if (scrubbed2.isBlank()) continue
        // Only the first three tool rows of a run are painted, each shortened by
        // toSpinningToolPaintLine. Later ones are dropped until a blank line, a prompt, or prose
        // of 28 or more characters not starting with ">" or "·" ends the run; shorter prose does
        // not reset the count.
        if (lineIsToolMarkRow(scrubbed2) && !isRealUserPromptLine(scrubbed2)) {
            consecutiveTools++
            if (consecutiveTools <= 3) {
                if (!lastWasTool && out.isNotEmpty() && out.last().isNotBlank()) ensureBreath()
                out.add(toSpinningToolPaintLine(scrubbed2))
                lastWasTool = true
            }
            continue
        }
        if (scrubbed2.length >= 28 && !scrubbed2.startsWith(">") && !scrubbed2.startsWith("·")) {
            consecutiveTools = 0
        }
        if (isRealUserPromptLine(scrubbed2)) {
            val body = normalizeUserPromptText(scrubbed2)
            if (body.isEmpty()) continue
            if (isRuneShellEchoJunk(body) || isPromptGarbleBody(body)) continue
            val key = body.lowercase()
            // add returns false for a body seen earlier in this frame, which skips the repeat.
            if (key.isNotEmpty() && !seenPromptBodies.add(key)) continue
            ensureBreath()
            val wake = isBareForgeWake(body) || body.equals("forge", ignoreCase = true)
            val painted = if (wake) "> forge" else "> $body"
            if (lastWasTool) ensureBreath()
            lastWasTool = false
            consecutiveTools = 0
            // A line identical to the one just painted, compared after normDedupeKey folding, is
            // skipped; this holds for prompts and prose alike.
            if (out.isNotEmpty() && out.last().trim().isNotEmpty()) {
                if (normDedupeKey(out.last().trim()) == normDedupeKey(painted)) continue
            }
            out.add(painted)
            continue
        }
        if (lastWasTool) ensureBreath()
        lastWasTool = false
        if (out.isNotEmpty() && out.last().trim().isNotEmpty()) {
            if (normDedupeKey(out.last().trim()) == normDedupeKey(scrubbed2)) continue
        }
        out.add(scrubbed2)
    }
    while (out.isNotEmpty() && out.first().isBlank()) out.removeAt(0)
    while (out.isNotEmpty() && out.last().isBlank()) out.removeAt(out.lastIndex)
    var result = out.joinToString("\n")
    // The post passes run in order on the joined paint: dump scrub, tool-flood collapse, block
    // spacing and chart clamp.
    result = scrubContinuityDumpLines(result)
    result = collapseToolFloodForPaint(result)
    result = separateReadableBlocks(result)
    return clampChartAnswerLines(result.trimEnd())
}
/**
 * Replaces all but the newest tool rows with one summary line. When prose of 18 or more characters
 * follows the last tool row, or a waiting marker is on screen, the turn is treated as settled and
 * one tool row is kept; otherwise two are kept. Example: five tool rows followed by "The build
 * passes on device" keep the fifth and show "· 4 earlier tools hidden" where the first dropped row
 * was.
 */
private fun collapseToolFloodForPaint(text: String): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    val isTool = BooleanArray(lines.size) { i -> lineIsToolMarkRow(lines[i]) }
    val toolCount = isTool.count { it }
    if (toolCount <= 1) return text
    // Finds the last non-tool line of at least 18 characters that is not a header, a waiting,
    // thinking or working status, or a prompt.
    val lastProseIdx = run {
        var idx = -1
        for (i in lines.indices.reversed()) {
            val t = lines[i].trim()
            if (isTool[i]) continue
            if (t.isEmpty() || t.startsWith("──")) continue
            if (t.startsWith("Waiting") || t.startsWith("Thinking") || t.startsWith("Working")) continue
            if (t.startsWith(">")) continue
            if (t.length < 18) continue
            idx = i
            break
        }
        idx
    }
    val lastToolIdx = isTool.indices.lastOrNull { isTool[it] } ?: -1
    val settled = lastProseIdx > lastToolIdx ||
        text.contains("Waiting for response") || text.contains("Waiting for Forge") ||
        text.contains("Waiting for respon")
    val keepTrailing = if (settled) 1 else 2
    if (toolCount <= keepTrailing) return text
    val toolIdxList = buildList {
        for (i in isTool.indices) if (isTool[i]) add(i)
    }
    // Tool rows before the cutoff index are hidden, while non-tool lines between them stay in
    // place.
    val cutoff = toolIdxList[toolIdxList.size - keepTrailing]
    val dropped = toolCount - keepTrailing
    val out = ArrayList<String>(lines.size)
    var collapsed = false
    for (i in lines.indices) {
        if (isTool[i] && i < cutoff) {
            if (!collapsed) {
                if (out.isNotEmpty() && out.last().isNotBlank()) out.add("")
                out.add("· $dropped earlier tools hidden")
                collapsed = true
            }
        } else {
            out.add(lines[i])
        }
    }
    return out.joinToString("\n")
}

// Classifies a line for block spacing: blank, card, tool, status, bullet, number, section, you or prose.
private fun lineStructureKind(line: String): String {
    // Example: "Summary:" and "Next steps" are sections, "- item" is a bullet, "1. Install" is a
    // number, and "ls -la" is prose because it starts lowercase. The checks run in order, so a
    // tool row is never a section.
    val t = line.trim()
    if (t.isEmpty()) return "blank"
    if (t.startsWith("── You") || t.startsWith("── Forge") || t.startsWith("── ")) {
        return "card"
    }
    if (lineIsToolMarkRow(t)) return "tool"
    if (t.contains("Waiting for resp") || t.startsWith("Waiting for response") ||
        t.startsWith("Thinking") || t.startsWith("Run working") ||
        t.contains("Thought for")
    ) return "status"
    if (t.startsWith("•") || t.startsWith("· ") || t.startsWith("- ") || t.startsWith("* ")) {
        return "bullet"
    }
    if (t.matches(Regex("^\\d+[\\.\\)]\\s+\\S.*"))) return "number"
    if (t.length in 3..42 && !t.contains(':') && !t.startsWith(">") &&
        t.none { it == '/' || it == '\\' } && !t.endsWith(".") && !t.endsWith(",") &&
        t.count { it.isWhitespace() } <= 5
    ) {
        if (t[0].isUpperCase() || t.all { it.isUpperCase() || it.isWhitespace() || it == '/' }) {
            return "section"
        }
    }
    if (t.endsWith(":") && t.length <= 48 && t.count { it.isWhitespace() } <= 6) {
        return "section"
    }
    if (t.startsWith(">") || isRealUserPromptLine(t)) return "you"
    return "prose"
}

/**
 * Inserts one blank line where the line kind changes in a way that reads better apart. That means
 * going into a tool, status, card, section or prompt row from another kind; coming out of a tool,
 * status or prompt row; going from prose into a list; and going from a list back into prose.
 * Example: "Done." followed by "• a" gets a blank line between them, while "Summary:" followed by
 * "- item" stays tight.
 */
private fun separateReadableBlocks(text: String): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= 1) return text
    val out = ArrayList<String>(lines.size + 16)
    var prevKind = "blank"

    fun needsCalmAfter(kind: String): Boolean =
        kind == "tool" ||
            kind == "status" ||
            kind == "card" ||
            kind == "section" ||
            kind == "you"

    fun needsBreathBetween(prev: String, curr: String): Boolean {
        if (prev == "blank") return false
        // Runs of the same list, tool or prose kind stay tight.
        if (prev == curr && (curr == "bullet" ||
                curr == "number" ||
                curr == "tool" ||
                curr == "prose")
        ) return false
        return when {
            needsCalmAfter(curr) && prev != curr -> true
            prev == "tool" && curr != "tool" -> true
            prev == "status" && curr != "status" &&
                curr != "tool" -> true
            prev == "section" && curr != "section" -> false
            prev == "prose" && (curr == "bullet" ||
                curr == "number") -> true
            prev == "bullet" && curr == "prose" -> true
            prev == "number" && curr == "prose" -> true
            prev == "you" && curr != "you" -> true
            else -> false
        }
    }

    for (raw in lines) {
        val kind = lineStructureKind(raw)
        if (kind == "blank") {
            if (out.isEmpty() || out.last().isNotBlank()) out.add("")
            prevKind = "blank"
            continue
        }
        if (needsBreathBetween(prevKind, kind) && out.isNotEmpty() && out.last().isNotBlank()) {
            out.add("")
        }
        if (kind == "section" &&
            (prevKind == "prose" || prevKind == "bullet" ||
                prevKind == "number" || prevKind == "tool") &&
            out.isNotEmpty() && out.last().isNotBlank() &&
            out.getOrNull(out.lastIndex) == ""
        ) {
            // sections keep the spacing decided above
        }
        out.add(raw.trimEnd())
        prevKind = kind
    }
    // The second pass keeps at most two blank lines in a row and trims blank lines from both ends.
    val tight = ArrayList<String>()
    var blanks = 0
    for (l in out) {
        if (l.isBlank()) {
            blanks++
            if (blanks <= 2) tight.add("")
        } else {
            blanks = 0
            tight.add(l)
        }
    }
    while (tight.isNotEmpty() && tight.first().isBlank()) tight.removeAt(0)
    while (tight.isNotEmpty() && tight.last().isBlank()) tight.removeAt(tight.lastIndex)
    return tight.joinToString("\n")
}

/** One readable TUI decoration line (not raw box-drawing noise). */
private fun sanitizeChartPaintLine(line: String): String {
    var t = line.trimEnd()
    if (t.isBlank()) return t
    val fence = t.trim()
    // Code fences and horizontal rules become empty strings, so callers drop them.
    if (fence == "```" || (fence.startsWith("```") && fence.length <= 12)) return ""
    when (fence) {
        "***", "---", "___" -> return ""
    }
    if (t.contains("Termux ladder (mandatory", ignoreCase = true)) return ""
    if (t.contains("NO stacked pipe tables", ignoreCase = true) &&
        t.contains("Format-Table", ignoreCase = true)
    ) {
        return ""
    }
    val barCount = t.count { c ->
        c == '\u2588' || c == '\u2591' || c == '\u2592' || c == '\u2593' || c == '\u25a0' ||
            c == '\u25a1' || c == '#'
    }
    // '#' counts as a bar glyph, so "### Heading" has three and, being short, is returned
    // unchanged here before the heading rule below. Short charts with up to 16 bar glyphs also
    // pass untouched.
    if (barCount in 1..16 && t.length <= 64) return t
    // In long or bar-heavy lines, each run of bar glyphs is cut to 16 and the whole line to 72
    // characters. Example: a run of 30 blocks keeps 16. An ellipsis is appended only when the run
    // that was cut ends the line.
    if (barCount >= 6) {
        // Cap each run of bar glyphs at 16, marking cut runs with an ellipsis.
        var run = 0
        val sb = StringBuilder()
        for (c in t) {
            val bar = c == '\u2588' || c == '\u2591' || c == '\u2592' || c == '\u2593' || c == '\u25a0' ||
                c == '\u25a1' || c == '#'
            if (bar) {
                run++
                if (run <= 16) sb.append(c)
            } else {
                run = 0
                sb.append(c)
            }
        }
        if (run > 16) sb.append('\u2026')
        t = sb.toString().take(72)
    }
    val pipeCount = t.count { it == '|' }
    // Lines with two or more pipes are kept as table rows, except a pure separator row such as
    // "|---|:--|", which is dropped.
    if (pipeCount >= 2 && !t.startsWith("\u2500\u2500") && !lineIsToolMarkRow(t)) {
        if (t.replace(" ", "").all { it == '|' || it == '-' || it == ':' }) return ""
        return t
    }
    // Markdown headings that reach this point are cut to 48 characters.
    if (t.startsWith("###")) return t.trimStart().trim().take(48)
    if (t.startsWith("##") || t.startsWith("# ")) return t.trimStart().trim().take(48)
    return t
}

private fun clampChartAnswerLines(text: String, maxLines: Int = 25): String {
    if (text.isBlank()) return text
    val lines = text.replace("\r\n", "\n").replace('\r', '\n').lines()
    if (lines.size <= maxLines) return text
    var chartHits = 0
    for (ln in lines) {
        val t = ln.trim()
        if (t.isEmpty()) continue
        val bars = t.count { c -> c == '\u2588' || c == '\u2591' || c == '#' || c == '\u25a0' }
        if (bars >= 3) chartHits++
        if (t.startsWith("• ") || t.startsWith("* ") || t.startsWith("- ")) chartHits++
        if (t.count { it == '|' } >= 2) chartHits++
    }
    if (chartHits < 3) return text
    val trimmed = lines.take(maxLines).toMutableList()
    while (trimmed.isNotEmpty() && trimmed.last().isBlank()) trimmed.removeAt(trimmed.lastIndex)
    return trimmed.joinToString("\n")
}

/** Tiny in-place spinner row: a tool verb with a short tail, or "Run working…". */
private fun toSpinningToolPaintLine(raw: String): String {
    val trimmed = stripTuiLineDecor(raw.trim())
    if (trimmed.startsWith("Run working", ignoreCase = true)) return "Run working\u2026"
    val m = RE_TOOL_LINE_VERB_STRICT.find(trimmed)
    if (m != null) {
        val verb = m.value
        var rest = trimmed.removePrefix(verb).trim()
        rest = shortenToolPathTail(rest).take(28)
        return if (rest.isBlank()) verb else "$verb $rest"
    }
    return if (trimmed.isNotBlank()) trimmed.take(36) else ""
}

private fun shortenToolPathTail(rest: String): String {
    if (rest.isBlank()) return rest
    val s = rest.trimStart('[', '(', '"', '\'', ' ')
    val range = Regex("""[(\[](?:lines?\s*)?(\d+\s*[-–:]\s*\d+)[)\]]""").find(s)?.groupValues?.get(1)
    val leaf = when {
        s.contains('\\') -> s.substringAfterLast('\\')
        s.contains('/') -> s.substringAfterLast('/')
        else -> s
    }.substringBefore('(').substringBefore('[').trim()
    val cleanLeaf = leaf.take(22)
    return when {
        range != null && cleanLeaf.isNotBlank() -> "$cleanLeaf ($range)"
        cleanLeaf.isBlank() -> s.take(28)
        else -> cleanLeaf
    }
}

private fun isPromptGarbleBody(body: String): Boolean {
    val b = body.trim().trimStart().trimEnd()
    if (b.isEmpty()) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (Regex("").matches(b)) return true
    if (b.length <= 12 && b.count { it.isLetter() } == 0) return true
    if (b.length <= 8 && b.count { it.isLetter() } <= 1 && b.any { it.isDigit() }) return true
    val digitsOnly = b.replace(Regex(""), "")
    if (Regex("").matches(digitsOnly)) return true
    if (Regex("").matches(b)) return true
    if (b.length <= 4) return b.none { it.isLetter() }
    return false
}

private fun isBareTranscriptGarble(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    if (isPromptGarbleBody(t)) return true
    if (t.startsWith(">") && isPromptGarbleBody(t.removePrefix(">").trimStart())) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (t.any { it in TOOL_DIAMOND_CHARS } && t.contains("/") &&
        (t.contains("0/3") || t.contains("1/3") || t.contains("2/3") || t.contains("|"))
    ) {
        val letters = t.count { it.isLetter() }
        if (letters <= 24) return true
    }
    return false
}

private fun scrolledOffLines(prev: List<String>, curr: List<String>): List<String> {
    if (prev.size < 8 || curr.size < 8) return emptyList()
    val maxK = minOf(prev.size, curr.size)
    var best = 0
    for (k in maxK downTo 5) {
        var match = true
        for (i in 0 until k) {
            if (prev[prev.size - k + i] != curr[i]) {
                match = false
                break
            }
        }
        if (match) {
            best = k
            break
        }
    }
    if (best < 5) return emptyList()
    val off = prev.dropLast(best)
    if (off.size >= prev.size - 2) return emptyList()
    if (off.all { it.isBlank() }) return emptyList()
    return off
}

/** Fraction of shared non-blank lines. */
private fun lineSetSimilarity(a: List<String>, b: List<String>): Double {
    val sa = a.asSequence().filter { it.isNotBlank() }.toSet()
    val sb = b.asSequence().filter { it.isNotBlank() }.toSet()
    if (sa.isEmpty() || sb.isEmpty()) return 0.0
    val inter = sa.intersect(sb).size.toDouble()
    val union = sa.union(sb).size.toDouble().coerceAtLeast(1.0)
    return inter / union
}

private fun normDedupeKey(line: String): String =
    line.trim()
        .replace('\u2014', '-')
        .replace('\u2013', '-')
        .replace('\u2026', '.')
        .replace('\u2018', '\'')
        .replace('\u2019', '\'')
        .replace('\u201c', '"')
        .replace('\u201d', '"')
        .replace(Regex("\\s+"), " ")

private fun bodyLinesOrdered(chunk: String): List<String> {
    val body = extractConversationBody(chunk)
    return body.lineSequence()
        .map { it.trimEnd().trim() }
        .filter { it.isNotBlank() && !isTuiChromeLine(it) }
        .filter { it.isNotEmpty() }
        .toList()
}

/** Paste-card prose bled into the log tip — hide the whole line. */
private fun isAlwaysDropDumpOrphan(t: String): Boolean {
    if (t.isEmpty() || t.startsWith("──") || t.startsWith("❯") || t.startsWith("›")) return false
    if (lineIsToolMarkRow(t) || isRealUserPromptLine(t)) return false
    if (t.contains("restaged until", ignoreCase = true)) return true
    if (t.matches(Regex("^(not\\s+)?restaged\\b.*", RegexOption.IGNORE_CASE)) && t.length <= 72) return true
    if (t.matches(Regex("^until\\s+Rowan\\s+PASS\\b.*", RegexOption.IGNORE_CASE))) return true
    if (t.matches(Regex(""))) return true
    return false
}

private fun isDumpBlockBreaker(line: String): Boolean {
    val t = line.trim()
    if (t.length >= 72) return true
    if (t.startsWith("──") || t.startsWith("— Forge") || t.startsWith("❯")) return true
    if (t.startsWith("Strengthening ") || t.startsWith("Hardening ") || t.startsWith("Shipping ") ||
        t.startsWith("Building ") || t.startsWith("Installed ") || t.startsWith("Live:") ||
        t.startsWith("Grade ") || t.startsWith("PASS") || t.startsWith("FAIL")
    ) return true
    if (t.length >= 28 && t[0].isUpperCase() && t.contains(' ') &&
        !t.contains("(") && !t.contains("\"") && !t.contains("=")
    ) return true
    return false
}

/** Inside a paste-card block: drop wrapped orphan lines (pure prose, no structure). */
private fun isDumpOrphanWrapLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty() || lineIsToolMarkRow(line) || isRealUserPromptLine(line)) return false
    if (t.startsWith("──") || t.startsWith("❯") || t.startsWith("›")) return false
    // Chevron lines stay unless they are garble or always-dropped prose.
    if (t.startsWith(">") && !isBareTranscriptGarble(t) && !isAlwaysDropDumpOrphan(t)) return false
    if (isAlwaysDropDumpOrphan(t) || isBareTranscriptGarble(t)) return true
    if (Regex("").matches(t)) return true
    if (Regex("").matches(t)) return true
    if (t.length <= 56 && (t[0].isLowerCase() || t[0] in ",.;:)") && t.count { it == ' ' } <= 8) {
        return true
    }
    if (t.length <= 28 && t.count { it.isLetter() } in 1..20 && t.split(Regex("\\s+")).filter { it.isNotEmpty() }.size <= 4) {
        if (!t.contains("Waiting", ignoreCase = true) && !t.contains("Working", ignoreCase = true)) return true
    }
    return false
}

/** Prefer the full transcript; append live tile tail that is not already echoed in archive. */
private fun joinArchiveAndLive(archive: String, live: String): String {
    val liveClean = live.trimEnd()
    if (archive.isBlank()) return liveClean
    if (liveClean.isBlank()) return archive.trimEnd()
    val archTail = archive.lineSequence()
        .map { normDedupeKey(it) }
        .filter { it.length > 2 }
        .toList()
        .takeLast(TUI_JOIN_STRIP_TAIL)
        .toHashSet()
    val filteredLive = liveClean.lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotEmpty() }
        .filter { line ->
            val k = normDedupeKey(line)
            k.isEmpty() || k !in archTail || lineIsToolMarkRow(line)
        }
        .joinToString("\n")
    if (filteredLive.isBlank()) return archive.trimEnd()
    return archive.trimEnd() + "\n\n" + filteredLive
}

/**
 * Live lane for Terminal: cleaned live paint.
 * Falls back to promote + densify when cleanLivePaint yields blank.
 */
private fun beatTermuxLiveView(raw: String): String {
    if (raw.isBlank()) return ""
    val cleaned = cleanLivePaint(raw)
    if (cleaned.isNotBlank()) return cleaned
    return densifyTerminalText(promoteBareUserPrompts(raw))
}

private fun liveHasActiveToolWork(live: String): Boolean {
    if (live.isBlank() || liveTurnSettledIdle(live)) return false
    if (live.contains("Run working", ignoreCase = true) ||
        live.contains("working…") || live.contains("working...") ||
        live.contains("still running", ignoreCase = true) ||
        live.contains("command still running", ignoreCase = true)
    ) return true
    if (live.contains("pre_tool_use", ignoreCase = true)) return true
    val taskStarted = Regex("Task started:", RegexOption.IGNORE_CASE).findAll(live).count()
    val taskDone = Regex("Task completed", RegexOption.IGNORE_CASE).findAll(live).count()
    if (taskStarted > taskDone) return true
    // Tool chip in the last handful of raw lines.
    val tip = live.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList().takeLast(10)
    val tipText = tip.joinToString("\n")
    if (tipText.contains("still running", ignoreCase = true)) return true
    if ((tipText.contains("♦") || tipText.contains("◆") || tipText.contains("| Run ")) &&
        !tipText.contains("Task completed") && !tipText.contains("exit 0") &&
        tip.none { it.contains("PASS") && it.length < 40 }
    ) return true
    return false
}

private fun liveTurnSettledIdle(live: String): Boolean {
    if (live.contains("Turn completed", ignoreCase = true)) return true
    // Otherwise settled only when a hooks stop line was printed.
    return live.lineSequence().any { line ->
        val t = line.trim().trimStart(*charArrayOf())
        t.equals("stop", ignoreCase = true) ||
            t.startsWith("stop [", ignoreCase = true) ||
            t.startsWith("stop[", ignoreCase = true) ||
            (t.startsWith("stop", ignoreCase = true) && t.length < 64 &&
                (t.contains("hook", ignoreCase = true) || t.contains('[')))
    }
}

/** After last “Waiting for response” / “Responding…”, no real output yet. */
private fun isActiveWaitingAtTip(live: String): Boolean {
    if (live.isBlank() || liveTurnSettledIdle(live)) return false
    val lines = live.replace("\r\n", "\n").replace('\r', '\n').lines()
    var lastWait = -1
    for (i in lines.indices) {
        val t = lines[i]
        if (t.contains("Waiting for resp") || t.contains("Waiting for response") ||
            t.contains("Waiting for Forge") || t.contains("Responding…") ||
            t.contains("Responding...") || (t.contains("Responding") && t.length < 48)
        ) lastWait = i
    }
    if (lastWait < 0) return false
    // Any substantive line after the wait marker = Forge already out — not stuck on wait row.
    for (i in lastWait + 1 until lines.size) {
        val t = lines[i].trim()
        if (t.isEmpty()) continue
        if (t.startsWith("──") || t.startsWith(">") || t.startsWith("~") || t.startsWith("❯") || t.startsWith("›") ||
            t.contains("Waiting for") || t.startsWith("Responding") || lineIsToolMarkRow(t) ||
            isTuiChromeLine(t) || isHooksEventLine(t) || t.startsWith("Grok 4") ||
            t.contains("always-approve") || t.length < 10
        ) continue
        return false
    }
    val lastNonBlank = lines.indexOfLast { it.isNotBlank() }
    return lastWait >= lastNonBlank - 10
}

/** Bottom tile only: what the process is doing right now (RAW lane). */
private fun processStatusLabel(live: String): String? {
    if (live.isBlank() || liveTurnSettledIdle(live)) return null
    if (liveHasActiveToolWork(live)) return "Working… tools running"
    if (isActiveWaitingAtTip(live)) return "Waiting for Forge…"
    // Thinking only when a Thinking line is also in the tail.
    if (live.contains("Thinking…") || live.contains("Thinking...") ||
        live.lineSequence().any {
            val t = it.trim().trimStart(*charArrayOf())
            t.startsWith("Thinking") && !t.startsWith("Thought for")
        }
    ) {
        val tip = live.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList().takeLast(8)
        if (tip.any { it.startsWith("Thinking") && !it.startsWith("Thought for") }) return "Thinking…"
    }
    return null
}

private fun forgeTuiChromeChip(raw: String): String? {
    if (raw.isBlank()) return null
    val hooksPart: String? = Regex("\\[hooks:\\s*([^\\]]+)\\]", RegexOption.IGNORE_CASE)
        .findAll(raw)
        .lastOrNull()
        ?.let { "hooks ${it.groupValues[1].trim()}" }
        ?: if (raw.contains("user_prompt_submit", ignoreCase = true)) "hooks"
        else if (raw.lineSequence().any { isHooksEventLine(it) && it.contains("hook", true) }) "hooks"
        else null
    val hasStop = raw.lineSequence().any { line ->
        val t = line.trim().trimStart(*charArrayOf())
        t.equals("stop", true) || t.startsWith("stop [", true) || t.startsWith("stop[", true) ||
            (t.startsWith("stop", true) && t.length < 64 && (t.contains("hook", true) || t.contains('['))) ||
            t.contains("Turn completed", true)
    }
    return when {
        hasStop && hooksPart != null -> "stop · $hooksPart"
        hasStop -> "stop"
        else -> hooksPart
    }
}

// Rebuilds the archived transcript from the session's sealed chat history and the dense view scrollback.
private fun refreshHistoryFromSession(
    session: RuneShellSession,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
) {
    val sealed = session.renderChatHistory()
    tuiArchive.value = when {
        sealed.isNotBlank() && viewScrollback.value.isNotBlank() ->
            mergeHistorySealedAndDense(sealed, viewScrollback.value)
        sealed.isNotBlank() -> sealed
        else -> viewScrollback.value
    }
}

// Falls back to the archived transcript when the view scrollback is blank.
private fun historyForView(
    session: RuneShellSession,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
): String {
    val sealed = scrubHistoryText(session.renderChatHistory())
    val denseForMerge = scrubHistoryText(
        scrubContinuityDumpLines(viewScrollback.value.ifBlank { tuiArchive.value })
    )

    return when {
        sealed.isNotBlank() && denseForMerge.isNotBlank() ->
            scrubHistoryText(mergeHistorySealedAndDense(sealed, denseForMerge))
        sealed.isNotBlank() -> sealed
        denseForMerge.isNotBlank() -> capArchiveChars(denseForMerge.takeLast(48_000))
        else -> ""
    }
}

// Seals a finished prompt/answer turn into the session history. With allowUpgradeOnly, only a
// turn whose prompt was already sealed may be written again.
private fun trySealTurn(
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    bodyLines: List<String>,
    allowUpgradeOnly: Boolean = false,
): Boolean {
    val (prompt, answer) = extractPromptAndAnswer(bodyLines) ?: return false
    val norm = prompt.trim()
    if (norm.length >= 3 && answer.length >= 20) {
        if (isLowQualityAnswer(answer)) {
            return false
        }
        if (allowUpgradeOnly &&
            !norm.equals(lastSealedPrompt.value, ignoreCase = true) &&
            !norm.equals(session.lastSealedUser(), ignoreCase = true)
        ) {
            return false
        }
        if (norm.equals(lastSealedPrompt.value, ignoreCase = true) && answer.length < 24) {
            return false
        }
        val ok = session.sealChatTurn(norm, answer)
        if (ok) {
            lastSealedPrompt.value = norm
            refreshHistoryFromSession(session, viewScrollback, tuiArchive)
        }
        return ok
    }
    return false
}

private fun isGrokLikeFrame(text: String): Boolean = isGrokOrForgeFrame(text)

private fun checkpointLiveIntoArchive(
    liveFrameRef: State<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
): String {
    val body = liveFrameRef.value.trimEnd()
    if (body.isNotBlank() && !isSparseTerminalFrame(body)) {
        trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, bodyLinesOrdered(body))
        return tuiArchive.value
    }
    return tuiArchive.value
}

// Builds the full text shown while the user scrolls back: history joined with the live frame.
internal fun expandHistoryForScroll(
    pipeMode: Boolean,
    pipeActivePaint: String,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
): String {
    if (pipeMode) {
        pipeScrollBank.value = RunePipePaint.sealSnapshotIfNew(pipeScrollBank.value, pipeActivePaint)
        return RunePipePaint.joinBankAndLive(pipeScrollBank.value, pipeActivePaint)
            .ifBlank { pipeActivePaint.ifBlank { " " } }
    }
    checkpointLiveIntoArchive(liveFrameRef, tuiArchive, session, lastSealedPrompt, viewScrollback)
    refreshHistoryFromSession(session, viewScrollback, tuiArchive)
    val live = liveFrameRef.value.ifBlank {
        beatTermuxLiveView(mergeTerminalDisplay(submittedLog.value, ptyDisplay.value, altScreen.value))
    }
    val hist = historyForView(session, viewScrollback, tuiArchive)
    val bank = viewScrollback.value.takeLast(48000)
    val local = submittedLog.value.takeLast(8000)
    var joined = when {
        hist.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(hist, live)
        bank.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(bank, live)
        local.isNotBlank() && live.isNotBlank() -> joinArchiveAndLive(local, live)
        hist.isNotBlank() -> hist
        bank.isNotBlank() -> bank
        live.isNotBlank() -> live
        else -> " "
    }
    // Without turn headers, try to format the text into You/Forge blocks.
    if (!joined.contains("\u2500\u2500 You") && !joined.contains("\u2500\u2500 Forge")) {
        val blocked = formatAsTurnBlocks(promoteBareUserPrompts(joined))
        if (blocked.isNotBlank() &&
            (blocked.contains("\u2500\u2500 You") || blocked.contains("\u2500\u2500 Forge"))
        ) {
            joined = blocked
        }
    }
    if (joined.lineSequence().count { it.isNotBlank() } < 16 && bank.isNotBlank()) {
        joined = joinArchiveAndLive(bank, joined)
    }
    return joined.ifBlank { " " }
}

// Leaves stick-to-bottom and swaps in the expanded history, then scrolls once the layout has room.
private fun leaveStickForHistory(
    scrollState: ScrollState,
    scope: CoroutineScope,
    heldDisplay: MutableState<String?>,
    leaveStickAtMs: MutableState<Long>,
    stickToBottom: MutableState<Boolean>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeMode: Boolean,
    pipeActivePaint: String,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    tuiArchive: MutableState<String>,
    session: RuneShellSession,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
    positionAtBottom: Boolean = true,
) {
    val now = System.currentTimeMillis()
    val held = heldDisplay.value
    val heldLong = held != null && held.length >= 200
    val hasScrollRoom = scrollState.maxValue > 0
    val layoutGrace = now - leaveStickAtMs.value < 600L
    // Already showing the held history: only refresh the timestamps.
    if (!stickToBottom.value && heldLong && (hasScrollRoom || layoutGrace)) {
        leaveStickAtMs.value = now
        ignoreProgrammaticScrollUntilMs.value = 2500L + now
        return
    }
    stickToBottom.value = false
    leaveStickAtMs.value = now
    ignoreProgrammaticScrollUntilMs.value = 2500L + now
    heldDisplay.value = expandHistoryForScroll(
        pipeMode,
        pipeActivePaint,
        liveFrameRef,
        pipeScrollBank,
        tuiArchive,
        session,
        lastSealedPrompt,
        viewScrollback,
        submittedLog,
        ptyDisplay,
        altScreen,
    )
    if (!positionAtBottom) {
        scope.launch {
            var attempt = 0
            // Wait up to 20 frames for the new content to be measured.
            while (scrollState.maxValue <= 0 && attempt < 20) {
                yield()
                delay(16L)
                attempt++
            }
            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
            scrollState.scrollTo(0)
        }
        return
    }
    scope.launch {
        var attempt = 0
        while (scrollState.maxValue <= 0 && attempt < 20) {
            yield()
            delay(16L)
            attempt++
        }
        if (scrollState.maxValue > 0) {
            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
            scrollState.scrollTo(scrollState.maxValue)
        }
    }
}

private fun scrollTranscriptByKey(
    label: String,
    scrollState: ScrollState,
    scope: CoroutineScope,
    charHeightPx: Float,
    stickToBottom: MutableState<Boolean>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    leaveStickAtMs: MutableState<Long>,
    heldDisplay: MutableState<String?>,
    tuiArchive: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    liveFrameRef: State<String>,
    pipeScrollBank: MutableState<String>,
    pipeActivePaint: String,
    altScreen: MutableState<Boolean>,
    lastSealedPrompt: MutableState<String>,
    pipeMode: Boolean,
    session: RuneShellSession,
): Boolean {
    val pageStep = (charHeightPx * 14f).toInt().coerceIn(120, 2000)
    val lineStep = charHeightPx.toInt().coerceIn(16, 80)
    val hasHistory = historyForView(session, viewScrollback, tuiArchive).isNotBlank() ||
        readViewScrollback(viewScrollback).isNotBlank() ||
        readTuiArchive(tuiArchive).isNotBlank() ||
        session.chatTurnCount() > 0
    val maxNow = scrollState.maxValue

    return when (label) {
        "END" -> {
            writeStickToBottom(stickToBottom, true)
            writeHeldDisplay(heldDisplay, null)
            scope.launch {
                yield()
                scrollState.scrollTo(scrollState.maxValue)
            }
            true
        }
        "DOWN", "PGDN" -> {
            val step = if (label == "PGDN") pageStep else lineStep
            if (!readStickToBottom(stickToBottom) || maxNow > 0) {
                scope.launch {
                    val target = (scrollState.value + step).coerceAtMost(scrollState.maxValue)
                    scrollState.scrollTo(target)
                    if (scrollState.maxValue - target < (charHeightPx * 3.5f)) {
                        writeStickToBottom(stickToBottom, true)
                        writeHeldDisplay(heldDisplay, null)
                    } else {
                        writeStickToBottom(stickToBottom, false)
                    }
                }
                true
            } else {
                false
            }
        }
        "UP", "PGUP", "HOME" -> {
            val alreadyPinnedUp = readHeldDisplay(heldDisplay) != null && !readStickToBottom(stickToBottom)
            val wasFollowing = !alreadyPinnedUp && (readStickToBottom(stickToBottom) || maxNow <= 0)
            leaveStickForHistory(
                scrollState,
                scope,
                heldDisplay,
                leaveStickAtMs,
                stickToBottom,
                ignoreProgrammaticScrollUntilMs,
                pipeMode,
                pipeActivePaint,
                liveFrameRef,
                pipeScrollBank,
                tuiArchive,
                session,
                lastSealedPrompt,
                viewScrollback,
                submittedLog,
                ptyDisplay,
                altScreen,
                label != "HOME" && wasFollowing,
            )
            if (label == "HOME") {
                scope.launch {
                    // Give layout a few frames to produce scroll room before jumping to the top.
                    for (attempt in 0 until 12) {
                        if (scrollState.maxValue > 0) break
                        yield(); delay(16)
                    }
                    ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                    scrollState.scrollTo(0)
                }
                true
            } else {
                val step = if (label == "PGUP") pageStep else lineStep
                if (alreadyPinnedUp) {
                    scope.launch {
                        ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                        val target = (scrollState.value - step).coerceAtLeast(0)
                        scrollState.scrollTo(target)
                    }
                    true
                } else {
                    if (maxNow <= 0 && !hasHistory && historyForView(session, viewScrollback, tuiArchive).isBlank()) {
                        scope.launch {
                            // Scroll up once content appears; otherwise go back to following the bottom.
                            repeat(6) {
                                yield(); delay(16)
                                if (scrollState.maxValue > 0) {
                                    ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                                    val target = (scrollState.value - step).coerceAtLeast(0)
                                    scrollState.scrollTo(target)
                                    return@launch
                                }
                            }
                            writeStickToBottom(stickToBottom, true)
                            writeHeldDisplay(heldDisplay, null)
                        }
                        hasHistory || liveFrameRef.value.lineSequence().count() > 8
                    } else {
                        scope.launch {
                            for (attempt in 0 until 8) {
                                if (scrollState.maxValue > 0) break
                                yield(); delay(16)
                            }
                            // When leaving live follow with PGUP, start from the bottom before paging up.
                            if (wasFollowing && label == "PGUP" && scrollState.maxValue > 0) {
                                ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                                scrollState.scrollTo(scrollState.maxValue)
                                yield()
                            }
                            ignoreProgrammaticScrollUntilMs.value = System.currentTimeMillis() + 2500L
                            val target = (scrollState.value - step).coerceAtLeast(0)
                            scrollState.scrollTo(target)
                        }
                        true
                    }
                }
            }
        }
        else -> false
    }
}

private fun readLastPullAtMs(s: MutableState<Long>): Long = s.value
private fun writeLastPullAtMs(s: MutableState<Long>, v: Long) { s.value = v }
private fun readViewScrollback(s: MutableState<String>): String = s.value
private fun readTuiArchive(s: MutableState<String>): String = s.value
private fun readStickToBottom(s: MutableState<Boolean>): Boolean = s.value
private fun writeStickToBottom(s: MutableState<Boolean>, v: Boolean) { s.value = v }
private fun readHeldDisplay(s: MutableState<String?>): String? = s.value
private fun writeHeldDisplay(s: MutableState<String?>, v: String?) { s.value = v }

private fun pullTranscript(
    session: RuneShellSession,
    pipeMode: Boolean,
    scope: CoroutineScope,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    altScreen: MutableState<Boolean>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    heldDisplay: MutableState<String?>,
    lastInterjectMs: MutableState<Long>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    archiveArmed: MutableState<Boolean>,
    turnBodyFlushed: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    lastDumpMs: MutableState<Long>,
    context: Context,
    force: Boolean = false,
) {
    val nowGate = System.currentTimeMillis()
    val typing = nowGate - lastDraftEditMs.value < TUI_TYPING_WINDOW_MS
    val minGap = when {
        // Poll more slowly while the operator is typing.
        typing -> TUI_MIN_PULL_GAP_TYPING_MS
        else -> TUI_MIN_PULL_GAP_MS    // ~12 fps soft ceiling
    }
    if (!force && nowGate - lastPullAtMs.value < minGap) return
    lastPullAtMs.value = nowGate
    // If anything below throws, treat it as an idle frame.
    val displayUtf8: String
    val mainUtf8: String
    val pick: String
    try {
        altScreen.value = session.isUsingAlternateBuffer
        displayUtf8 = session.displayText ?: ""
        mainUtf8 = if (pipeMode) "" else (session.transcriptGridText ?: "")
    } catch (e: Throwable) {
        return
    }
    if (!pipeMode && mainUtf8 != ptyTranscript.value) ptyTranscript.value = mainUtf8

    // Pipe mode paints the display text only; sparse frames never replace the last good paint.
    if (pipeMode) {
        if (lastGoodPipePaint.value.isBlank() && session.lastGoodPipePaint.isNotBlank())
            lastGoodPipePaint.value = session.lastGoodPipePaint
        if (pipeScrollBank.value.isBlank() && session.pipeScrollBankCache.isNotBlank())
            pipeScrollBank.value = session.pipeScrollBankCache
        pick = trimTrailingGridPadding(displayUtf8)
        val painted = RunePipePaint.paintPipeLive(pick)
        if (RunePipePaint.isSparseLiveFrame(painted)) {
            return
        }
        if (pick == ptyDisplay.value) {
            // Same snapshot: refresh the canvas only; the display and the bank stay as they are.
            lastGoodPipePaint.value = painted
            session.savePipePaint(painted, pipeScrollBank.value)
            return
        }
        ptyDisplay.value = pick
        // New frame: the canvas is this frame's paint.
        lastGoodPipePaint.value = painted
        val frameLines = painted.lines()
        // Rows that scrolled off the previous frame go to the bank.
        if (prevPipeFrameLines.value.isNotEmpty()) {
            val scrolledOff = RunePipePaint.linesScrolledOff(prevPipeFrameLines.value, frameLines)
            if (scrolledOff.isNotEmpty()) {
                pipeScrollBank.value =
                    RunePipePaint.appendBank(pipeScrollBank.value, scrolledOff.joinToString("\n"))
            }
        }
        // Turn boundary: bank the outgoing frame (or this one, if there was none).
        if (RunePipePaint.isTurnBoundary(prevPipePainted.value, painted)) {
            pipeScrollBank.value = RunePipePaint.sealSnapshotIfNew(
                pipeScrollBank.value,
                prevPipePainted.value.ifBlank { painted },
            )
        }
        prevPipeFrameLines.value = frameLines
        prevPipePainted.value = painted
        session.savePipePaint(painted, pipeScrollBank.value)
        return
    }

    pick = pickRicherTranscript(displayUtf8, mainUtf8).let(::trimTrailingGridPadding)
    // Grok-shaped frames count as TUI frames even before the alternate buffer reports on.
    val grokLike = isGrokLikeFrame(pick)
    val frameChanged = pick != ptyDisplay.value
    if (frameChanged) ptyDisplay.value = pick

    // Held = operator is viewing history.
    val readingHistory = heldDisplay.value != null
    val bankDue =
        !readingHistory &&
            (nowGate - lastInterjectMs.value >= 1000L) &&
            (nowGate - lastBankMs.value >= 1800L)
    val frameReaderOk = !isSparseTerminalFrame(pick)
    val readableFrame = (altScreen.value || grokLike) && frameReaderOk
    if (!frameChanged && !bankDue && !force) return
    if (readableFrame && frameChanged) {
        val curr = gridLines(pick)
        val prev = prevFrameLines.value
        val currBody = bodyLinesOrdered(pick)
        val prevBody = if (prev.isNotEmpty()) bodyLinesOrdered(prev.joinToString("\n")) else emptyList()
        val currHasUserPrompt = currBody.any(::isRealUserPromptLine)
        val newPromptHook = pick.contains("user_prompt_submit")
        val turnDoneHook = pick.contains("Turn completed") || pick.contains("stop [hooks") || pick.contains("stop[hooks")

        // ARM: operator prompt, prompt-submit hook, or turn-complete with a body.
        if ((currHasUserPrompt || newPromptHook || (turnDoneHook && currBody.size >= 2)) && !archiveArmed.value) {
            archiveArmed.value = true
        }

        if (archiveArmed.value) {
            val currUserPromptText = currBody.filter(::isRealUserPromptLine)
            val prevUserPromptText = prevBody.filter(::isRealUserPromptLine)
            val currLastUserKey = currUserPromptText.lastOrNull()?.let(::normalizeUserPromptText).orEmpty()
            val prevLastUserKey = prevUserPromptText.lastOrNull()?.let(::normalizeUserPromptText).orEmpty()
            val newUserPrompt = currLastUserKey.isNotBlank() &&
                prevLastUserKey.isNotBlank() &&
                !currLastUserKey.equals(prevLastUserKey, ignoreCase = true)
            val interjectFire = newPromptHook || newUserPrompt
            if (interjectFire && !turnBodyFlushed.value) {
                // Interjection: follow the live tail, drop the held snapshot, seal the most
                // complete body seen so far and start the stable tracking over.
                lastInterjectMs.value = nowGate
                stickToBottom.value = true
                heldDisplay.value = null
                val interjectBundle =
                    if (stableFrameText.value.isNotBlank()) bodyLinesOrdered(stableFrameText.value)
                    else if (prevBody.size >= 2) prevBody else emptyList()
                turnBodyFlushed.value = false
                stableHits.value = 0
                stableFrameText.value = ""
                if (interjectBundle.isNotEmpty()) {
                    scope.launch {
                        yield()
                        trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, interjectBundle)
                    }
                }
            } else if (interjectFire) {
                lastInterjectMs.value = nowGate
                stickToBottom.value = true
                heldDisplay.value = null
                turnBodyFlushed.value = false
                stableHits.value = 0
                stableFrameText.value = ""
            }

            // "Turn completed" seals the turn once the interject pause is over.
            if (turnDoneHook && nowGate - lastInterjectMs.value >= 1000L) {
                val turnStableText = stableFrameText.value
                val src =
                    if (turnStableText.isNotBlank() &&
                        turnStableText.length >= currBody.joinToString("\n").length / 2
                    ) bodyLinesOrdered(turnStableText)
                    else currBody
                val sealBody =
                    if (turnStableText.isNotBlank() && src !== prevBody) {
                        val stableLandBody = bodyLinesOrdered(turnStableText)
                        if (stableLandBody.isNotEmpty()) stableLandBody + src else src
                    } else src
                // The first successful seal latches the turn; later ones are forced.
                if (!turnBodyFlushed.value) {
                    if (trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, sealBody)) {
                        turnBodyFlushed.value = true
                    }
                } else {
                    trySealTurn(session, lastSealedPrompt, viewScrollback, tuiArchive, sealBody, allowUpgradeOnly = true)
                }
            }
        }
        if (prev.isNotEmpty()) {
            val bodySim = lineSetSimilarity(prevBody, currBody)
            if (bodySim >= 0.88) {
                stableHits.value++
                // A stable but shorter repaint never replaces a fuller body.
                val needHits = if (nowGate - lastInterjectMs.value < 1000L) 3 else 5
                if (stableHits.value >= needHits && currBody.size >= 3) {
                    val candBody = currBody.joinToString("\n")
                    if (candBody.length >= stableFrameText.value.length) {
                        stableFrameText.value = candBody
                    }
                }
            } else {
                // Low similarity resets the hit count; a middling one lowers it by one.
                if (bodySim < 0.45) stableHits.value = 0
                else stableHits.value = (stableHits.value - 1).coerceAtLeast(0)
            }
        }
        prevFrameLines.value = curr
    } else if (frameChanged && !altScreen.value && !grokLike) {
        prevFrameLines.value = emptyList()
        stableHits.value = 0
    }
    // Banking and the debug dump pause while history is held or during the interject pause.
    val bankPaused = readingHistory || nowGate - lastInterjectMs.value < 1000L
    if (!bankPaused && bankDue && (grokLike || altScreen.value)) {
        lastBankMs.value = nowGate
        val chunk = bankableHistoryChunk(pick)
        if (chunk.isNotEmpty()) {
            val nextArchive = appendTuiArchive(viewScrollback.value, chunk)
            if (nextArchive != viewScrollback.value) {
                viewScrollback.value = nextArchive
                if (session.chatTurnCount() == 0) session.setConversationArchive(nextArchive)
                if (session.renderChatHistory().isBlank()) tuiArchive.value = nextArchive
                refreshHistoryFromSession(session, viewScrollback, tuiArchive)
            }
        }
    }
    if (!bankPaused && !readingHistory && nowGate - lastDumpMs.value >= 3500L) {
        lastDumpMs.value = nowGate
        val pickSnap = ptyDisplay.value
        val vaLen = viewScrollback.value.length
        val turnN = session.chatTurnCount()
        val meta =
            "alt=${altScreen.value} grok=$grokLike armed=${archiveArmed.value} turns=$turnN view=$vaLen dLen=${displayUtf8.length} mLen=${mainUtf8.length} pick=${pickSnap.length} b440=pipe-clean flushed=${turnBodyFlushed.value}"
        scope.launch(Dispatchers.IO) {
            runCatching {
                File(context.cacheDir, "rune-last-display.txt")
                    .writeText("$meta\n---PICK---\n${pickSnap.takeLast(2500)}\n")
            }
        }
    }
}

internal fun focusInput(
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    scope: CoroutineScope,
    showKeyboard: Boolean = true,
) {
    focusRequester.requestFocus()
    if (showKeyboard) {
        keyboard?.show()
        scope.launch {
            delay(50)
            focusRequester.requestFocus()
            keyboard?.show()
        }
    }
}

// Re-pulls the transcript a few times after a command; long-running commands are polled
// every 500 ms for 60 rounds and then get the input focus back without the keyboard.
private suspend fun pollAfterCommand(
    session: RuneShellSession,
    pipeMode: Boolean,
    scope: CoroutineScope,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    altScreen: MutableState<Boolean>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    heldDisplay: MutableState<String?>,
    lastInterjectMs: MutableState<Long>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    archiveArmed: MutableState<Boolean>,
    turnBodyFlushed: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    lastDumpMs: MutableState<Long>,
    context: Context,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    longRunning: Boolean,
) {
    if (longRunning) {
        repeat(60) {
            delay(500)
            pullTranscript(
                session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
                stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
                tuiArchive, lastDumpMs, context,
            )
        }
        pullTranscript(
            session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
            stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
            tuiArchive, lastDumpMs, context,
        )
        focusInput(focusRequester, keyboard, scope, showKeyboard = false)
        return
    }
    repeat(6) { i ->
        delay(60L * (i + 1))
        pullTranscript(
            session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
            stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
            tuiArchive, lastDumpMs, context,
        )
    }
}

private fun normDraft(s: String): String =
    s.replace("\r\n", "\n").replace('\r', '\n').trim()

/** Empties the input field after a send and briefly suppresses IME echo of the sent line. */
private fun clearDraft(
    lastSubmittedNorm: MutableState<String>,
    suppressImeUntilMs: MutableState<Long>,
    draft: MutableState<TextFieldValue>,
    justSent: String,
) {
    lastSubmittedNorm.value = normDraft(justSent)
    suppressImeUntilMs.value = System.currentTimeMillis() + 1_200L
    draft.value = TextFieldValue("", TextRange(0))
}

private fun paintForgeLocalAck(
    pipeMode: Boolean,
    stickToBottom: MutableState<Boolean>,
    localForgeAck: MutableState<String>,
    localForgeAckUntilMs: MutableState<Long>,
) {
    if (pipeMode) {
        stickToBottom.value = true
        return
    }
    val now = System.currentTimeMillis()
    localForgeAck.value =
        "── You ──\n" +
            "> forge\n\n" +
            "── Forge ──\n" +
            "Ready.\n" +
            "Open: vw ai grade · store b417 hold · charts after AI.\n" +
            "Say the task."
    localForgeAckUntilMs.value = now + 12_000L
    stickToBottom.value = true
}

private fun paintYouLocalCard(
    pipeMode: Boolean,
    submittedLog: MutableState<String>,
    viewScrollback: MutableState<String>,
    stickToBottom: MutableState<Boolean>,
    heldDisplay: MutableState<String?>,
    clean: String,
) {
    if (pipeMode) return
    val t0 = normalizeSubmitUserText(clean).trim()
    val t = t0.ifBlank { clean.trim() }
    if (t.isEmpty()) return
    val low = t.lowercase()
    if (low == "forge" || low == "forgeforge" || low == "forge forge") return
    if (isBareForgeWake(t)) return
    val quoted =
        t.lineSequence()
            .map { it.trimEnd() }
            .filter { it.isNotBlank() }
            .joinToString("\n") { ln ->
                val s = ln.trim()
                when {
                    s.startsWith(">") || s.startsWith("~") || s.startsWith("❯") || s.startsWith("›") -> s
                    else -> "> $s"
                }
            }
    if (quoted.isBlank()) return
    val card = "── You ──\n$quoted\n"
    submittedLog.value =
        if (submittedLog.value.isBlank()) card
        else submittedLog.value.trimEnd() + "\n\n" + card
    viewScrollback.value = appendTuiArchive(viewScrollback.value, card.trimEnd())
    if (!stickToBottom.value) heldDisplay.value = null
}

private fun isForgeWakeSubmit(txt: String): Boolean {
    val v = txt.trim().lowercase()
    if (v.isEmpty()) return false
    if (isBareForgeWake(v)) return true
    when (v) {
        "forgeforge", "forge forge", "~ forge", "> forge" -> return true
    }
    return Regex("""^>?\s*forge(\s*forge)?[!.?]*$""").matches(v)
}

/** Erases the PTY input line and retypes [clean] in its place. */
private fun RuneShellSession.rewritePtyInputLine(
    draft: MutableState<TextFieldValue>,
    raw: String,
    clean: String,
    force: Boolean = false,
) {
    if (raw.isEmpty() && clean.isEmpty()) return
    if (raw.isEmpty()) {
        if (clean.isNotEmpty()) write(clean)
        return
    }
    if (!force && raw == clean) return
    val eraseN = maxOf(raw.length, clean.length, draft.value.text.length) + 16
    repeat(eraseN) {
        write(8)
        write(127)
    }
    write(21)
    write(1)
    write(11)
    write(21)
    if (clean.isNotEmpty()) write(clean)
}

private fun RuneShellSession.writeCleanPtyLine(clean: String) {
    write(21)
    write(1)
    write(11)
    write(21)
    val eraseN = (clean.length + 32).coerceAtMost(120)
    repeat(eraseN) {
        write(8)
        write(127)
    }
    write(21)
    if (clean.isNotEmpty()) write(clean)
}

/** Records a submitted command for bash-style recall; forge wake words are skipped. */
private fun pushCommandHistory(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    commandHistoryDraftBackup: MutableState<String>,
    cmd: String,
) {
    val c = cmd.trimEnd()
    if (c.isEmpty() || isBareForgeWake(c) || isForgeWakeSubmit(c)) return
    val next = commandHistory.value.toMutableList()
    if (next.lastOrNull() == c) {
        commandHistoryIdx.value = next.size
        return
    }
    next.add(c)
    while (next.size > 40) next.removeAt(0)
    commandHistory.value = next
    commandHistoryIdx.value = next.size
    commandHistoryDraftBackup.value = ""
}

private fun recallCommandHistory(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    draft: MutableState<TextFieldValue>,
    commandHistoryDraftBackup: MutableState<String>,
    goOlder: Boolean,
): Boolean {
    val hist = commandHistory.value
    if (hist.isEmpty()) return false
    if (commandHistoryIdx.value !in hist.indices) {
        if (!goOlder) return false
        commandHistoryDraftBackup.value = draft.value.text
        commandHistoryIdx.value = hist.size
    }
    if (goOlder) {
        if (commandHistoryIdx.value <= 0) {
            val t = hist.first()
            draft.value = TextFieldValue(t, TextRange(t.length))
            return true
        }
        commandHistoryIdx.value = commandHistoryIdx.value - 1
    } else {
        if (commandHistoryIdx.value >= hist.lastIndex) {
            commandHistoryIdx.value = hist.size
            val t = commandHistoryDraftBackup.value
            draft.value = TextFieldValue(t, TextRange(t.length))
            return true
        }
        commandHistoryIdx.value = commandHistoryIdx.value + 1
    }
    val t = hist[commandHistoryIdx.value.coerceIn(0, hist.lastIndex)]
    draft.value = TextFieldValue(t, TextRange(t.length))
    return true
}

private fun handleScrollOrHistoryKey(
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    draft: MutableState<TextFieldValue>,
    commandHistoryDraftBackup: MutableState<String>,
    charHeightPx: Float,
    session: RuneShellSession,
    scrollState: ScrollState,
    scope: CoroutineScope,
    liveFrameRef: State<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    heldDisplay: MutableState<String?>,
    stickToBottom: MutableState<Boolean>,
    leaveStickAtMs: MutableState<Long>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeMode: Boolean,
    pipeActivePaint: String,
    pipeScrollBank: MutableState<String>,
    lastSealedPrompt: MutableState<String>,
    submittedLog: MutableState<String>,
    ptyDisplay: MutableState<String>,
    altScreen: MutableState<Boolean>,
    label: String,
): Boolean {
    when (label) {
        "UP" -> if (recallCommandHistory(
                commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, goOlder = true,
            )
        ) {
            return true
        }
        "DOWN" -> if (recallCommandHistory(
                commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, goOlder = false,
            )
        ) {
            return true
        }
    }
    return scrollTranscriptByKey(
        label,
        scrollState,
        scope,
        charHeightPx,
        stickToBottom,
        ignoreProgrammaticScrollUntilMs,
        leaveStickAtMs,
        heldDisplay,
        tuiArchive,
        viewScrollback,
        submittedLog,
        ptyDisplay,
        liveFrameRef,
        pipeScrollBank,
        pipeActivePaint,
        altScreen,
        lastSealedPrompt,
        pipeMode,
        session,
    )
}

/** Returns the normalized form of [text] when normalization changes it, else [text] unchanged. */
private fun maybeCollapseDraftText(text: String): String {
    val t = text.trimEnd()
    val c = normalizeSubmitUserText(t)
    return if (c != t && c.isNotEmpty()) c else text
}

/** Retypes a forge wake line on the PTY as a single `forge`; other input is retyped normalized. */
private fun RuneShellSession.normalizeForgeWakeOnPty(draft: MutableState<TextFieldValue>, raw: String) {
    val low = raw.trim().lowercase()
    val t = low.removePrefix(">").removePrefix("~").removePrefix("❯").trim()
    val clean =
        when {
            t.startsWith("forgeforge") -> "forge"
            t.matches(Regex("^forge\\s+forge[!.?]*$")) -> "forge"
            t.matches(Regex("^forge[!.?]*$")) -> "forge"
            isBareForgeWake(t) -> "forge"
            else -> normalizeSubmitUserText(raw.trimEnd()).ifBlank { "forge" }
        }
    rewritePtyInputLine(draft, raw, clean, force = true)
}

/** Retypes the PTY line as its normalized form and returns that text. */
private fun RuneShellSession.applyHalfGlueOnPty(draft: MutableState<TextFieldValue>, raw: String): String {
    val clean = normalizeSubmitUserText(raw.trimEnd()).trim()
    rewritePtyInputLine(draft, raw, clean, force = true)
    return clean
}

/*
 * Takes a line the user has entered, decides whether it is sent as a forge wake, a direct
 * agent line, or a shell command, and then records the submission and starts the follow-up
 * polling on the shell session.
 */
private fun submitLine(
    liveFrameRef: State<String>,
    pipeMode: Boolean,
    scope: kotlinx.coroutines.CoroutineScope,
    session: RuneShellSession,
    draft: MutableState<TextFieldValue>,
    altScreen: MutableState<Boolean>,
    submitInFlight: MutableState<Boolean>,
    lastSubmittedNorm: MutableState<String>,
    suppressImeUntilMs: MutableState<Long>,
    stickToBottom: MutableState<Boolean>,
    localForgeAck: MutableState<String>,
    localForgeAckUntilMs: MutableState<Long>,
    lastForgeWakeMs: MutableState<Long>,
    lastDedupeSubmit: MutableState<String>,
    lastDedupeSubmitMs: MutableState<Long>,
    archiveArmed: MutableState<Boolean>,
    tuiArchive: MutableState<String>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    heldDisplay: MutableState<String?>,
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    commandHistoryDraftBackup: MutableState<String>,
    lastInterjectMs: MutableState<Long>,
    turnBodyFlushed: MutableState<Boolean>,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastDumpMs: MutableState<Long>,
    ctx: Context,
    focusRequester: FocusRequester,
    keyboardController: SoftwareKeyboardController?,
) {
    val rawForEnter = draft.value.text
    val liveSnapshot = liveFrameRef.value
    val looksLikeFullscreenTui = altScreen.value || isGrokLikeFrame(liveSnapshot)
    // In a fullscreen TUI the draft is rewritten only when collapsing changed it, with the cursor
    // placed at the end. Plain shell commands are kept as typed.
    val raw = if (looksLikeFullscreenTui) maybeCollapseDraftText(rawForEnter) else rawForEnter
    if (raw != rawForEnter) {
        draft.value = TextFieldValue(raw, TextRange(raw.length))
    }
    val isForgeWake = isForgeWakeSubmit(raw)
    val now = System.currentTimeMillis()
    if (submitInFlight.value) {
        clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
        return
    }
    var submittedForLog = "forge"
    if (looksLikeFullscreenTui) {
        var toPty = if (isForgeWake) {
            submittedForLog
        } else {
            val fixed = normalizeSubmitUserText(raw.trimEnd()).trim()
            submittedForLog = fixed.ifBlank { raw.trim() }
            submittedForLog
        }
        // Non-wake lines get chart intents expanded before they go to the agent.
        if (!isForgeWake) {
            toPty = expandChartIntentForAgent(toPty)
        }
        if (isForgeWake) {
            paintForgeLocalAck(pipeMode, stickToBottom, localForgeAck, localForgeAckUntilMs)
            if (lastForgeWakeMs.value > 0L && now - lastForgeWakeMs.value < 4000L) {
                clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
                return
            }
            lastForgeWakeMs.value = now
        } else {
            if (submittedForLog.isNotEmpty() &&
                submittedForLog == lastDedupeSubmit.value &&
                (now - lastDedupeSubmitMs.value) < 2500L
            ) {
                clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
                return
            }
            if (submittedForLog.isNotEmpty()) {
                lastDedupeSubmit.value = submittedForLog
                lastDedupeSubmitMs.value = now
            }
        }
        if (!pipeMode) {
            if (archiveArmed.value || isGrokLikeFrame(liveSnapshot)) {
                archiveArmed.value = true
                checkpointLiveIntoArchive(
                    liveFrameRef = liveFrameRef,
                    tuiArchive = tuiArchive,
                    session = session,
                    lastSealedPrompt = lastSealedPrompt,
                    viewScrollback = viewScrollback,
                )
            }
            if (!isForgeWake && raw.isNotEmpty()) {
                val echo = submittedForLog.ifBlank { raw }
                paintYouLocalCard(pipeMode, submittedLog, viewScrollback, stickToBottom, heldDisplay, echo)
            }
        }
        if (!isForgeWake && raw.isNotEmpty()) {
            pushCommandHistory(
                commandHistory,
                commandHistoryIdx,
                commandHistoryDraftBackup,
                submittedForLog.ifBlank { raw },
            )
        }
        stickToBottom.value = true
        heldDisplay.value = null
        lastInterjectMs.value = now
        submitInFlight.value = true
        clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, submittedForLog.ifBlank { raw })
        turnBodyFlushed.value = false
        scope.launch {
            try {
                session.writeCleanPtyLine(toPty)
                delay(140)
                session.write(13)
                delay(280)
                pollAfterCommand(
                    session, pipeMode, scope,
                    lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                    lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                    heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                    stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                    ctx, focusRequester, keyboardController, false,
                )
                val nowHold = liveFrameRef.value
                if (nowHold.length > 80 && !nowHold.contains("Waiting for resp")) {
                    localForgeAck.value = ""
                    localForgeAckUntilMs.value = 0L
                }
            } finally {
                submitInFlight.value = false
            }
        }
        return
    }
    var cmd = RunePasteRunner.normalizeForSubmit(raw)
    cmd = unwrapCopiedRunePrompt(cmd)
    clearDraft(lastSubmittedNorm, suppressImeUntilMs, draft, raw)
    if (!pipeMode && archiveArmed.value) {
        checkpointLiveIntoArchive(
            liveFrameRef = liveFrameRef,
            tuiArchive = tuiArchive,
            session = session,
            lastSealedPrompt = lastSealedPrompt,
            viewScrollback = viewScrollback,
        )
    }
    if (cmd.isEmpty()) {
        session.write(13)
        return
    }
    if (isForgeWakeSubmit(cmd)) {
        if (!pipeMode) {
            paintForgeLocalAck(pipeMode, stickToBottom, localForgeAck, localForgeAckUntilMs)
            submittedLog.value += "rune$ forge\n"
        }
        session.write("forge")
        session.write(13)
        scope.launch {
            pollAfterCommand(
                session, pipeMode, scope,
                lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                ctx, focusRequester, keyboardController, true,
            )
        }
        return
    }
    if (cmd == lastDedupeSubmit.value && (now - lastDedupeSubmitMs.value) < 2000L) {
        return
    }
    lastDedupeSubmit.value = cmd
    lastDedupeSubmitMs.value = now
    pushCommandHistory(
        commandHistory, commandHistoryIdx, commandHistoryDraftBackup, cmd,
    )
    if (!cmd.contains('\n') && !cmd.contains("<<")) {
        session.write(cmd)
        session.write(13)
        scope.launch {
            val hintApiClipMut = cmd.contains("termux-clipboard") || cmd.contains("termux-notification")
            val hintVwCli = cmd.trimStart().startsWith("vw") || cmd.trimStart() == "vw"
            val hintLocalCli =
                cmd.startsWith("pkg ") ||
                    cmd.startsWith("apt") ||
                    cmd.contains(" pkg ") ||
                    hintApiClipMut ||
                    hintVwCli
            pollAfterCommand(
                session, pipeMode, scope,
                lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                ctx, focusRequester, keyboardController, hintLocalCli,
            )
            if (cmd.trim() == "termux-clipboard-get") {
                pullTranscript(
                    session, pipeMode, scope,
                    lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                    lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                    heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
                    stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
                    ctx,
                )
                val clip = File(
                    RunePaths.homeDir(ctx),
                    ".rune-api/clipboard.cache",
                ).let { f -> runCatching { f.readText() }.getOrNull().orEmpty().trim() }
                if (clip.isNotEmpty() && !ptyTranscript.value.contains(clip)) {
                    submittedLog.value += clip + "\n"
                }
            }
        }
        return
    }
    val payload = RunePasteRunner.normalizeForPty(cmd)
    submittedLog.value += "rune$ <paste & run>\n$payload\n"
    session.write(payload)
    scope.launch {
        pollAfterCommand(
            session, pipeMode, scope,
            lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
            heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom,
            stableFrameText, stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs,
            ctx, focusRequester, keyboardController, true,
        )
    }
}

private fun readClipboardText(context: Context): String? {
    val cm = context.getSystemService(ClipboardManager::class.java) ?: return null
    if (!cm.hasPrimaryClip()) return null
    val clip = cm.primaryClip ?: return null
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
    lastDraftEditMs.value = now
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
                norm == lastSubmittedNorm.value || lastSubmittedNorm.value.startsWith(norm) -> {
                    draft.value = TextFieldValue("", TextRange(0))
                    return
                }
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

private fun pasteAndRun(
    context: Context,
    scope: CoroutineScope,
    draft: MutableState<TextFieldValue>,
    session: RuneShellSession,
    submittedLog: MutableState<String>,
    pipeMode: Boolean,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    altScreen: MutableState<Boolean>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    heldDisplay: MutableState<String?>,
    lastInterjectMs: MutableState<Long>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    archiveArmed: MutableState<Boolean>,
    turnBodyFlushed: MutableState<Boolean>,
    stickToBottom: MutableState<Boolean>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    tuiArchive: MutableState<String>,
    lastDumpMs: MutableState<Long>,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
) {
    val raw = readClipboardText(context)
    val clipboard = RunePasteRunner.sanitizeClipboard(raw ?: "")
    if (clipboard.isEmpty()) {
        Toast.makeText(context, "Clipboard empty", Toast.LENGTH_SHORT).show()
        return
    }
    val mode = RunePasteRunner.detectMode(clipboard)
    Toast.makeText(context, "Paste & Run: ${RunePasteRunner.summary(mode)}", Toast.LENGTH_SHORT).show()
    draft.value = TextFieldValue("")
    scope.launch {
        when (mode) {
            is RunePasteRunner.PasteMode.Script -> {
                val script = RunePasteRunner.normalizeForPty(clipboard)
                submittedLog.value = "${submittedLog.value}rune$ <paste & run>\n$script\n"
                session.write(script)
                pollAfterCommand(
                    session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                    lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                    heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
                    stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
                    tuiArchive, lastDumpMs, context, focusRequester, keyboard, true,
                )
                return@launch
            }
            is RunePasteRunner.PasteMode.Lines -> {
                for (command in mode.commands) {
                    submittedLog.value = "${submittedLog.value}rune$ $command\n"
                    session.write(command)
                    session.write(13)
                    val longRunning = RunePasteRunner.isLongRunning(command)
                    pollAfterCommand(
                        session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
                        lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
                        heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
                        stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
                        tuiArchive, lastDumpMs, context, focusRequester, keyboard, longRunning,
                    )
                }
            }
        }
        focusInput(focusRequester, keyboard, scope)
    }
}

/** The richer of the visible screen and the scrollback grid: the one with more non-blank lines. */
private fun pickRicherTranscript(displayUtf8: String, mainUtf8: String): String =
    if (terminalRichness(mainUtf8) > terminalRichness(displayUtf8)) mainUtf8 else displayUtf8

/** The part of a TUI frame worth banking into the view scrollback: its conversation body. */
private fun bankableHistoryChunk(pick: String): String =
    if (isSparseTerminalFrame(pick)) "" else bodyLinesOrdered(pick).joinToString("\n")

/**
 * Live terminal for one shell session: the polled transcript, a status footer, the input line and
 * the extra keys. Hands the parent its display text and its two paste actions.
 */
@Composable
private fun RuneComposeTerminal(
    shellSession: RuneShellSession,
    accent: Color,
    modifier: Modifier = Modifier,
    onTranscript: (String) -> Unit,
    onPaste: (() -> Unit) -> Unit,
    onPasteLiteral: (() -> Unit) -> Unit,
) {
    val session = shellSession
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    val keyboard = LocalSoftwareKeyboardController.current
    val focusRequester = remember { FocusRequester() }
    // Pipe mode (the default) paints the screen as the shell draws it; classic mode cleans agent
    // TUI frames into You/Forge cards. The choice is made in Settings.
    val config by EldaFenApp.instance.configStore.config.collectAsState()
    val pipeMode = config.rune_pipe_mode

    // Pull, archive and seal state.
    val lastDraftEditMs = remember { mutableStateOf(0L) }
    val lastPullAtMs = remember { mutableStateOf(0L) }
    val altScreen = remember { mutableStateOf(false) }
    val ptyTranscript = remember { mutableStateOf("") }
    val lastGoodPipePaint = remember { mutableStateOf("") }
    val pipeScrollBank = remember { mutableStateOf("") }
    val ptyDisplay = remember { mutableStateOf("") }
    val prevPipeFrameLines = remember { mutableStateOf(emptyList<String>()) }
    val prevPipePainted = remember { mutableStateOf("") }
    val heldDisplay = remember { mutableStateOf<String?>(null) }
    val lastInterjectMs = remember { mutableStateOf(0L) }
    val lastBankMs = remember { mutableStateOf(0L) }
    val prevFrameLines = remember { mutableStateOf(emptyList<String>()) }
    val archiveArmed = remember { mutableStateOf(false) }
    val turnBodyFlushed = remember { mutableStateOf(false) }
    val stickToBottom = remember { mutableStateOf(true) }
    val stableFrameText = remember { mutableStateOf("") }
    val stableHits = remember { mutableStateOf(0) }
    val lastSealedPrompt = remember { mutableStateOf("") }
    val viewScrollback = remember { mutableStateOf("") }
    val tuiArchive = remember { mutableStateOf("") }
    val lastDumpMs = remember { mutableStateOf(0L) }
    // Input state.
    val draft = remember { mutableStateOf(TextFieldValue("")) }
    val submitInFlight = remember { mutableStateOf(false) }
    val lastSubmittedNorm = remember { mutableStateOf("") }
    val suppressImeUntilMs = remember { mutableStateOf(0L) }
    val localForgeAck = remember { mutableStateOf("") }
    val localForgeAckUntilMs = remember { mutableStateOf(0L) }
    val lastForgeWakeMs = remember { mutableStateOf(0L) }
    val lastDedupeSubmit = remember { mutableStateOf("") }
    val lastDedupeSubmitMs = remember { mutableStateOf(0L) }
    val submittedLog = remember { mutableStateOf("") }
    val commandHistory = remember { mutableStateOf(emptyList<String>()) }
    val commandHistoryIdx = remember { mutableStateOf(0) }
    val commandHistoryDraftBackup = remember { mutableStateOf("") }
    val ctrlLatched = remember { mutableStateOf(false) }
    val altLatched = remember { mutableStateOf(false) }
    // Scroll state.
    val scrollState = rememberScrollState()
    val leaveStickAtMs = remember { mutableStateOf(0L) }
    val ignoreProgrammaticScrollUntilMs = remember { mutableStateOf(0L) }
    val lastScrollValueForHold = remember { mutableStateOf(0) }
    val lastMaxForHold = remember { mutableStateOf(0) }
    val lastStickMax = remember { mutableStateOf(0) }
    val termCols = remember { mutableStateOf(0) }
    val termRows = remember { mutableStateOf(0) }
    var viewportW by remember { mutableStateOf(0f) }
    var viewportH by remember { mutableStateOf(0f) }
    // Footer state.
    val workStartMs = remember { mutableStateOf(0L) }
    val footerTick = remember { mutableStateOf(0) }
    val footerDone = remember { mutableStateOf("") }
    val reactiveLog = remember { mutableStateOf("") }

    val mono = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp, lineHeight = 15.sp)
    val measurer = rememberTextMeasurer()
    val cell = remember(measurer) { measurer.measure("M", mono).size }
    val charWidthPx = cell.width.toFloat().coerceAtLeast(1f)
    val charHeightPx = cell.height.toFloat().coerceAtLeast(1f)

    val pipeActivePaint = RunePipePaint.pickLivePaint(ptyDisplay.value, lastGoodPipePaint.value)
    val liveFrameRef = remember(pipeMode) {
        derivedStateOf {
            when {
                pipeMode -> RunePipePaint.pickLivePaint(ptyDisplay.value, lastGoodPipePaint.value)
                altScreen.value || isGrokLikeFrame(ptyDisplay.value) -> beatTermuxLiveView(ptyDisplay.value)
                else -> mergeTerminalDisplay(submittedLog.value, ptyDisplay.value, altScreen.value)
            }
        }
    }
    val ack = if (System.currentTimeMillis() < localForgeAckUntilMs.value) localForgeAck.value else ""
    val terminalDisplay = buildTerminalDisplay(
        heldDisplay.value ?: listOf(reactiveLog.value, liveFrameRef.value, ack)
            .filter { it.isNotBlank() }
            .joinToString("\n\n"),
        draft.value.text,
    )
    val status = if (pipeMode) null else processStatusLabel(ptyDisplay.value)
    val chip = forgeTuiChromeChip(ptyDisplay.value)

    fun pull(force: Boolean = false) = pullTranscript(
        session, pipeMode, scope, lastDraftEditMs, lastPullAtMs, altScreen, ptyTranscript,
        lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines, prevPipePainted,
        heldDisplay, lastInterjectMs, lastBankMs, prevFrameLines, archiveArmed, turnBodyFlushed,
        stickToBottom, stableFrameText, stableHits, lastSealedPrompt, viewScrollback,
        tuiArchive, lastDumpMs, context, force,
    )
    fun submit() = submitLine(
        liveFrameRef, pipeMode, scope, session, draft, altScreen, submitInFlight, lastSubmittedNorm,
        suppressImeUntilMs, stickToBottom, localForgeAck, localForgeAckUntilMs, lastForgeWakeMs,
        lastDedupeSubmit, lastDedupeSubmitMs, archiveArmed, tuiArchive, lastSealedPrompt,
        viewScrollback, submittedLog, heldDisplay, commandHistory, commandHistoryIdx,
        commandHistoryDraftBackup, lastInterjectMs, turnBodyFlushed, lastDraftEditMs, lastPullAtMs,
        ptyTranscript, lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines,
        prevPipePainted, lastBankMs, prevFrameLines, stableFrameText, stableHits, lastDumpMs,
        context, focusRequester, keyboard,
    )
    fun scrollOrHistoryKey(label: String) = handleScrollOrHistoryKey(
        commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, charHeightPx, session,
        scrollState, scope, liveFrameRef, viewScrollback, tuiArchive, heldDisplay, stickToBottom,
        leaveStickAtMs, ignoreProgrammaticScrollUntilMs, pipeMode, pipeActivePaint, pipeScrollBank,
        lastSealedPrompt, submittedLog, ptyDisplay, altScreen, label,
    )

    // The parent's Copy/Share read the text on screen; its Paste buttons run these actions.
    LaunchedEffect(terminalDisplay) { onTranscript(terminalDisplay) }
    LaunchedEffect(session, pipeMode) {
        onPaste {
            pasteAndRun(
                context, scope, draft, session, submittedLog, pipeMode, lastDraftEditMs, lastPullAtMs,
                altScreen, ptyTranscript, lastGoodPipePaint, pipeScrollBank, ptyDisplay,
                prevPipeFrameLines, prevPipePainted, heldDisplay, lastInterjectMs, lastBankMs,
                prevFrameLines, archiveArmed, turnBodyFlushed, stickToBottom, stableFrameText,
                stableHits, lastSealedPrompt, viewScrollback, tuiArchive, lastDumpMs, focusRequester,
                keyboard,
            )
        }
        onPasteLiteral { pasteToDraft(context, draft, focusRequester, keyboard, scope) }
    }

    // Poll loop: faster while output streams, slower while the operator types or reads history.
    LaunchedEffect(session, pipeMode) {
        while (true) {
            pull()
            val now = System.currentTimeMillis()
            delay(
                when {
                    heldDisplay.value != null -> TUI_POLL_HELD_MS
                    now - lastDraftEditMs.value < TUI_TYPING_WINDOW_MS -> TUI_POLL_TYPING_MS
                    !pipeMode && processStatusLabel(ptyDisplay.value) != null -> TUI_POLL_STREAM_MS
                    else -> TUI_POLL_IDLE_MS
                },
            )
        }
    }

    // Trip events logged while the terminal is open are listed above the live frame.
    LaunchedEffect(Unit) { VwTripEventBus.events.collect(RuneReactiveLogCollector(reactiveLog)) }

    // Repaints, refocuses the input and pulls the transcript whenever the screen resumes.
    DisposableEffect(lifecycleOwner, session) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                focusInput(focusRequester, keyboard, scope)
                pull(force = true)
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Scroll lock / free history read.
    LaunchedEffect(scrollState, pipeMode, pipeActivePaint, charHeightPx) {
        snapshotFlow { scrollState.value to scrollState.maxValue }.collect(
            RuneScrollHoldCollector(
                charHeightPx, leaveStickAtMs, ignoreProgrammaticScrollUntilMs, lastScrollValueForHold,
                lastMaxForHold, stickToBottom, heldDisplay, pipeMode, pipeActivePaint, liveFrameRef,
                pipeScrollBank, tuiArchive, session, lastSealedPrompt, viewScrollback, submittedLog,
                ptyDisplay, altScreen,
            ),
        )
    }

    // Follow the bottom while stuck to it: each time the content grows, jump to the new end.
    LaunchedEffect(terminalDisplay, stickToBottom.value, scrollState.maxValue) {
        if (stickToBottom.value && scrollState.maxValue != lastStickMax.value) {
            lastStickMax.value = scrollState.maxValue
            scrollState.scrollTo(scrollState.maxValue)
        }
    }

    // The measured viewport sets the shell's columns and rows.
    LaunchedEffect(pipeMode, viewportW, viewportH, charWidthPx, charHeightPx) {
        syncTerminalSize(pipeMode, viewportW, viewportH, charWidthPx, charHeightPx, termCols, termRows)
    }
    LaunchedEffect(session, termCols.value, termRows.value) {
        if (termCols.value > 0 && termRows.value > 0) session.updateSize(termCols.value, termRows.value)
    }

    // Work timer for the footer: counts seconds while a status shows, then says how long it took.
    LaunchedEffect(status != null) {
        if (status != null) {
            workStartMs.value = System.currentTimeMillis()
            writeFooterTick(footerTick, 0)
            writeFooterDone(footerDone, "")
            while (true) {
                delay(1_000L)
                writeFooterTick(footerTick, readFooterTick(footerTick) + 1)
            }
        } else if (workStartMs.value > 0L) {
            val secs = (System.currentTimeMillis() - workStartMs.value) / 1_000L
            writeFooterDone(footerDone, "Done in ${secs}s")
            workStartMs.value = 0L
        }
    }

    Column(modifier = modifier.fillMaxWidth().background(Color.Black)) {
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .onSizeChanged {
                    viewportW = it.width.toFloat()
                    viewportH = it.height.toFloat()
                }
                .pointerInput(Unit) { tapToFocusA(focusRequester, keyboard, scope) }
                .verticalScroll(scrollState)
                .padding(horizontal = 4.dp, vertical = 2.dp),
        ) {
            RuneTerminalDisplay(terminalDisplay, mono)
        }
        val footer = listOfNotNull(
            status?.let { "$it ${readFooterTick(footerTick)}s" } ?: readFooterDone(footerDone).ifBlank { null },
            chip,
        )
        if (footer.isNotEmpty()) {
            Text(
                text = footer.joinToString("  ·  "),
                color = VoidStatusStripInk,
                fontFamily = FontFamily.Monospace,
                fontSize = 10.sp,
                maxLines = 1,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 1.dp),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("$ ", style = mono.copy(color = accent))
            BasicTextField(
                value = draft.value,
                onValueChange = {
                    onDraftChange(
                        it, altScreen.value, draft, lastDraftEditMs, suppressImeUntilMs,
                        lastSubmittedNorm, ctrlLatched, altLatched, session, context, focusRequester,
                        keyboard, scope,
                    )
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onPreviewKeyEvent {
                        draftKeyFilter(
                            liveFrameRef, pipeMode, scope, session, draft, altScreen, submitInFlight,
                            lastSubmittedNorm, suppressImeUntilMs, stickToBottom, localForgeAck,
                            localForgeAckUntilMs, lastForgeWakeMs, lastDedupeSubmit, lastDedupeSubmitMs,
                            archiveArmed, tuiArchive, lastSealedPrompt, viewScrollback, submittedLog,
                            heldDisplay, commandHistory, commandHistoryIdx, commandHistoryDraftBackup,
                            lastInterjectMs, turnBodyFlushed, lastDraftEditMs, lastPullAtMs, ptyTranscript,
                            lastGoodPipePaint, pipeScrollBank, ptyDisplay, prevPipeFrameLines,
                            prevPipePainted, lastBankMs, prevFrameLines, stableFrameText, stableHits,
                            lastDumpMs, context, focusRequester, keyboard, charHeightPx, scrollState,
                            leaveStickAtMs, ignoreProgrammaticScrollUntilMs, pipeActivePaint, it,
                        )
                    },
                textStyle = mono.copy(color = RuneTerminalColors.FOREGROUND.let(::Color)),
                cursorBrush = SolidColor(accent),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { submit() }),
            )
        }
        RuneExtraKeysBar(
            ctrlActive = ctrlLatched.value,
            altActive = altLatched.value,
            onCtrlChange = { ctrlLatched.value = it },
            onAltChange = { altLatched.value = it },
            onSendBytes = { sendPtyBytes(session, it) },
            onAppendDraft = { s ->
                val t = draft.value.text + s
                draft.value = TextFieldValue(t, TextRange(t.length))
            },
            onScrollKey = { scrollOrHistoryKey(it) },
            compact = true,
            dense = true,
        )
    }
}

// Rune terminal helpers: the key filter for the draft field and the classifiers that
// sort transcript lines by role.
private fun readFooterTick(footerTick: MutableState<Int>): Int = footerTick.value
private fun writeFooterTick(footerTick: MutableState<Int>, value: Int) { footerTick.value = value }
private fun readFooterDone(footerDone: MutableState<String>): String = footerDone.value
private fun writeFooterDone(footerDone: MutableState<String>, value: String) { footerDone.value = value }
private fun draftKeyFilter(
    liveFrameRef: State<String>,
    pipeMode: Boolean,
    scope: CoroutineScope,
    session: RuneShellSession,
    draft: MutableState<TextFieldValue>,
    altScreen: MutableState<Boolean>,
    submitInFlight: MutableState<Boolean>,
    lastSubmittedNorm: MutableState<String>,
    suppressImeUntilMs: MutableState<Long>,
    stickToBottom: MutableState<Boolean>,
    localForgeAck: MutableState<String>,
    localForgeAckUntilMs: MutableState<Long>,
    lastForgeWakeMs: MutableState<Long>,
    lastDedupeSubmit: MutableState<String>,
    lastDedupeSubmitMs: MutableState<Long>,
    archiveArmed: MutableState<Boolean>,
    tuiArchive: MutableState<String>,
    lastSealedPrompt: MutableState<String>,
    viewScrollback: MutableState<String>,
    submittedLog: MutableState<String>,
    heldDisplay: MutableState<String?>,
    commandHistory: MutableState<List<String>>,
    commandHistoryIdx: MutableState<Int>,
    commandHistoryDraftBackup: MutableState<String>,
    lastInterjectMs: MutableState<Long>,
    turnBodyFlushed: MutableState<Boolean>,
    lastDraftEditMs: MutableState<Long>,
    lastPullAtMs: MutableState<Long>,
    ptyTranscript: MutableState<String>,
    lastGoodPipePaint: MutableState<String>,
    pipeScrollBank: MutableState<String>,
    ptyDisplay: MutableState<String>,
    prevPipeFrameLines: MutableState<List<String>>,
    prevPipePainted: MutableState<String>,
    lastBankMs: MutableState<Long>,
    prevFrameLines: MutableState<List<String>>,
    stableFrameText: MutableState<String>,
    stableHits: MutableState<Int>,
    lastDumpMs: MutableState<Long>,
    context: Context,
    focusRequester: FocusRequester,
    keyboard: SoftwareKeyboardController?,
    charHeightPx: Float,
    scrollState: ScrollState,
    leaveStickAtMs: MutableState<Long>,
    ignoreProgrammaticScrollUntilMs: MutableState<Long>,
    pipeActivePaint: String,
    event: KeyEvent,
): Boolean {
    val isEnter = event.key == Key.Enter || event.key == Key.NumPadEnter
    if (isEnter) {
        when (event.type) {
            KeyEventType.KeyDown, KeyEventType.KeyUp -> {
                if (event.type == KeyEventType.KeyUp) {
                    submitLine(
                        liveFrameRef, pipeMode, scope, session, draft, altScreen, submitInFlight, lastSubmittedNorm, suppressImeUntilMs, stickToBottom,
                        localForgeAck, localForgeAckUntilMs, lastForgeWakeMs, lastDedupeSubmit, lastDedupeSubmitMs, archiveArmed, tuiArchive, lastSealedPrompt,
                        viewScrollback, submittedLog, heldDisplay, commandHistory, commandHistoryIdx, commandHistoryDraftBackup, lastInterjectMs, turnBodyFlushed,
                        lastDraftEditMs, lastPullAtMs,
                        ptyTranscript, lastGoodPipePaint, pipeScrollBank, ptyDisplay,
                        prevPipeFrameLines, prevPipePainted, lastBankMs,
                        prevFrameLines, stableFrameText, stableHits, lastDumpMs,
                        context, focusRequester, keyboard,
                    )
                }
                return true
            }
            else -> Unit
        }
    }
    if (event.type == KeyEventType.KeyDown) {
        val scrollKey = when (event.key) {
            Key.PageUp -> "PGUP"
            Key.PageDown -> "PGDN"
            Key.MoveHome -> "HOME"
            Key.MoveEnd -> "END"
            Key.DirectionUp -> "UP"
            Key.DirectionDown -> "DOWN"
            else -> null
        }
        if (scrollKey != null) {
            if (handleScrollOrHistoryKey(
                    commandHistory, commandHistoryIdx, draft, commandHistoryDraftBackup, charHeightPx, session,
                    scrollState, scope, liveFrameRef, viewScrollback, tuiArchive,
                    heldDisplay, stickToBottom, leaveStickAtMs, ignoreProgrammaticScrollUntilMs,
                    pipeMode, pipeActivePaint, pipeScrollBank,
                    lastSealedPrompt, submittedLog, ptyDisplay, altScreen, scrollKey,
                )
            ) return true
        }
    }
    return false
}
private fun lineHasToolDiamond(line: String): Boolean {
    if (line.any { it in TOOL_DIAMOND_CHARS }) return true
    // Lozenge / geometric shapes (U+25C6–U+25C8).
    return line.any { it.code in 0x25C6..0x25C8 }
}
/** Forge TUI tool status row only — not assistant answer text. */
private fun lineIsToolMarkRow(line: String): Boolean {
    if (line.isBlank()) return false
    val t0 = line.trimStart()
    // Section header — not a tool row.
    if (t0.startsWith("\u2500\u2500 You") || t0.startsWith("\u2500\u2500 Forge") || t0.startsWith("\u2500\u2500 ")) return false
    // User prompt — not a tool row.
    if (isRealUserPromptLine(line)) return false
    if (t0.contains("Waiting for resp") || t0.contains("Waiting for response") ||
        t0.contains("Responding") || t0.startsWith("Run working")
    ) {
        return false
    }
    val stripped0 = stripTuiLineDecor(t0)
    if (stripped0.startsWith("Waiting") || stripped0.startsWith("Responding") ||
        stripped0.startsWith("Thinking") || stripped0.startsWith("Thought for")
    ) {
        return false
    }
    if (lineHasToolDiamond(line)) {
        val stripped = stripTuiLineDecor(line)
        if (stripped.contains("Waiting") || stripped.contains("Responding")) return false
        if (stripped.isEmpty() || RE_TOOL_LINE_VERB_STRICT.containsMatchIn(stripped) ||
            stripped.contains(":\\") || stripped.contains('/') || stripped.length < 90
        ) {
            return true
        }
    }
    val stripped = stripTuiLineDecor(line)
    if (stripped.isEmpty() || stripped.length > 140) return false
    // Without a matching diamond row, only a leading tool verb marks a tool row.
    return RE_TOOL_LINE_VERB_STRICT.containsMatchIn(stripped)
}
/** Drop tool diamonds from a line and collapse the gaps they leave. */
private fun stripToolDiamonds(line: String): String {
    var s = line
    for (d in TOOL_DIAMOND_CHARS) s = s.replace(d.toString(), "")
    return s.replace(Regex(" {2,}"), " ").trimEnd()
}
private fun classifyRuneLine(
    line: String,
    section: RuneHistorySection = RuneHistorySection.None,
): RuneLineRole {
    val t = line.trim()
    if (t.isEmpty()) return RuneLineRole.Answer
    if (t.startsWith("\u2500\u2500 You")) return RuneLineRole.Prompt
    if (t.startsWith("\u2500\u2500 Forge") || t.startsWith("\u2500\u2500 ")) return RuneLineRole.Header
    if (isForgeTuiSectionHead(t)) return RuneLineRole.Header
    // Shell/pipe noise — not an answer.
    if (isRuneShellEchoJunk(line) || isRuneShellEchoJunk(t)) return RuneLineRole.Shell
    if (lineIsToolMarkRow(line)) return RuneLineRole.Tool
    // Hooks TUI lines are status chrome, not markdown answers.
    if (isHooksEventLine(t)) return RuneLineRole.Status
    if (t.contains("Waiting for response") || t.contains("Waiting for respon") ||
        t.contains("Responding") || t.startsWith("Run working") ||
        t.contains("Working\u2026") || t.contains("Working...") ||
        t.startsWith("Waiting for Forge")
    ) {
        return RuneLineRole.Status
    }
    if (t.contains("[hooks") || t.contains("hooks:") || t.contains("session_start") ||
        t.contains("user_prompt_submit") || t.contains("pre_tool_use") ||
        t.contains("post_tool_use") || t.contains("Turn completed") ||
        t.contains("stop [") || t.startsWith("stop [")
    ) {
        return RuneLineRole.Status
    }
    // Thinking / queue status lines are Status.
    if (t.startsWith("Thinking") || t.contains("Thinking\u2026") || t.contains("Thinking...") ||
        t.contains("Thought for") || t.startsWith("Queued") || t.startsWith("Interjected:")
    ) {
        return RuneLineRole.Status
    }
    // Command lines, then bare lines under a You section.
    if (isForgeTuiCommandLine(t)) return RuneLineRole.Command
    if (section == RuneHistorySection.You && !isRuneShellEchoJunk(t) && !isTuiChromeLine(t)) {
        return RuneLineRole.Prompt
    }
    if (t.startsWith("Microsoft Windows") || t.startsWith("(c) Microsoft") ||
        t.contains("@ATLASRUNE") || t.startsWith("PS ") || t.startsWith("rune\$") ||
        Regex("^[A-Za-z0-9._-]+@[A-Za-z0-9._-]+\\s+[A-Z]:\\\\.*>\\s*$").matches(t) ||
        Regex("^[A-Z]:\\\\.*>\\s*$").matches(t)
    ) {
        return RuneLineRole.Shell
    }
    val lower = t.lowercase()
    if (lower.startsWith("error") || lower.contains(" exception") || lower.startsWith("fail") ||
        t.startsWith("FAIL")
    ) {
        return RuneLineRole.Error
    }
    if (lower.startsWith("warn") || t.startsWith("WARNING") || lower.startsWith("warning:")) {
        return RuneLineRole.Warning
    }
    return RuneLineRole.Answer
}
private fun isForgeTuiSectionHead(t: String): Boolean {
    if (t.length < 3 || t.length > 64) return false
    if (Regex("""^\*\*[^*].{1,50}\*\*$""").matches(t)) return true
    if (t.startsWith("### ") || t.startsWith("## ")) return true
    if (t.endsWith(":") && !t.contains("://") && !t.contains("\\")) {
        val words = t.count { it.isWhitespace() }
        if (words <= 7 && t.any { it.isLetter() } && !t.startsWith("http")) return true
    }
    if (Regex("""^\d+[.)]\s+[A-Za-z].{2,48}$""").matches(t) && !t.contains("`")) return true
    val bulletHeads = listOf(
        "What went wrong", "Honest limit", "Run this", "Grade", "What I see",
        "Bottom line", "Next", "Accept", "Do not", "Where", "Commands",
    )
    return bulletHeads.any { t.startsWith(it, ignoreCase = true) && t.length <= 56 }
}
private fun isForgeTuiCommandLine(t: String): Boolean {
    if (t.startsWith("```")) return true
    val bare = t.trim('`', ' ', '\t')
    if (bare.isEmpty() || bare.length > 120) return false
    if (Regex("""^(vw|ssh|scp|sftp|mosh|forge|pkg|git|adb|cd|ls|cat|bash|sh)\b.*""", RegexOption.IGNORE_CASE).matches(bare)) {
        return true
    }
    // Short indented path/command under a section.
    if (t.startsWith("    ") && Regex("""^[\w./\\:-]+(\s+.*)?${'$'}""").matches(bare) && bare.length <= 80) {
        return true
    }
    return false
}

/**
 * Ink colour for a terminal line of the given [role].
 */
private fun colorForRuneRole(role: RuneLineRole): Color = when (role) {
    RuneLineRole.Prompt -> Color(voidYouInk)
    RuneLineRole.Answer -> Color(voidForgeInk)
    RuneLineRole.Command -> voidNeonGreen
    RuneLineRole.Tool -> Color(voidToolInk)
    RuneLineRole.Status -> Color(voidStatusInk)
    RuneLineRole.Error -> voidRed
    RuneLineRole.Warning -> voidYellow
    RuneLineRole.Header -> Color(voidHeaderInk)
    RuneLineRole.Shell -> Color(voidShellInk)
}

/**
 * Terminal line ink. Waiting status lines ("Waiting for Forge...",
 * "Waiting for response...") use the status strip ink instead of the
 * colour of their role.
 */
private fun colorForRuneLine(line: String, role: RuneLineRole): Color {
    val t = line.trim()
    if (t.startsWith("Waiting for Forge") || t.startsWith("Waiting for response")) {
        return Color(voidStatusStripInk)
    }
    return colorForRuneRole(role)
}

// Lays out transcript lines one per row; tool rows get a cross mark in front of their text.
@Composable
internal fun RuneTerminalTranscript(
    text: String,
    style: androidx.compose.ui.text.TextStyle,
    modifier: Modifier = Modifier,
    softWrap: Boolean = false,
    /** When true, tool rows are drawn with a cross mark and the last two of them spin. */
    spinTools: Boolean = true,
) {
    val lines = remember(text) { text.replace("\r\n", "\n").replace('\r', '\n').lines() }
    val toolIdxs = remember(lines) {
        if (!spinTools) emptyList()
        else lines.mapIndexedNotNull { i, l -> if (lineIsToolMarkRow(l)) i else null }
    }
    // Only the last two tool rows spin.
    val spinFrom = if (toolIdxs.isEmpty()) Int.MAX_VALUE else toolIdxs[maxOf(0, toolIdxs.size - 2)]
    // Each header line opens a section for the lines after it; the header itself has none.
    val sections = remember(lines) {
        var sec = RuneHistorySection.None
        lines.map { ln ->
            val t = ln.trim()
            when {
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
                line.isEmpty() -> Spacer(Modifier.height(if (softWrap) 6.dp else 10.dp))
                else -> {
                    val role = classifyRuneLine(line, sections[index])
                    val color = colorForRuneLine(line, role)
                    val s = style.copy(color = color)
                    when {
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
                            ElectricLatinCrossMark(
                                modifier = Modifier.padding(end = 6.dp),
                                size = 13.dp,
                                spin = index >= spinFrom,
                                label = "process tool",
                                color = Color(voidToolInk),
                            )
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

/** Drops whole TUI chrome lines (decoration, status and hint text). */
private fun isTuiChromeLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return true
    if (t.contains("always-approve")) return true
    if (t.contains("scrollback / live")) return true
    if (t.contains("scroll ↑ history")) return true
    if (t.contains("history / live")) return true
    if (t.contains("history · live")) return true
    if (t.contains("Waiting for response")) return true
    if (t.contains("Waiting for respon")) return true
    if (t.contains("Responding…") || t.contains("Responding...")) return true
    if (t.contains("just Enter to queue") || t.contains("Enter to queue messages")) return true
    if (isHooksEventLine(t)) return true
    if (t.contains("Thought for")) return true
    if (t.contains("user_prompt_submit")) return true
    if (t.contains("session_start")) return true
    if (t.contains("Turn completed")) return true
    if (t.contains("[hooks:") || t.contains("[stop]")) return true
    if (t.contains("[o][x]") || t.contains("[↓]")) return true
    // '|' gutter glued to a word
    if (t.length in 2..96 && t[0] == '|' && t.getOrNull(1)?.isLetter() == true) return true
    // Key hint fragments
    if (t.contains("Enter:queue") || t.contains("Enter:send")) return true
    if (t.contains("Alt+Enter")) return true
    if (t.contains("Shift+Tab:mode")) return true
    if (t.startsWith("Interjected:") && t.length < 48) return true
    if (t.contains("MCP (") || t.contains("MCP(")) return true
    if (RE_MCP_TOKEN.containsMatchIn(t)) return true
    // Short turn separators (── You / ── Forge)
    if (t.startsWith("── You") || t.startsWith("── Forge") || t == "──" || t.matches(Regex("""^─+\s*(You|Forge)\s*─*$"""))) {
        if (t.length < 24) return true
    }
    // Skills directory and long Windows path rows
    if (t.contains(".grok\\skills") || t.contains(".grok/skills")) return true
    if (t.contains(":\\Users\\") && t.length > 48) return true
    // Model picker / banner chrome
    if (t.contains("Grok 4") || t.contains("Grok 3")) return true
    if (t.length >= 2) {
        val c0 = t[0]
        val c1 = t.getOrNull(1)
        if ((c0 == '|' || c0 == '/' || c0 == '\\' || c0 == '-' || c0 == '│' || c0 == '┃') &&
            (c1 == null || c1.isWhitespace() || c1 == '♦' || c1 == '·')
        ) return true
    }
    if (RE_TIMING_FOOTER.containsMatchIn(t) || RE_DOWN_K.containsMatchIn(t)) return true
    val stripped = stripTuiLineDecor(t)
    if (stripped.isEmpty()) return true
    if (stripped == "~") return true
    if (stripped.startsWith("Shift+Tab") || stripped.startsWith("Ctrl+")) return true
    // Token counter left after strip
    if (stripped.length < 48 && RE_TOKEN_COUNTER.containsMatchIn(stripped)) return true
    if (stripped.startsWith("Thinking") || stripped.contains("Thinking…") || stripped.contains("Thinking...")) return true
    if (stripped.startsWith("Tasks ") || stripped.startsWith("Task ") || stripped.startsWith("Search ")) return true
    if (stripped.contains("Task completed") || stripped.contains("Task started") ||
        stripped.contains("Task Find") || stripped.contains("Task Install") || stripped.contains("Task Build")
    ) return true
    if (stripped.startsWith("Read ") || stripped.startsWith("Run ") || stripped.startsWith("Searched ") ||
        stripped.startsWith("Search ") || stripped.startsWith("Edit ") || stripped.startsWith("Wrote ") ||
        stripped.startsWith("Install ") || stripped.startsWith("Listed ")
    ) return true
    if (stripped.length < 120 && RE_MULTI_TOOL.containsMatchIn(stripped)) return true
    if (stripped.contains("Build succeeded") || stripped.contains("exit 0)") || stripped.contains("(exit 0)")) return true
    // Box-drawing only / rounded input borders
    if (t.length >= 4 && t.all { it == ' ' || it == '─' || it == '│' || it == '╭' || it == '╮' || it == '╯' || it == '╰' || it == '>' || it == '·' || it == '•' || it == '█' || it == '▌' || it == '▐' || it == '┃' }) return true
    if (t.matches(RE_GUTTER_ONLY)) return true
    // ♦ tool banners
    if (t.contains('♦') && t.length < 90 && RE_DIAMOND_TOOL.containsMatchIn(stripped)) return true
    // Generic border line: only border characters and spaces
    val pipeBar = t.count { it == '|' || it == '─' || it == '┌' || it == '┐' || it == '└' || it == '┘' || it == '├' || it == '┤' || it == '┬' || it == '┴' || it == '┼' }
    if (pipeBar >= 2 && t.filter { it !in "|─ ┌┐└┘├┤┬┴┼│" }.isEmpty()) return true
    // Sidebar menu fragments
    if (stripped.equals("New worktree", true) || stripped.equals("Resume session", true) || stripped.equals("Changelog", true) || stripped.equals("Quit", true)) return true
    // Model picker / resume noise alone on a line
    if (stripped.contains("Grok Build") || stripped.contains("Grok 4.5 is here") || stripped.contains("is now available")) return true
    if (stripped.startsWith("Tip:") || stripped.contains("model picker") || stripped.startsWith("/model")) return true
    if (stripped.contains("ctrl+w") || stripped.contains("ctrl+s") || stripped.contains("ctrl+q") || stripped.contains("Ctrl+Enter") || stripped.contains("Ctrl+x:")) return true
    if (stripped.startsWith("@!") || stripped.contains("hidden or ignored files")) return true
    if (stripped.contains("Enter:send") || stripped.contains("Shift+Tab:mode")) return true
    // '#1 ' numbered rows, unless they carry a bare Forge wake
    if (stripped.startsWith("#1 ")) {
        val rest = stripped.removePrefix("#1").trim()
        if (!isBareForgeWake(rest)) return true
    }
    // Every char is block/bar/space
    if (t.all { it == '█' || it == '▌' || it == '▐' || it.isWhitespace() }) return true
    return false
}

/** True when the text is only the Forge wake word, with optional prompt prefix and punctuation. */
private fun isBareForgeWake(text: String): Boolean {
    val t = text.trim().lowercase()
    if (t.isEmpty()) return false
    val core = t.removePrefix(">").removePrefix("~").removePrefix("❯").removePrefix("›").trim()
    return when {
        core == "forge" || core == "forge!" || core == "forge?" || core == "forge." -> true
        core == ">forge" || core == "~forge" -> true
        core == "forge forge" -> true
        core == "forgeforge" -> true
        Regex("""^forge\s+forge[!.?]*$""").matches(core) -> true
        Regex("""^forgeforge[!.?]*$""").matches(core) -> true
        Regex("""^forge[\s!?.]*$""").matches(core) -> true
        else -> false
    }
}

/** True when [incoming] add little beyond [archTail] (scroll re-derive or identical block). */
private fun isNearDuplicateBlock(archTail: List<String>, incoming: List<String>): Boolean {
    if (incoming.isEmpty()) return false
    if (archTail.isEmpty()) return false
    val a = archTail.map { normDedupeKey(it) }.filter { it.length > 2 }
    val b = incoming.map { normDedupeKey(it) }.filter { it.length > 2 }
    if (b.isEmpty()) return true
    if (b.size > a.size + maxOf(3, a.size / 5)) return false
    if (lineSetSimilarity(a, b) >= 0.68) return true
    if (b.size >= 4) {
        val aSet = a.toSet()
        val overlap = b.count { it in aSet }
        if (overlap.toDouble() / b.size >= 0.80) return true
    }
    // Contiguous block already present in tail (scroll replay).
    if (b.size in 3..50 && a.size >= b.size) {
        val hay = a.joinToString("\u0001")
        val needle = b.joinToString("\u0001")
        if (hay.contains(needle)) return true
    }
    return false
}

private fun mergeArchiveLines(archLines: List<String>, toAdd: List<String>): String {
    if (toAdd.isEmpty()) return archLines.joinToString("\n")
    val merged = if (archLines.isEmpty()) {
        toAdd.joinToString("\n")
    } else {
        archLines.joinToString("\n") + "\n" + toAdd.joinToString("\n")
    }
    return capArchiveChars(merged)
}

private fun appendTuiArchive(archive: String, chunk: String): String {
    val fresh = sealBodyForArchive(chunk)
        .lines()
        .filter { it.isNotBlank() }
    if (fresh.isEmpty()) return archive
    if (archive.isBlank()) return capArchiveChars(collapseProgressiveRewrites(fresh.joinToString("\n")))

    val archLines = archive.lineSequence()
        .map { it.trimEnd() }
        .filter { it.isNotEmpty() }
        .toList()
    val archSet = archLines.map { normDedupeKey(it) }.filter { it.isNotEmpty() }.toHashSet()

    val tailStart = (archLines.size - TUI_ARCHIVE_OVERLAP_TAIL).coerceAtLeast(0)
    val archTail = archLines.subList(tailStart, archLines.size)

    // Chunk is a complete replay of the same thread (not a small continuation).
    val freshKeys = fresh.map { normDedupeKey(it) }
    val tailKeys = archTail.map { normDedupeKey(it) }.filter { it.length > 2 }
    val tailCoveredByFresh = if (tailKeys.isEmpty()) 0.0 else {
        val freshSet = freshKeys.toHashSet()
        tailKeys.count { it in freshSet }.toDouble() / tailKeys.size
    }
    val substantiallyLonger = fresh.size >= archTail.size + 3 &&
        fresh.size > (archTail.size * 1.12).toInt()
    if (substantiallyLonger && tailCoveredByFresh >= 0.45) {
        val toAdd = fresh.filter { line ->
            val k = normDedupeKey(line)
            k.isNotEmpty() && k !in archSet
        }
        if (toAdd.isEmpty()) return archive
        return mergeArchiveLines(archLines, toAdd)
    }

    if (isNearDuplicateBlock(archTail, fresh)) {
        val onlyNew = fresh.filter { line ->
            val k = normDedupeKey(line)
            k.isNotEmpty() && k !in archSet
        }
        if (onlyNew.isEmpty()) return archive
        return mergeArchiveLines(archLines, onlyNew)
    }

    // Suffix/prefix line overlap (sliding TUI window).
    val archNorm = archTail.map { normDedupeKey(it) }
    var overlap = 0
    val maxK = minOf(archNorm.size, freshKeys.size, TUI_ARCHIVE_OVERLAP_TAIL)
    for (k in maxK downTo 1) {
        var match = true
        for (i in 0 until k) {
            if (archNorm[archNorm.size - k + i] != freshKeys[i]) {
                match = false
                break
            }
        }
        if (match) {
            overlap = k
            break
        }
    }
    var toAdd = fresh.drop(overlap).filter { normDedupeKey(it) !in archSet }
    if (toAdd.isEmpty()) return archive

    // Skip continuation that is still a paraphrase of the archive tail.
    if (toAdd.size >= 4 && isNearDuplicateBlock(archTail, toAdd)) {
        toAdd = toAdd.filter { normDedupeKey(it) !in archSet }
        if (toAdd.isEmpty()) return archive
    }

    val merged = mergeArchiveLines(archLines, toAdd)
    return capArchiveChars(collapseProgressiveRewrites(merged))
}

/**
 * Durable transcript: sealed archive plus unique tail lines from the newest dense dump.
 * Keeps the sealed view when a dense re-read adds little.
 */
private fun mergeHistorySealedAndDense(sealed: String, dense: String): String {
    val s = sealed.trimEnd()
    val d = scrubContinuityDumpLines(dense.trimEnd())
    if (s.isEmpty()) return capArchiveChars(d.takeLast(48_000))
    if (d.isEmpty()) return s
    if (d.length <= s.length + 80 && d.lines().size <= s.lines().size + 4) return s

    val sealedKeys = HashSet<String>(512)
    for (line in s.lineSequence()) {
        val k = normDedupeKey(line)
        if (k.length > 6) sealedKeys.add(k)
    }

    val denseLines = d.lineSequence().map { it.trimEnd() }.toList()
    val tailRev = ArrayList<String>(64)
    var sealedHits = 0
    for (i in denseLines.indices.reversed()) {
        val t = denseLines[i]
        if (t.isEmpty()) {
            if (tailRev.isNotEmpty() && tailRev.last().isNotEmpty()) tailRev.add("")
            continue
        }
        if (isContinuityDumpLine(t)) continue
        val k = normDedupeKey(t)
        if (k.length > 6 && k in sealedKeys) {
            sealedHits++
            if (sealedHits >= 2) break
            continue
        }
        tailRev.add(t)
    }

    val tail = tailRev.asReversed().toMutableList()
    while (tail.isNotEmpty() && tail.first().isBlank()) tail.removeAt(0)
    while (tail.isNotEmpty() && tail.last().isBlank()) tail.removeAt(tail.lastIndex)
    if (tail.isEmpty()) return s

    var tailText = tail.joinToString("\n")
    if (tailText.length > 24_000) {
        tailText = tailText.takeLast(24_000).let { t ->
            val nl = t.indexOf('\n')
            if (nl >= 0 && nl < t.lastIndex) t.substring(nl + 1) else t
        }
    }
    return capArchiveChars((s + "\n\n" + tailText))
}

private fun isContinuityDumpLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    if (RE_FILE_DUMP_LINE.containsMatchIn(t)) return true
    if (t.contains("FORGE-BRIEF", ignoreCase = true)) return true
    if (t.contains("Global Memory", ignoreCase = true)) return true
    if (t.contains("Forge protocol reminder", ignoreCase = true)) return true
    if (t.contains("load-forge-context", ignoreCase = true)) return true
    if (t.startsWith("★ STOP") || t.startsWith("★ Pick up") || t.startsWith("★ Continuity")) return true
    if (t.startsWith("Last updated:") && t.contains("2026")) return true
    if (t.startsWith("> Generated:") && t.contains("Forge Brief")) return true
    if (t.startsWith("# Forge Brief") || t.startsWith("# Global Memory")) return true
    if (t.contains("Rebuild: powershell") && t.contains("load-forge-context")) return true
    if (Regex("""^\d{1,5}\s*[|│:].{12,}$""").matches(t)) return true
    if (isCodeReadDumpLine(t)) return true
    if (lineIsToolMarkRow(t)) return false
    if (t.length > 72 && (t.contains("\\Users\\") || t.contains("/Users/") || t.contains(".grok\\memory"))) return true
    return false
}

private fun isCodeReadDumpLine(line: String): Boolean {
    val t = line.trim()
    if (t.isEmpty()) return false
    // Never eat tool rows or real user prompts.
    if (lineIsToolMarkRow(t)) return false
    if (isRealUserPromptLine(t)) return false
    // Line-number-prefixed gutters: "369 import com.app.ui.rune..."
    if (Regex("""^\d{1,5}\s+(import|package|class|fun|val|var|private|public|internal|override|protected|object|interface|data|sealed|abstract|open|suspend|companion|return|if|when|for|while|else|try|catch|finally|typealias|const|lateinit|enum|@\w+)\b.*""").matches(t)) {
        return true
    }
    // Line-number + stray // (model prefix).
    if (Regex("""^\d{1,5}\s+//.*""").matches(t)) {
        return true
    }
    // Line-number + identifier / call / assignment: "246 cardRunning = ..."
    if (Regex("""^\d{1,5}\s+[a-zA-Z_$][\w$]*\s*[\(=].*""").matches(t)) {
        return true
    }
    // Lone brace / punctuation fragments: "269 }" "183 )" "270 }" etc.
    if (Regex("""^\d{1,5}\s+[{}()\[\];,.]+$""").matches(t)) {
        return true
    }
    // Line-number + single open paren / brace-paren: "44 ("
    if (Regex("""^\d{1,5}\s+\(.*""").matches(t)) {
        return true
    }
    // Bare code fragments leaked into headlines: "it.startsWith(">") && ..."
    if (isBareCodeFragmentLine(t)) {
        return true
    }
    // Full Java/Kotlin import lines
    if (Regex("""^com\.[\w.]+$""").matches(t)) {
        return true
    }
    // ui.theme.SymbolicNoise style module lines (optionally prefixed by a stray word token)
    if (Regex("""^[\w]+\.[\w.]*\.(app|ui|theme|engine|data|domain|billing|boot)\.[\w.]*$""").matches(t)) {
        return true
    }
    // Absolute Windows / Unix paths that look like file dumps (not user-facing prose)
    val looksPath = t.contains('\\') || t.contains('/')
    if (looksPath && !t.startsWith(">")) {
        if (t.contains("eldafen", ignoreCase = true) ||
            t.contains("android") ||
            t.contains("src\\main") || t.contains("src/main") ||
            t.endsWith(".kt", ignoreCase = true) || t.endsWith(".java", ignoreCase = true) ||
            t.endsWith(".kts", ignoreCase = true)
        ) {
            return true
        }
    }
    // Bare relative filename with known source extension ("RuneTerminalScreen.kt")
    if (Regex("""^[\w.-]+\.(kt|java|kts|xml)$""", RegexOption.IGNORE_CASE).matches(t)) {
        return true
    }
    // pre_too / hook stream noise seen in forge dumps
    if (t.contains("forge-live-follow", ignoreCase = true)) return true
    if (t.contains("pre_too", ignoreCase = true) && t.contains("global/", ignoreCase = true)) return true
    // Tool status rows: "√ Read C:\..." / "V Read ..."
    if (Regex("""^[√✓✔V]\s+\S+""").matches(t)) return true
    if (t.contains("user_prompt_submit", ignoreCase = true)) return true
    if (Regex("""^stop\s*\[hooks.*""", RegexOption.IGNORE_CASE).matches(t)) return true
    // Pure language tag token left behind
    if (Regex("""^(ts|kt|kts|java|xml|gradle)$""", RegexOption.IGNORE_CASE).matches(t)) return true
    return false
}

/** Bare Kotlin/Java body fragments (no ">" / "—" prefix). */
private fun isBareCodeFragmentLine(t: String): Boolean {
    if (t.length < 3) return false
    if (t.startsWith(">") || t.startsWith("—")) return false
    // Rune reasoning chips — only scrub obvious code dump shapes, keep prose.
    if (t.startsWith("· (") || t.startsWith("·(")) return true
    if (Regex("""^·\s*\(.*""").matches(t)) return true
    if (t.startsWith("· ") && (t.contains(".matches(") || t.contains(".contains(") ||
            t.contains("Regex(") || t.contains("||") || t.contains("&&"))
    ) return true
    if (t.contains("buildConfigField") || t.contains("resValue(") || t.contains("versionCode") ||
        t.contains("versionName") || t.contains("BUILD_STAMP") || t.contains("MATURE_BASELINE") ||
        t.contains("MATURE_MARKER") || t.contains("applicationIdSuffix") || t.contains("productFlavors") ||
        t.contains("defaultConfig")
    ) return true
    if (t.contains("isAlwaysDropDumpOrphan") || t.contains("isDumpOrphanWrap") ||
        t.contains("isDumpBlockBreaker") || t.contains("dumpHeat") ||
        t.contains("scrubContinuityDump") || t.contains("isBareCodeFragment") ||
        t.contains("isCodeReadDumpLine") || t.contains("isBareTranscriptGarble")
    ) return true
    // Function / property definition shapes without source prefix
    if (Regex("""^!?is[A-Z][\w]*\s*\(.*""").matches(t)) return true
    if (Regex("""^[a-z][a-zA-Z0-9]{2,}\s*\(.*""").matches(t)) {
        // short identifier call: integrityRecovered(...)
        val letters = t.count { it.isLetter() }
        val codePunct = t.count { it in "(){}[]|=&;<>\"'," }
        if (codePunct >= 2 || t.contains("\"") || t.contains("'")) return true
        // Here codePunct includes quotes. Any call shape with both parens and at most 48 letters
        // is dropped, e.g. "integrityRecovered(x)" with 19 letters.
        if (letters <= 48 && t.contains("(") && t.contains(")")) return true
    }
    // Continuation fragments that start mid-expression (model dump shards)
    if (t.startsWith("\"") || t.startsWith("'") || t.startsWith("\\\"")) {
        if (t.contains("family-b") || t.contains("MATURE") || t.contains("BUILD_") ||
            t.endsWith(",") || t.endsWith(")") || t.endsWith("\",") || t.count { it == '"' } >= 2
        ) {
            val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
            if (words.size <= 8) return true
        }
    }
    // Strong code tells without a file prefix (e.g. "it.startsWith(...)", "return false")
    if (t.contains(".startsWith(") || t.contains(".contains(") || t.contains(".trim(") ||
        t.contains(".trimEnd(") || t.contains(".trimStart(") || t.contains(".isEmpty(") ||
        t.contains(".isNotEmpty(") || t.contains(".matches(") || t.contains(".replace(") ||
        t.contains(".isLetter(") || t.contains(".isDigit(") || t.contains(".split(") ||
        t.contains(".filter(") || t.contains(".count(") || t.contains(".joinToString(") ||
        t.contains("Regex(") || t.contains(".lowercase(") || t.contains(".uppercase(")
    ) {
        return true
    }
    if (Regex("""^(it|raw|line|text|t|out|prev|curr|body|words|low)\.\w+\(.*""").matches(t)) return true
    if (t.startsWith("in \"") || t.startsWith("in '") || (t.startsWith("in ") && t.contains("(){}"))) {
        return true
    }
    if (Regex("""^(import|package|class|fun|val|var|private|public|internal|override|protected|object|interface|data|sealed|abstract|open|suspend|companion|return|if|when|for|while|else|try|catch|finally|typealias|const|lateinit|enum)\b.*""").matches(t)) {
        val low = t.lowercase()
        val codey = t.contains("(") || t.contains("=") || t.contains("{") || t.contains("}") ||
            t.contains("||") || t.contains("&&") ||
            low.startsWith("val ") || low.startsWith("var ") || low.startsWith("fun ") ||
            low.startsWith("private ") || low.startsWith("import ") || low.startsWith("package ") ||
            low.startsWith("return ") || low.startsWith("override ") || low.startsWith("internal ") ||
            low.startsWith("suspend ")
        if (codey) return true
    }
    // Model continuation shards starting mid-expression ("|| (", "&& foo(")
    if (Regex("""^(\|\||&&)\s*.+""").matches(t)) return true
    val letters = t.count { it.isLetter() }
    val codePunct = t.count { it in "(){}[]|=&;<>" }
    if (letters in 1..40 && codePunct >= 3 && (t.contains("\"") || t.contains("'") || t.contains("||"))) {
        val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (words.size <= 6) return true
    }
    if (letters in 1..36 && codePunct >= 3 && t.length <= 48) {
        val words = t.split(Regex("""\s+""")).filter { it.isNotEmpty() }
        if (words.size <= 5 && (t.contains(".") || t.contains("&&") || t.contains("||") ||
                t.contains("}") || t.contains("{"))
        ) {
            return true
        }
    }
    return false
}

/** Remove known continuity-dump lines + orphan symbolic spill from assistant text. */
private fun scrubContinuityDumpLines(text: String): String {
    if (text.isBlank()) return text
    val out = ArrayList<String>()
    // After a dump header, drop this many following lines that are obviously noise.
    var dumpHeat = 0
    for (raw in text.lineSequence()) {
        val line = raw.trimEnd()
        if (line.isBlank()) continue
        val t = line.trim()
        if (isAlwaysDropDumpOrphan(t)) {
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        // Garbled transcript chips or bare code fragments.
        if (isBareTranscriptGarble(t) || isBareCodeFragmentLine(t)) {
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        if (isContinuityDumpLine(line)) {
            dumpHeat = (dumpHeat + 2).coerceAtMost(10)
            continue
        }
        // Continuation of a rejected dump: one-token stragglers, path refs, imports, spill.
        if (dumpHeat > 0 && isDumpOrphanWrapLine(line)) {
            dumpHeat = (dumpHeat + 1).coerceAtMost(10)
            continue
        }
        // Real user hard turn / tool row / block kind → stop dropping prose.
        if (lineIsToolMarkRow(line) || isRealUserPromptLine(line) || isDumpBlockBreaker(line)) {
            dumpHeat = 0
        } else if (dumpHeat > 0) {
            dumpHeat -= 1
        }
        out.add(line)
    }
    return out.joinToString("\n").trimEnd()
}

@Composable
private fun PasteButtonLabel() {
    Text("▶ Paste", color = VoidNeonGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}

@Composable
private fun ClipMenuIcon() {
    Icon(
        Icons.Filled.ContentPaste,
        contentDescription = "Clipboard menu",
        tint = VoidElectricBlue,
        modifier = Modifier.size(15.dp),
    )
}

@Composable
private fun CopyItemLabel() {
    Text("Copy", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
private fun PasteItemLabel() {
    Text("Paste & Run", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
private fun PasteLiteralItemLabel() {
    Text("Paste literal", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
private fun ShareItemLabel() {
    Text("Share", fontFamily = FontFamily.Monospace, fontSize = 12.sp)
}

@Composable
private fun NewSessionLabel() {
    Text("New", color = VoidNeonGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
}

@Composable
private fun CloseSessionLabel() {
    Text("✕", color = VoidDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
}
