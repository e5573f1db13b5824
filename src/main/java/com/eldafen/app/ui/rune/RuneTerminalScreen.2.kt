package com.eldafen.app.ui.rune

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.engine.rune.RunePaths
import com.eldafen.app.engine.rune.RuneSessionManager
import com.eldafen.app.engine.rune.RuneShellService
import com.eldafen.app.ui.components.voidGlowBorder
import com.eldafen.app.ui.theme.VoidAmber
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidCategory
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidElectricBlue
import com.eldafen.app.ui.theme.VoidNeonGreen
import com.eldafen.app.ui.theme.VoidSteel
import com.eldafen.app.ui.theme.VoidStone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
fun RuneTerminalScreen() {
    // The application context is used because it is held by the installer, the service calls and
    // the long-lived session manager.
    val context = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val accent = VoidCategory.tabAccent("Rune Terminal")

    var isInstalled by remember { mutableStateOf(RunePaths.isInstalled(context)) }
    var isInstalling by remember { mutableStateOf(false) }
    var progress by remember { mutableStateOf("") }
    var progressPct by remember { mutableStateOf(0) }
    var installError by remember { mutableStateOf<String?>(null) }
    // Bumped on every create or close. It refreshes the tab list and, through the key below,
    // remounts the terminal.
    var sessionEpoch by remember { mutableStateOf(0) }
    var activeSessionId by remember { mutableStateOf(0) }
    var sessionActive by remember { mutableStateOf(true) }
    var prefixReady by remember { mutableStateOf(false) }
    var transcriptText by remember { mutableStateOf("") }
    // The terminal supplies these callbacks after it is composed. Until then they are null, and
    // the paste buttons do nothing.
    var pasteAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var pasteLiteralAction by remember { mutableStateOf<(() -> Unit)?>(null) }
    var clipMenuExpanded by remember { mutableStateOf(false) }
    // The session list is read only when sessionEpoch changes. Any code that creates, closes or
    // switches sessions must bump the epoch, or the tabs will show a stale list.
    val sessionTabs = remember(sessionEpoch) { RuneSessionManager.listSessions() }

    // Stable across recompositions, so the auto-install effect and the setup button launch the
    // same closure. Each run resets the error and progress before launching. Installer callbacks
    // write progress text and a percentage; for example, ("Extracting", 45) fills the bar to 0.45.
    val runInstall: () -> Unit = remember(scope, context) {
        {
            isInstalling = true
            installError = null
            progress = "Starting…"
            progressPct = 0
            scope.launch {
                val result = RuneInstaller.install(context) { msg, pct ->
                    progress = msg
                    progressPct = pct
                }
                isInstalling = false
                if (result.isSuccess) {
                    isInstalled = true
                } else {
                    // A failed result with no message still shows a readable error instead of
                    // "Error: null".
                    installError = result.error ?: "Installation failed"
                }
            }
        }
    }

    // Only auto-install when the environment is missing.
    LaunchedEffect(Unit) {
        // Runs once per entry into composition, and only if the environment was missing when the
        // screen first read it.
        if (!isInstalled) runInstall()
    }

    // Poll during install so the terminal appears as soon as setup has finished.
    LaunchedEffect(isInstalling) {
        // The install may finish on disk before the installer call returns. Polling every 400 ms
        // lets the terminal appear as soon as the environment exists. Setting isInstalling to
        // false here, or when the installer returns, restarts this effect, and the loop then exits
        // at once.
        while (isInstalling) {
            if (RunePaths.isInstalled(context)) {
                isInstalled = true
                isInstalling = false
                break
            }
            kotlinx.coroutines.delay(400)
        }
    }

    // Shell init runs off the main thread.
    LaunchedEffect(isInstalled) {
        if (!isInstalled) {
            prefixReady = false
            return@LaunchedEffect
        }
        if (!prefixReady) {
            withContext(Dispatchers.IO) { preparePrefix(context) }
            prefixReady = true
        }
        RuneShellService.start(context)
        // start and sync run on every pass where the environment is installed, even when the
        // prefix was already ready.
        RuneShellService.sync(context)
    }

    // The service is started on entry if there is anything to serve: an installed environment or
    // sessions left open from an earlier visit.
    DisposableEffect(Unit) {
        if (RunePaths.isInstalled(context) || RuneSessionManager.sessionCount() > 0) {
            RuneShellService.start(context)
        }
        // Deliberately empty: leaving the screen must not stop the service or close sessions.
        onDispose {
            // Keep shell sessions alive when leaving the Rune tab.
        }
    }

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
            if (isInstalled) {
                // The paste and clipboard controls appear only when a terminal is on screen,
                // because their actions come from that terminal.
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
                            DropdownMenuItem(
                                text = { CopyItemLabel() },
                                onClick = {
                                    clipMenuExpanded = false
                                    copyTranscript(context, transcriptText)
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
                if (sessionActive && sessionTabs.isNotEmpty()) {
                    Row(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        sessionTabs.forEach { info ->
                            val selected = info.id == activeSessionId
                            TextButton(
                                onClick = {
                                    selectSession(info, context, activeSessionId, sessionEpoch, transcriptText)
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
                    // With no tabs to show, this filler takes the free width so New and Close keep
                    // their place at the right.
                    Box(modifier = Modifier.weight(1f))
                }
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

        if (!isInstalled) {
            // The setup panel shows either live progress or the install button. A previous error
            // is shown only while no install is running.
            SetupPanel(
                isInstalling = isInstalling,
                progress = progress,
                progressPct = progressPct,
                error = installError,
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
            // A new active id or epoch discards the old terminal's state, so its transcript and
            // paste callbacks are rebuilt for the current session.
            key(activeSessionId, sessionEpoch) {
                val shellSession = remember(activeSessionId, sessionEpoch) {
                    RuneSessionManager.acquireOrCreate(context).also {
                        // The id is read back from the manager, so the selected tab matches the
                        // session actually acquired.
                        activeSessionId = RuneSessionManager.activeSessionId()
                    }
                }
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
