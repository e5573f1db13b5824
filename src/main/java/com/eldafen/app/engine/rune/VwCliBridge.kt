/*
 * Turns a vw argument list into one text reply by dispatching on the first word to small handlers.
 * The handlers read the stored app configuration and call the mode, tripwire, firewall, call-gate
 * and mesh components. Each handler either returns a finished string or throws through error.
 * execute is the one entry point that catches any throwable and turns it into a "vw: error:" line,
 * so callers always get text back. The doctor command runs the installed bin/vw shell script in a
 * child process through shellVw instead of working in-process. writeResponse is separate and
 * stores a reply under the home directory's .rune-vw folder.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.net.VpnService
import com.eldafen.app.EldaFenApp
import com.eldafen.app.data.CoverageProfiles
import com.eldafen.app.data.IntrusionReportFormatter
import com.eldafen.app.data.TripEventLogger
import com.eldafen.app.data.Tripwire
import com.eldafen.app.domain.ModeController
import com.eldafen.app.domain.TripwireManager
import com.eldafen.app.engine.ChaffForegroundService
import com.eldafen.app.engine.TripwireMonitor
import com.eldafen.app.engine.callgate.CallGateApi
import com.eldafen.app.engine.netshield.NetShieldController
import java.io.File
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** RUNE_VW_CLI_V24 — executes the `vw` war-room CLI commands. */
object VwCliBridge {

    /**
     * Printed in the full help header and sent as the marker field of status --json, so a script
     * can check which CLI answered.
     */
    private const val MARKER = "RUNE_VW_CLI_V24"

    /**
     * Echoed by control ping as "<marker> OK" and written into the placeholder sessions snapshot,
     * so a caller of the control path can recognise the reply.
     */
    private const val CONTROL_MARKER = "RUNE_CONTROL_API_V1"

    /**
     * This throws ClassCastException if the application object is not a EldaFenApp. execute
     * reports that as an error string.
     */
    private fun app(context: Context): EldaFenApp = context.applicationContext as EldaFenApp

    /**
     * Returns text for every input and never lets an exception escape. With no arguments, or with
     * a first word of -h, --help or help, it skips dispatch and prints help for the second word.
     * So "vw help shield" gives the shield topic, while "vw" alone gives the full usage. Each
     * handler receives only the arguments after the command word.
     */
    fun execute(context: Context, args: List<String>): String {
        if (args.isNotEmpty() && args[0] !in listOf("-h", "--help", "help")) {
            // Handlers receive the application context rather than the caller's; app() casts this
            // same object.
            val app = context.applicationContext
            try {
                return when (args[0]) {
                    "status" -> status(app, args.drop(1))
                    "control" -> control(app, args.drop(1))
                    "doctor", "health", "diag" -> shellVw(app, listOf("doctor"))
                    "call-gate", "callgate", "cg" -> callgate(app, args.drop(1))
                    "cover" -> cover(app, args.drop(1))
                    "disarm" -> {
                        // The reply is a fixed string returned once the call comes back; if the
                        // call throws, the catch below reports it instead.
                        ModeController(app).disarmAutoCover()
                        "Disarmed — shadow off, smart off, coverage cleared."
                    }
                    "void" -> {
                        ModeController(app).startVoidMode()
                        "VOID MODE started."
                    }
                    "shadow" -> toggleShadow(app, args.drop(1))
                    "smart" -> toggleSmart(app, args.drop(1))
                    "archangel" -> archangel(app, args.drop(1))
                    "shield" -> shield(app, args.drop(1))
                    "log" -> logTail(app, args.drop(1))
                    "drill" -> drill(app, args.drop(1))
                    "mesh" -> mesh(app, args.drop(1))
                    "forge" -> forge(app, args.drop(1))
                    else -> error("unknown command '${args[0]}' — try: vw help")
                }
            } catch (e: Throwable) {
                // A throwable without a message is reported by its simple class name, e.g. "vw:
                // error: NullPointerException".
                val msg = e.message ?: e.javaClass.simpleName
                // Messages built by error already carry the prefix and pass through unchanged. Any
                // other exception, such as a ClassCastException from app(), gets the prefix added
                // once.
                return if (msg.startsWith("vw: error:")) msg else "vw: error: $msg"
            }
        }
        // Also reached for empty args: drop(1) on an empty list is empty, so the topic is null and
        // the full usage prints.
        return help(args.drop(1).firstOrNull())
    }

    /** Runs the installed bin/vw script with Rune's prefix environment and returns its combined output. */
    private fun shellVw(context: Context, argv: List<String>): String {
        // All paths and the environment below are derived from RunePaths, so the script sees the
        // same prefix and home that Rune installs into.
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val lib = File(prefix, "lib").absolutePath
        val vw = File(prefix, "bin/vw")
        // Fails before any process starts if the script is absent, for example before Rune has
        // installed its CLI files.
        if (!vw.isFile) error("bin/vw missing — open Rune once to install CLI")
        // The script is handed to /system/bin/sh as an argument rather than executed directly, so
        // it does not need its execute bit set.
        val cmd = mutableListOf("/system/bin/sh", vw.absolutePath)
        cmd.addAll(argv)
        // Stderr is merged into stdout, so one stream carries everything and error lines appear in
        // the reply in the order written.
        val pb = ProcessBuilder(cmd).apply { redirectErrorStream(true) }
        pb.environment().apply {
            put("HOME", home)
            put("PREFIX", prefix)
            // The prefix's bin comes before the system bin, so a prefix tool shadows a system tool
            // of the same name.
            put("PATH", "$prefix/bin:/system/bin")
            put("TMPDIR", File(prefix, "tmp").absolutePath)
            put("LD_LIBRARY_PATH", lib)
            // LD_PRELOAD is set only when the preload library from RunePaths exists as a file;
            // otherwise the variable is left as it was.
            RunePaths.termuxExecPreload(context).takeIf { it.isFile }?.let {
                put("LD_PRELOAD", it.absolutePath)
            }
        }
        val p = pb.start()
        // Output is drained on a separate thread while waiting. The 45-second wait therefore runs
        // even if the child keeps its output open.
        val buf = StringBuilder()
        // readText returns only at end of stream. The thread is a daemon, so a reader still
        // blocked after a timeout cannot keep the app process alive.
        val reader = Thread { p.inputStream.bufferedReader().use { buf.append(it.readText()) } }
            .apply { isDaemon = true; start() }
        // The exit status is not checked. A child that ends within 45 seconds yields its output as
        // a normal result, even when doctor exits 1 on a failure.
        if (!p.waitFor(45, TimeUnit.SECONDS)) {
            // On timeout the child is killed and error throws, so any output gathered so far is
            // dropped.
            p.destroyForcibly()
            error("vw ${argv.joinToString(" ")} timed out")
        }
        // join waits until the reader has appended everything. The unsynchronized StringBuilder is
        // read only after that, and join makes the reader's writes visible here.
        reader.join()
        // Drops the script's trailing newline(s) and spaces so the reply matches the in-process
        // commands.
        return buf.toString().trimEnd()
    }

    /** RUNE_CONTROL_API_V1 — local allowlist only. */
    private fun control(context: Context, args: List<String>): String {
        // The subcommand is matched lowercased, and a missing word becomes "", which prints the
        // help below. Every branch returns or throws, so the when needs no value.
        val sub = args.firstOrNull()?.lowercase().orEmpty()
        when (sub) {
            "ping" -> return "$CONTROL_MARKER OK"
            "doctor", "health", "diag" -> return shellVw(context, listOf("doctor"))
            "shield", "firewall" -> return shield(context, args.drop(1).ifEmpty { listOf("status") })
            "call-gate", "callgate", "cg", "sms", "gate" ->
                return callgate(context, args.drop(1).ifEmpty { listOf("status") })
            "tabs", "sessions", "session" -> {
                // Answers from a snapshot file under the home directory's .rune-vw folder rather
                // than from live tabs, so the answer is only as fresh as the last write of that
                // file.
                val snap = File(RunePaths.homeDir(context), ".rune-vw/sessions.snap")
                // An empty file counts as missing. The placeholder then reports zero tabs, max=6
                // and a note, in the same key=value layout as a real snapshot.
                return if (snap.isFile && snap.length() > 0) {
                    snap.readText().trimEnd()
                } else {
                    "marker=$CONTROL_MARKER\ncount=0\nactive=0\ntabs=\nids=\nmax=6\nnote=open Rune once to refresh snap"
                }
            }
            "help", "-h", "--help", "" -> return buildString {
                appendLine("vw control ($CONTROL_MARKER) — local allowlist")
                appendLine("  ping       API alive")
                appendLine("  doctor     use shell: vw doctor (keys/mesh/ssh)")
                appendLine("  sessions   PTY tab snapshot")
                appendLine("  shield …  Void Shield firewall (status|list|on|off|block|allow)")
                appendLine("  callgate … Call Gate voice+SMS (CALL_GATE_API_V1)")
                appendLine("  help")
            }.trimEnd()
            else -> error("control: unknown '$sub' — try: ping doctor sessions shield callgate help")
        }
    }

    /**
     * Declared Nothing, so it can follow ?: or serve as a when branch without a cast; the prefix
     * it adds is what execute's catch recognises.
     */
    private fun error(msg: String): Nothing =
        throw IllegalStateException("vw: error: $msg")

    /**
     * Topics are matched exactly and case-sensitively. An unknown topic gets a one-line list of
     * known topics rather than an error. Topic text is static and does not check which commands
     * execute dispatches.
     */
    private fun help(topic: String?): String {
        if (topic != null) {
            return when (topic) {
                "" -> help(null)
                "status" -> "vw status [--json] — war-room snapshot"
                "control" -> "vw control (RUNE_CONTROL_API_V1) — local allowlist for Forge\n" +
                    "ping | doctor | sessions | shield … | help\n" +
                    "shield …  same as: vw shield status|on|off|block|allow|list\n" +
                    "Freeze rollback: releases/baseline-b498/"
                "doctor", "health", "diag" -> "vw doctor — cockpit health (RUNE_VW_DOCTOR_V2, cover-short)\n" +
                    "tools · key · mesh · lan · hub ssh smoke (6s)\n" +
                    "Aliases: diag · health · Exit 1 on FAIL"
                "cover" -> "vw cover [cover-me|public-wifi|night-watch] — arm AUTO COVER"
                "archangel" -> "vw archangel list | vw archangel reset [id|all]"
                "shield" -> "vw shield — Void Shield firewall (Rune ↔ VPN rules)\n" +
                    "  status              on/off, rules, Wi\u2011Fi, lockdown\n" +
                    "  list | rules       blocked / custom rule packages\n" +
                    "  on | off           enable or disable Shield (VPN must be granted once in UI)\n" +
                    "  block <package>    block Wi\u2011Fi + mobile for that app\n" +
                    "  allow <package>    allow Wi\u2011Fi + mobile for that app\n" +
                    "Examples:\n" +
                    "  vw shield status\n" +
                    "  vw shield block com.android.chrome\n" +
                    "  vw shield allow com.android.chrome"
                "callgate", "cg" -> CallGateApi.help()
                "log" -> "vw log tail [-n N] — demon / ArchAngel events (max 50)"
                "drill" -> "vw drill [--mirror-only] — simulated ArchAngel hit + trip UI"
                "watch" -> "vw watch — tail ~/.rune-vw/events.log (shell loop; Ctrl+C to stop)"
                "mesh" -> "vw mesh list [--json] | vw mesh sync"
                "forge" -> "vw forge pull [--remote] — push transcript or SSH to PC for ADB pull"
                "files", "sync", "put", "get", "sftp" -> "vw files (RUNE_REMOTE_FILES_V1) — phone <-> lab over SSH\n" +
                    "vw put LOCAL ALIAS:REMOTE\nvw get ALIAS:REMOTE LOCAL\n" +
                    "vw sync push LOCALDIR ALIAS:REMOTEDIR\nvw sync pull ALIAS:REMOTEDIR LOCALDIR\n" +
                    "vw sftp ALIAS\nvw files setup\n" +
                    "Windows hub: scp put/get. rsync optional (needs rsync on PC)."
                "ai" -> "vw ai [provider|list] — SSH to PC rune-ai (Forge/Grok or any CLI with API on PC)"
                "ssh", "hosts" -> "vw ssh <alias> — interactive SSH (profiles)\n" +
                    "  hub: atlasrune | atlas | hub | pc | forge  (LAN then Tailscale)\n" +
                    "  road: vw ssh ontheroad            → AtlasRune via Tailscale\n" +
                    "        vw ssh ontheroad atlasrune  → same\n" +
                    "        vw ssh ontheroad arg        → garage ARG via Tailscale\n" +
                    "        aliases: road | away | atlasrune-ts\n" +
                    "  any: Host name from ~/.ssh/config\n" +
                    "vw hosts | vw ssh list — list saved Host aliases\n" +
                    "Edit hosts: ~/.ssh/config  ·  mesh refresh: vw mesh sync\n" +
                    "Keyless: bash ~/rune-ssh-setup.sh"
                "mosh" -> "vw mosh <alias> — Mosh (RUNE_MOSH_V1) — survives Wi-Fi/LTE better than SSH\n" +
                    "Phone: vw mosh setup  (or /system/bin/sh ~/rune-mosh-setup.sh)\n" +
                    "Remote: mosh-server on Linux/Pi/WSL — NOT plain Windows OpenSSH\n" +
                    "AtlasRune Windows: use vw ssh atlasrune (or mosh inside WSL)"
                else -> "vw help — try: control, doctor, status, cover, archangel, shield, callgate, mesh, forge, ssh, hosts, mosh, files, ai"
            }
        }
        // One command per line; trimEnd removes the newline left by the last appendLine.
        return buildString {
            appendLine("vw — Void Walker war-room CLI ($MARKER)")
            appendLine("")
            appendLine("vw status [--json]")
            appendLine("vw doctor          # cockpit health (keys/mesh/ssh/tools)")
            appendLine("vw control ping              # local control API V1")
            appendLine("vw control shield status     # same as vw shield (Forge path)")
            appendLine("vw control callgate status   # Call Gate voice+SMS API")
            appendLine("vw callgate status|on|off|block|wipe|texts|list")
            appendLine("vw cover [cover-me|public-wifi|night-watch]")
            appendLine("vw disarm")
            appendLine("vw void")
            appendLine("vw shadow on|off")
            appendLine("vw smart on|off")
            appendLine("vw archangel list")
            appendLine("vw archangel reset [id|all]")
            appendLine("vw shield status|on|off|list|block <pkg>|allow <pkg>")
            appendLine("vw log tail [-n N]")
            appendLine("vw drill [--mirror-only]")
            appendLine("vw watch")
            appendLine("vw mesh list [--json]")
            appendLine("vw mesh sync")
            appendLine("vw forge pull")
            appendLine("vw hosts")
            appendLine("vw ssh <alias>")
            appendLine("vw mosh <alias>")
            appendLine("vw put | get | sync | sftp | files")
            appendLine("vw ai [provider|list]")
            appendLine("vw help [command]")
        }.trimEnd()
    }

    /**
     * The config is loaded once, and both the JSON and the text form are built from the same
     * values, so the two agree.
     */
    private fun status(context: Context, args: List<String>): String {
        val json = "--json" in args
        val cfg = app(context).configStore.load()
        val chaff = ChaffForegroundService.stats.value
        val ssid = TripwireMonitor(context).currentWifiSsid() ?: "not connected"
        val trip = archangelCounts(cfg.tripwires)
        val shield = cfg.net_shield
        // Converts today's byte count to mebibytes: 5,767,168 bytes / 1,048,576 = 5.5, printed
        // with one decimal as "5.5".
        val dataMb = cfg.data_cap_bytes_today / 1_048_576.0

        if (json) {
            // Pretty-printed with two-space indentation by toString(2).
            return JSONObject().apply {
                put("build", 624)
                put("marker", MARKER)
                put("persona", cfg.active_persona)
                // A blank active coverage is sent as "disarmed" rather than an empty string.
                put("coverage", cfg.active_coverage.ifBlank { "disarmed" })
                put("shadow", cfg.shadow_enabled)
                put("smart_armed", cfg.smart_armed)
                // "active" only when the chaff service is running and its mode is "void"; running
                // in any other mode still reads as idle.
                put(
                    "void_mode",
                    if (chaff.running && chaff.mode == "void") "active" else "idle"
                )
                put("chaff_mode", chaff.mode)
                put("chaff_running", chaff.running)
                put("archangels", JSONObject().apply {
                    put("watching", trip.watching)
                    put("tripped", trip.tripped)
                    put("disarmed", trip.disarmed)
                })
                put("wifi_ssid", ssid)
                put("net_shield", JSONObject().apply {
                    put("enabled", shield.enabled)
                    // running is the controller's live flag, while enabled is the stored setting;
                    // the two can differ, for example while the VPN is still starting.
                    put("running", NetShieldController.isRunning)
                    put("rule_count", shield.app_rules.size)
                })
                // Stored as a formatted string such as "5.5", not as a number, and formatted with
                // the default locale.
                put("data_mb_today", "%.1f".format(dataMb))
                put("data_cap_mb", cfg.data_cap_mb_per_day)
            }.toString(2)
        }

        val coverage = cfg.active_coverage
        // The label comes from CoverageProfiles for the stored id. The raw id, or "disarmed" when
        // it is blank, is printed beside it.
        val coverageLabel = CoverageProfiles.labelFor(coverage)
        val voidStatus = if (chaff.running && chaff.mode == "void") "active" else "idle"
        val shadowStatus = if (cfg.shadow_enabled) "on" else "off"
        val smartStatus = if (cfg.smart_armed) "armed" else "off"
        // The live running flag wins: running gives "on", stored enabled but not running gives
        // "starting", and anything else gives "off". The rule count is shown in both non-off
        // states.
        val shieldStatus = when {
            NetShieldController.isRunning ->
                "on (${shield.app_rules.size} rules)"
            shield.enabled -> "starting (${shield.app_rules.size} rules)"
            else -> "off"
        }

        return buildString {
            appendLine("Void Walker b624 | persona: ${cfg.active_persona}")
            appendLine("Coverage: $coverageLabel (${coverage.ifBlank { "disarmed" }})")
            appendLine(
                "Shadow: $shadowStatus | Smart: $smartStatus | VOID: $voidStatus"
            )
            appendLine(
                "ArchAngels: ${trip.watching} watching, ${trip.tripped} tripped" +
                    if (trip.disarmed > 0) ", ${trip.disarmed} disarmed" else ""
            )
            appendLine("Wi-Fi: $ssid")
            appendLine(
                "Void Shield: $shieldStatus | Data today: ${"%.1f".format(dataMb)} MB " +
                    "/ ${cfg.data_cap_mb_per_day} MB"
            )
        }.trimEnd()
    }

    /**
     * One total per state; the three always add up to the number of tripwires counted.
     */
    private data class ArchangelCounts(
        val watching: Int,
        val tripped: Int,
        val disarmed: Int,
    )

    /**
     * Each tripwire lands in exactly one bucket, so an empty list gives all zeros.
     */
    private fun archangelCounts(tripwires: List<Tripwire>): ArchangelCounts {
        var watching = 0
        var tripped = 0
        var disarmed = 0
        for (tw in tripwires) {
            when {
                // triggered is tested first, so a tripwire that is both triggered and disabled
                // counts as tripped. archangelState uses the same order; if the two drift apart,
                // status and archangel list will disagree.
                tw.triggered -> tripped++
                !tw.enabled -> disarmed++
                else -> watching++
            }
        }
        return ArchangelCounts(watching, tripped, disarmed)
    }

    /**
     * Gives the state word for one tripwire, with the same precedence as archangelCounts.
     */
    private fun archangelState(tw: Tripwire): String = when {
        tw.triggered -> "tripped"
        !tw.enabled -> "disarmed"
        else -> "watching"
    }

    private fun cover(context: Context, args: List<String>): String {
        // A missing or blank argument selects cover-me.
        val id = args.firstOrNull()?.takeIf { it.isNotBlank() } ?: "cover-me"
        // An unknown id throws before the config is read or anything is changed.
        val profile = CoverageProfiles.byId(id)
            ?: error("unknown profile '$id' — use: cover-me, public-wifi, night-watch")
        val cfg = app(context).configStore.load()
        // Compared before applyCoverageProfile runs, so the reply describes the state the command
        // started from. Naming the profile that is already active reports it as disarmed; any
        // other id reports it as armed.
        val toggled = cfg.active_coverage == profile.id
        ModeController(context).applyCoverageProfile(profile.id)
        return if (toggled) {
            "Coverage disarmed (toggled off $id). Run vw cover again to arm."
        } else {
            "Coverage armed: ${profile.label} ($id)"
        }
    }

    private fun toggleShadow(context: Context, args: List<String>): String {
        // Parsing happens first, so bad input throws without touching the mode. The reply echoes
        // the requested value rather than reading it back.
        val on = parseOnOff(args, "shadow")
        ModeController(context).toggleShadow(on)
        return "Shadow ${if (on) "on" else "off"}."
    }

    private fun toggleSmart(context: Context, args: List<String>): String {
        val on = parseOnOff(args, "smart")
        // Receives the parsed flag; the reply words it as armed or disarmed.
        ModeController(context).armSmart(on)
        return "Smart ${if (on) "armed" else "disarmed"}."
    }

    /**
     * Only the first argument is read, and it is matched case-sensitively. So ["on", "extra"]
     * gives true, while "ON" or "yes" throw.
     */
    private fun parseOnOff(args: List<String>, name: String): Boolean =
        when (args.firstOrNull()) {
            "on", "true", "1" -> true
            "off", "false", "0" -> false
            // A missing argument and a wrong one get different messages; the second echoes the
            // word it received.
            null -> error("$name requires on|off")
            else -> error("$name requires on|off, got '${args[0]}'")
        }

    private fun archangel(context: Context, args: List<String>): String {
        if (args.isEmpty()) error("archangel requires list|reset")
        // A fresh TripwireManager is made per call; this object keeps no tripwire state between
        // commands.
        val mgr = TripwireManager()
        return when (args[0]) {
            "list" -> formatArchangelList(mgr.list())
            "reset" -> {
                // Reset without an id means all, so "reset" and "reset all" behave the same. A
                // tripwire whose id is literally all cannot be reset on its own.
                val target = args.getOrNull(1) ?: "all"
                if (target == "all") {
                    mgr.resetTriggered()
                    "All ArchAngels re-armed."
                } else {
                    // The id is checked against a fresh list first, so an unknown id throws
                    // instead of reaching rearmCanary.
                    if (mgr.list().none { it.id == target }) {
                        error("unknown ArchAngel id '$target'")
                    }
                    mgr.rearmCanary(target)
                    "ArchAngel re-armed: $target"
                }
            }
            else -> error("archangel subcommand '${args[0]}' — use list|reset")
        }
    }

    private fun formatArchangelList(tripwires: List<Tripwire>): String {
        if (tripwires.isEmpty()) return "ArchAngels: none configured."
        // Splits by the preset flag: 5 tripwires with 2 presets give the header "(2 preset, 3
        // custom)".
        val preset = tripwires.count { it.preset }
        val custom = tripwires.size - preset
        val lines = mutableListOf(
            "ArchAngels ($preset preset, $custom custom)",
        )
        for (tw in tripwires) {
            // 9 is one more than the longest state words, "watching" and "disarmed", so the label
            // column starts at the same place on every row.
            val state = archangelState(tw).padEnd(9)
            // The trip time is added only for triggered entries that have a recorded time.
            val tripped = if (tw.triggered && tw.triggered_at != null) {
                "  (${tw.triggered_at})"
            } else {
                ""
            }
            // Labels are padded to 24 but not cut, so a longer label pushes the id right on that
            // row only.
            lines.add("  [$state]  ${tw.label.padEnd(24)}  ${tw.id}$tripped")
        }
        return lines.joinToString("\n")
    }

    private fun callgate(context: Context, args: List<String>): String {
        // No subcommand, or a help flag, returns the Call Gate help text instead of an error.
        if (args.isEmpty() || args[0] in listOf("help", "-h", "--help")) {
            return CallGateApi.help()
        }
        // Matched lowercased, but the error in the else branch echoes the word as typed.
        val sub = args[0].lowercase()
        return when (sub) {
            "status", "info", "stat" -> CallGateApi.statusText(context)
            "on", "enable", "arm" -> CallGateApi.arm(context, true)
            "off", "disable", "disarm" -> CallGateApi.arm(context, false)
            "wipe", "delete", "purge" -> {
                // The number is the first argument after the subcommand that does not start with
                // "-". Flags may therefore come before or after it: "wipe -d 1234" gives number
                // 1234 with drop set.
                val number = args.drop(1).firstOrNull { !it.startsWith("-") }
                    ?: error("usage: vw callgate wipe <number> [--drop]")
                // Checks the whole argument list; -d and --drop are equivalent.
                val drop = args.any { it == "--drop" || it == "-d" }
                CallGateApi.wipe(context, number, drop)
            }
            "block" -> CallGateApi.block(context, args.getOrNull(1) ?: error("usage: vw callgate block <number>"))
            "unblock" -> CallGateApi.unblock(context, args.getOrNull(1) ?: error("usage: vw callgate unblock <number>"))
            "list", "ls", "blocklist" -> CallGateApi.listBlock(context)
            "log" -> {
                // The default count is 30 here, 40 for threads and 20 for texts; -n overrides it
                // within 1..100.
                val n = parseDashN(args, 30)
                // The first argument equal to call or sms, ignoring case, becomes the filter; with
                // none, the filter is null.
                val filter = args.firstOrNull { it.equals("call", true) || it.equals("sms", true) }
                CallGateApi.listLog(context, n, filter)
            }
            "clear" -> CallGateApi.clearLog(context, args.getOrNull(1).equals("sms", true) || args.getOrNull(1).equals("texts", true))
            "threads", "inbox" -> {
                val n = parseDashN(args, 40)
                CallGateApi.listInbox(context, n)
            }
            "texts", "messages", "sms" -> {
                val n = parseDashN(args, 20)
                CallGateApi.listTexts(context, n)
            }
            "send" -> {
                val to = args.getOrNull(1) ?: error("usage: vw callgate send <number> <text…>")
                // Each word after the number is kept as given and joined with single spaces. trim
                // removes leading and trailing spaces from the result.
                val body = args.drop(2).joinToString(" ").trim()
                // An empty or all-space body throws the usage message, so send is never called
                // with no text.
                if (body.isEmpty()) error("usage: vw callgate send <number> <text…>")
                CallGateApi.send(context, to, body)
            }
            "unknown" -> {
                // The word after unknown or private is parsed with the same rules as shadow and
                // smart.
                val on = parseOnOff(args.drop(1), "unknown")
                CallGateApi.setBlockUnknown(context, on)
            }
            "private" -> {
                val on = parseOnOff(args.drop(1), "private")
                CallGateApi.setBlockPrivate(context, on)
            }
            "pending", "wipe-pending" -> CallGateApi.completePendingWipe(context)
            else -> error("callgate '${args[0]}' unknown — try: vw help callgate")
        }
    }

    /**
     * Only the first "-n" is used. A numeric value is clamped to 1..100: "-n 500" gives 100 and
     * "-n 0" gives 1. A non-numeric value, or "-n" as the last word, keeps the default, whereas
     * log tail throws on a non-number.
     */
    private fun parseDashN(args: List<String>, default: Int): Int {
        var n = default
        val i = args.indexOf("-n")
        if (i >= 0 && args.getOrNull(i + 1) != null) {
            n = args.getOrNull(i + 1)?.toIntOrNull()?.coerceIn(1, 100) ?: default
        }
        return n
    }

    private fun shield(context: Context, args: List<String>): String {
        // Unlike the control path, a bare "vw shield" throws instead of showing status.
        if (args.isEmpty()) error("shield requires status|list|on|off|block|allow — try: vw help shield")
        return when (args[0]) {
            "status", "info", "stat" -> {
                val cfg = app(context).configStore.load()
                val shield = cfg.net_shield
                val ssid = TripwireMonitor(context).currentWifiSsid() ?: "not connected"
                // Counts rules that deny at least one network. A rule that allows both still
                // counts as a custom rule but not as blocked here.
                val blocked = shield.app_rules.values.count { !it.allow_wifi || !it.allow_mobile }
                buildString {
                    // Same precedence as status: the live running flag first, then the stored
                    // enabled flag.
                    val runStatus = when {
                        NetShieldController.isRunning ->
                            "ON (VPN running)"
                        shield.enabled -> "ON (starting — open Void Shield tab if stuck)"
                        else -> "OFF"
                    }
                    appendLine("Void Shield: $runStatus")
                    appendLine("Custom rules: ${shield.app_rules.size}  ·  Blocked or limited: $blocked")
                    appendLine("Wi\u2011Fi: $ssid")
                    appendLine("Whitelist mode: ${if (shield.whitelist_mode) "yes" else "no"}  ·  Lockdown: ${if (shield.lockdown_mode) "yes" else "no"}")
                    appendLine("From Rune: vw shield on|off · block <pkg> · allow <pkg> · list")
                }.trimEnd()
            }
            "list", "ls", "rules" -> {
                val cfg = app(context).configStore.load()
                val rules = cfg.net_shield.app_rules.values
                    .sortedBy { it.package_name }
                // This return leaves shield itself with the message, not just the when branch.
                if (rules.isEmpty()) return "No custom per-app rules yet. Use: vw shield block <package>"
                buildString {
                    appendLine("Void Shield rules (${rules.size})")
                    appendLine("package  wifi  mobile")
                    // At most 80 rows are printed: 95 rules give 80 rows plus "… 15 more".
                    for (r in rules.take(80)) {
                        val w = if (r.allow_wifi) "allow" else "BLOCK"
                        val m = if (r.allow_mobile) "allow" else "BLOCK"
                        appendLine("${r.package_name}  $w  $m")
                    }
                    if (rules.size > 80) appendLine("… ${rules.size - 80} more")
                }.trimEnd()
            }
            "on", "start", "enable" -> {
                // VpnService.prepare returns an Intent while the user has not yet granted VPN
                // consent. That consent screen needs the app's UI, so the CLI stops with
                // instructions instead of enabling.
                val prep = VpnService.prepare(context)
                if (prep != null) {
                    error(
                        "VPN permission needed once — open Void Walker → Void Shield, " +
                            "turn the switch ON and accept the system VPN prompt, then retry: vw shield on"
                    )
                }
                // Only reached when prepare returned null, meaning consent is already in place.
                NetShieldController.enable(context)
                "Void Shield ON — firewall active (Rune can block/allow apps)."
            }
            "off", "stop", "disable" -> {
                // Needs no consent check; the reply tells the user the rules are kept.
                NetShieldController.disable(context)
                "Void Shield OFF — rules kept; turn on again with: vw shield on"
            }
            "block", "deny" -> {
                // The package name is not checked against installed apps and is passed to
                // updateRule exactly as typed.
                val pkg = args.getOrNull(1)
                    ?: error("usage: vw shield block <package>  e.g. com.android.chrome")
                // Both flags are passed as false, and the reply describes that as blocked on Wi-Fi
                // and mobile; allow below passes both as true.
                NetShieldController.updateRule(pkg, false, false)
                "Blocked $pkg on Wi\u2011Fi and mobile. Check: vw shield list"
            }
            "allow", "unblock" -> {
                val pkg = args.getOrNull(1)
                    ?: error("usage: vw shield allow <package>")
                NetShieldController.updateRule(pkg, true, true)
                "Allowed $pkg on Wi\u2011Fi and mobile. Check: vw shield list"
            }
            else -> error("shield '${args[0]}' unknown — use status|list|on|off|block|allow")
        }
    }

    private fun drill(context: Context, args: List<String>): String {
        val mirrorOnly = "--mirror-only" in args
        // Mirror-only logs a simulated hit naming the current SSID and returns the new event id
        // without calling ModeController. Otherwise simulateIntrusion runs and no event id is
        // reported.
        if (mirrorOnly) {
            val ssid = TripwireMonitor(context).currentWifiSsid() ?: "not connected"
            val id = TripEventLogger.logHit(
                "Current Wi-Fi",
                "Drill mirror — $ssid",
                "simulated",
            )
            return "Drill mirror — event $id (banner only, no trip UI)."
        }
        ModeController(context).simulateIntrusion()
        return "Drill launched — trip response UI opening."
    }

    private fun logTail(context: Context, args: List<String>): String {
        // The first argument must be exactly tail, or the command throws.
        if (args.firstOrNull() != "tail") error("log requires tail")
        var n = 10
        var i = 1
        // Scans from the second argument. Each "-n" with a following value is read, so a later -n
        // overrides an earlier one, and a non-numeric value throws.
        while (i < args.size) {
            if (args[i] == "-n" && i + 1 < args.size) {
                n = args[i + 1].toIntOrNull() ?: error("log tail -n requires a number")
                i += 2
            } else {
                i++
            }
        }
        // Clamped to 1..50: "-n 0" gives 1, "-n 200" gives 50, and no -n keeps 10.
        n = n.coerceAtMost(50).coerceAtLeast(1)
        // Takes the first n entries of the stored event list, in stored order.
        val events = app(context).configStore.load().trip_events.take(n)
        if (events.isEmpty()) return "Demon log: empty."
        return buildString {
            appendLine("Demon log (last ${events.size}):")
            for (ev in events) {
                // Each event is rendered as one summary line by IntrusionReportFormatter.
                appendLine(IntrusionReportFormatter.summaryLine(ev))
            }
        }.trimEnd()
    }

    private fun mesh(context: Context, args: List<String>): String {
        if (args.isEmpty()) error("mesh requires list|sync")
        // For list, "--json" may appear anywhere after the subcommand.
        return when (args[0]) {
            "list" -> if ("--json" in args) {
                VwMeshRegistry.formatListJson(context)
            } else {
                VwMeshRegistry.formatList(context)
            }
            "sync" -> VwMeshRegistry.syncFromExternal(context)
            else -> error("mesh subcommand '${args[0]}' — use list|sync")
        }
    }

    /**
     * Only builds copy-paste instructions and reports the file size; nothing is transferred here.
     */
    private fun forge(context: Context, args: List<String>): String {
        if (args.firstOrNull() != "pull") error("forge requires pull")
        val export = File(context.getExternalFilesDir(null), "rune-clipboard.txt")
        val legacy = File("/sdcard/ForgeBridge/outbox/rune-terminal.txt")
        // The export in the app's external files folder wins over the legacy outbox. A file is
        // chosen only if it exists and is non-empty.
        val outFile = when {
            export.isFile && export.length() > 0 -> export
            legacy.isFile && legacy.length() > 0 -> legacy
            else -> error("nothing to pull — tap Copy in Rune first, then retry")
        }
        // The hub entry comes from the mesh registry; without one, the user is told to run mesh
        // sync.
        val device = VwMeshRegistry.resolveDevice(context, "atlasrune")
            ?: error("mesh hub not configured — run: vw mesh sync")
        val user = device.optString("ssh_user", "fieldop")
        // The local host prefers ssh_host_lan and falls back to ssh_host when the LAN value is
        // blank.
        val host = device.optString("ssh_host_lan", "").ifBlank { device.optString("ssh_host", "") }
        // The away host is ssh_host, falling back to the local host when that key is absent, so
        // both scp lines can name the same host.
        val ts = device.optString("ssh_host", host)
        val keyName = device.optString("ssh_key", "forge_phone")
        return buildString {
            appendLine("Forge pull ready (${outFile.length()} bytes from ${outFile.name}).")
            appendLine("Run in shell (interactive SSH):")
            appendLine("  vw ssh atlasrune")
            appendLine("Or one-shot from Rune:")
            appendLine("  scp -i ~/.ssh/$keyName ${outFile.absolutePath} $user@$host:ForgeBridge/inbox/rune-terminal.txt")
            appendLine("Away-from-home:")
            appendLine("  scp -i ~/.ssh/$keyName ${outFile.absolutePath} $user@$ts:ForgeBridge/inbox/rune-terminal.txt")
            appendLine("PC can also run: pull-rune-clipboard.ps1 (ADB)")
        }.trimEnd()
    }

    /** Writes the response to ~/.rune-vw/last.out, newline-terminated. */
    fun writeResponse(homeDir: File, text: String) {
        // Wherever homeDir points, the reply lands in its .rune-vw subfolder.
        val dir = File(homeDir, ".rune-vw")
        // The mkdirs result is ignored; if the folder cannot be created, writeText below throws.
        dir.mkdirs()
        // Strips trailing spaces, tabs and carriage returns but keeps newlines, then ensures one
        // final newline. "ok \r" becomes "ok\n", "ok" becomes "ok\n", and "ok\n\n" stays as it is.
        var body = text.trimEnd(' ', '\t', '\r')
        if (!body.endsWith("\n")) body += "\n"
        // writeText replaces the whole file, so last.out holds only the latest response.
        File(dir, "last.out").writeText(body)
    }
}
