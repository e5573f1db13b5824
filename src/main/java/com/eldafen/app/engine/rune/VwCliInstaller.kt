/*
 * Writes two shell scripts, vw and forge, into the bin directory under the app's prefix and keeps
 * them current. ensureVwPipeline is the entry point: it checks a ready file and the installed
 * script bodies, does a full install when any check fails, and otherwise hands off to
 * refreshIfLegacy, which rewrites both scripts when the vw body lacks any expected snippet.
 * forgeLaunchScript and vwScript generate the two bodies from paths supplied by RunePaths, and
 * writeScript puts each on disk with mode 0755. The generated vw runs ssh, mosh, file-transfer,
 * doctor and control subcommands itself and passes every other command through request files under
 * ~/.rune-vw/req.d, then waits for a reply in last.out.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

/**
 * Installs the `vw` CLI and the `forge` launcher under $PREFIX/bin.
 */
object VwCliInstaller {

    /**
     * Version tag written into the ready file and embedded as a comment in the vw body.
     * ensureVwPipeline compares the ready file's trimmed text to it, and refreshIfLegacy searches
     * the vw body for it, so changing the value makes every existing install be rewritten on the
     * next call.
     */
    private const val MARKER = "RUNE_VW_CLI_V26"
    /**
     * Dot-file in the prefix root holding MARKER plus a newline. It is written only after both
     * scripts have been written, so if either write throws, this call leaves the ready file
     * unwritten.
     */
    private const val READY_MARKER = ".rune-vw-cli-ready"

    /**
     * No result is returned. Read and write errors outside runCatching (File.readText,
     * File.writeText) propagate to the caller, so a failed install surfaces as an exception and
     * the ready file keeps its previous content.
     */
    fun ensureVwPipeline(context: Context) {
        // The prefix holds bin/vw, bin/forge and the ready file. The generators recompute the home
        // and prefix paths themselves, so the paths written into the scripts are the ones the
        // checks here and in refreshIfLegacy look for.
        val prefix = RunePaths.prefixDir(context)
        val ready = File(prefix, READY_MARKER)
        // The package name is baked into the vw body through the clipboard path. A body that lacks
        // it was generated for another package and is treated as stale, both here and in
        // refreshIfLegacy.
        val pkg = context.packageName
        val vwScript = File(prefix, "bin/vw")
        val forgeLauncher = File(prefix, "bin/forge")
        // && short-circuits left to right, so each readText runs only after its isFile check has
        // passed. Reordering the checks would make a missing script throw FileNotFoundException
        // instead of falling through to a reinstall. Only the package name and the forge launch
        // marker are checked here; the longer feature list lives in refreshIfLegacy.
        val allMarkersOk = ready.isFile &&
            ready.readText().trim() == MARKER &&
            vwScript.isFile &&
            vwScript.readText().contains(pkg) &&
            forgeLauncher.isFile &&
            forgeLauncher.readText().contains("RUNE_FORGE_LAUNCH_V1")

        // Even with these markers present, the vw body may lack newer features, so the finer check
        // still runs. It returns without writing anything when nothing is missing.
        if (allMarkersOk) {
            refreshIfLegacy(context, prefix)
            return
        }

        // These directories back the request protocol and vw watch. mkdirs returns false without
        // throwing when they already exist. The generated vw also runs mkdir -p on the req.d
        // directory before it takes its lock.
        val home = RunePaths.homeDir(context)
        File(home, ".rune-vw").mkdirs()
        File(home, ".rune-vw/req.d").mkdirs()
        // vw is written before forge, and the ready file is written last.
        writeScript(prefix, "vw", vwScript(context))
        writeScript(prefix, "forge", forgeLaunchScript(context))
        // The trailing newline is harmless because the check above trims the text before comparing
        // it to MARKER.
        ready.writeText("$MARKER\n")
    }

    /** Rewrites vw and forge when the installed bodies lack any of the current feature markers. */
    private fun refreshIfLegacy(context: Context, prefix: File) {
        // These four paths are built exactly as vwScript builds them. The contains checks below
        // therefore match only a body generated for the current home directory; if the home path
        // changes, they miss and the scripts are rewritten.
        val home = RunePaths.homeDir(context).absolutePath
        val req = "$home/.rune-vw/req.d/args"
        val pending = "$home/.rune-vw/req.d/pending"
        val events = "$home/.rune-vw/events.log"
        val mesh = "$home/.rune-vw/mesh.json"
        val pkg = context.packageName
        val vwPath = File(prefix, "bin/vw")
        val forgePath = File(prefix, "bin/forge")
        // A missing vw is reinstalled along with forge and the ready file. These are the same
        // writes as a full install, without creating the home directories.
        if (!vwPath.isFile) {
            writeScript(prefix, "vw", vwScript(context))
            writeScript(prefix, "forge", forgeLaunchScript(context))
            File(prefix, READY_MARKER).writeText("$MARKER\n")
            return
        }
        // An unreadable script becomes an empty string instead of an exception. An empty body
        // lacks MARKER, so it is rewritten; forgeBody likewise falls back to empty when forge is
        // missing.
        val body = runCatching { vwPath.readText() }.getOrDefault("")
        val forgeBody = runCatching { forgePath.readText() }.getOrDefault("")
        // Branches are tried in order and the first true one wins, so only presence matters, not
        // which branch fired. Each string is a marker comment, a subcommand text, a path or a code
        // fragment looked up in the installed body; for example, a vw written under an older
        // MARKER hits the first branch. Adding a feature to vwScript without listing its marker
        // here leaves bodies that already contain every listed string unchanged.
        val needsRefresh = when {
            !body.contains(MARKER) -> true
            // This branch is inverted: a body that contains this string is stale, whatever else it
            // contains.
            body.contains("am broadcast") -> true
            !body.contains(pkg) -> true
            !body.contains(pending) -> true
            !body.contains(req) -> true
            !body.contains(events) -> true
            !body.contains(mesh) -> true
            !body.contains("vw ssh") -> true
            !body.contains("vw hosts") -> true
            !body.contains("RUNE_SSH_PROFILES_V1") -> true
            !body.contains("vw mosh") -> true
            !body.contains("RUNE_MOSH_V1") -> true
            !body.contains("vw put") -> true
            !body.contains("RUNE_REMOTE_FILES_V1") -> true
            !body.contains("vw doctor") -> true
            !body.contains("RUNE_VW_DOCTOR_V2") -> true
            !body.contains("vw control") -> true
            !body.contains("RUNE_CONTROL_API_V1") -> true
            !body.contains("shield|firewall") -> true
            !body.contains(MARKER) -> true
            !body.contains("RUNE_SSH_ONTHEROAD_V1") -> true
            !body.contains("ontheroad") -> true
            !body.contains("_mesh_ts_ip") -> true
            // This is the fallback address literal that both generated scripts also embed. A body
            // carrying a different literal is rewritten.
            !body.contains("100.113.74.78") -> true
            !body.contains("callgate") -> true
            !body.contains("RUNE_VW_ENV_PIN_V1") -> true
            !body.contains("vw ai") -> true
            !body.contains("forge pull") -> true
            !body.contains("forge pull --remote") -> true
            // The checks from here down are fragments of the forge pull, TERM trap, watch and
            // reply-polling code rather than marker comments. Each must match the exact text
            // vwScript emits, so reformatting those script lines changes what an installed body
            // must contain.
            !body.contains("_dest\" || exit") -> true
            !body.contains("trap 'exit 143' TERM") -> true
            !body.contains("vw watch") -> true
            !body.contains("-lt 50") -> true
            // The Kotlin escapes make this a real newline followed by two tabs. It matches the
            // tab-indented cat/echo pair in the reply loop, which keeps its tabs because
            // trimIndent strips only the common leading spaces.
            !body.contains("cat \"\$OUT\"\n\t\techo") -> true
            // forge is checked last, and only for its launch marker.
            !forgePath.isFile -> true
            !forgeBody.contains("RUNE_FORGE_LAUNCH_V1") -> true
            else -> false
        }
        // When a refresh is needed, both scripts are rewritten even if only one is stale, and the
        // ready file is rewritten with the current MARKER.
        if (!needsRefresh) return
        writeScript(prefix, "vw", vwScript(context))
        writeScript(prefix, "forge", forgeLaunchScript(context))
        File(prefix, READY_MARKER).writeText("$MARKER\n")
    }

    /**
     * Creates prefix/bin if needed and overwrites any existing file in full, writing the text
     * straight to its final path.
     */
    private fun writeScript(prefix: File, name: String, script: String) {
        val out = File(prefix, "bin/$name")
        out.parentFile?.mkdirs()
        out.writeText(script)
        runCatching {
            // 493 decimal is octal 0755: 7·64 + 5·8 + 5 = 448 + 40 + 5. runCatching swallows any
            // ErrnoException from Os.chmod, so on failure the file keeps whatever mode writeText
            // gave it.
            Os.chmod(out.absolutePath, 493) // 0755
        }
    }

    /**
     * Forge launcher: resolves the hub from mesh.json (LAN, then Tailscale IP, then Tailscale name)
     * and opens Grok on it over ssh.
     */
    private fun forgeLaunchScript(context: Context): String {
        // HOME, PREFIX and the mesh.json path are expanded into the script text when it is
        // generated, so the launcher does not depend on the caller's environment. If either
        // directory moves, the launcher must be regenerated.
        val home = RunePaths.homeDir(context).absolutePath
        val prefix = RunePaths.prefixPath(context)
        val mesh = "$home/.rune-vw/mesh.json"
        // The launcher pins HOME, PREFIX and PATH, starts from built-in hub defaults and, when
        // mesh.json exists, replaces each default from the first line containing its key, using
        // sed to keep the first quoted value after the colon. For example, the line "user":
        // "admin", yields admin. A key missing from the file therefore empties its variable,
        // except tailscale_ip, which falls back to the default. The host is the LAN address if one
        // ping answers within 2 s, else tailscale_ip, else tailscale_dns. The launcher exits 1
        // without ~/.ssh/forge_phone or with an empty user or host, and otherwise execs ssh -tt.
        return """
        #!/system/bin/sh
        # RUNE_FORGE_LAUNCH_V1
        # RUNE_PREFIX_SHEBANG_V1
        # RUNE_VW_ENV_PIN_V1
        export HOME="$home"
        export PREFIX="$prefix"
        export PATH="${"$"}PREFIX/bin:${"$"}PATH"
        _mesh_user="meshuser"
        _mesh_lan="192.168.1.34"
        _mesh_ts_ip="100.113.74.78"
        _mesh_ts="mesh-hub.example"
        if [ -f "$mesh" ]; then
        	_mesh_lan=${"$"}(grep '"lan_ip"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_ts_ip=${"$"}(grep '"tailscale_ip"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_ts=${"$"}(grep '"tailscale_dns"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_user=${'$'}(grep '"user"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	[ -z "${'$'}_mesh_ts_ip" ] && _mesh_ts_ip="100.113.74.78"
        fi
        _host="${"$"}_mesh_lan"
        if [ -n "${"$"}_host" ] && ping -c 1 -W 2 "${"$"}_host" >/dev/null 2>&1; then
        	:
        elif [ -n "${"$"}_mesh_ts_ip" ]; then
        	_host="${"$"}_mesh_ts_ip"
        elif [ -n "${"$"}_mesh_ts" ]; then
        	_host="${"$"}_mesh_ts"
        fi
        _key="${"$"}HOME/.ssh/forge_phone"
        if [ ! -f "${"$"}_key" ]; then
        	echo "forge: missing ${"$"}_key — run: bash ~/rune-ssh-setup.sh" >&2
        	exit 1
        fi
        if [ -z "${"$"}_mesh_user" ] || [ -z "${"$"}_host" ]; then
        	echo "forge: mesh hub incomplete — run: vw mesh sync" >&2
        	exit 1
        fi
        echo "Forge → ${"$"}_mesh_user@${"$"}_host (Grok Build on AtlasRune)"
        echo "Tip: once inside Grok, one bare 'forge' is enough — do not type forgeforge."
        exec "${"$"}PREFIX/bin/ssh" -i "${"$"}_key" -tt \
        	-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        	"${"$"}_mesh_user@${"$"}_host" \
        	cmd /c "%USERPROFILE%\\.grok\\bin\\grok.exe"
        """.trimIndent() + "\n"
    }

    /** The vw CLI: local subcommands run in shell, everything else goes through the req.d request files. */
    private fun vwScript(context: Context): String {
        // Each path below is substituted into the script as a literal, and refreshIfLegacy
        // searches for the same strings. HOME also roots ~/.ssh/forge_phone: ssh, mosh and the
        // file commands pass it with -i when it exists and otherwise run without it, while ai and
        // forge pull exit 1 without it.
        val home = RunePaths.homeDir(context).absolutePath
        // PREFIX/bin goes first on PATH, and ssh, scp, sftp, rsync and mosh are called by their
        // full PREFIX path. vw doctor checks these tools: a missing ssh or scp counts as FAIL,
        // while sftp, mosh and rsync count as WARN. It then checks the key, config and mesh, makes
        // one BatchMode ssh echo to the hub, prints the counts, and exits 1 on any FAIL and 0
        // otherwise.
        val prefix = RunePaths.prefixPath(context)
        // The request file is truncated with : > and then receives each argument through printf
        // '%s\n', one per line. An argument with spaces stays on one line: vw foo 'a b' writes the
        // line foo and then the line a b.
        val req = "$home/.rune-vw/req.d/args"
        // The script deletes this reply file before writing each request, so a reply left over
        // from an earlier call is never printed as this call's answer.
        val out = "$home/.rune-vw/last.out"
        // This empty flag file is created only after every argument has been appended to args, so
        // anything that watches for it sees a complete request.
        val pending = "$home/.rune-vw/req.d/pending"
        // Directory lock. mkdir is atomic, so concurrent vw calls take turns, retrying every 0.05
        // s. The trap removes it on EXIT, INT, HUP and TERM; a process ended another way leaves
        // the directory, and later calls wait until it is removed.
        val lock = "$home/.rune-vw/req.d/lock"
        // vw watch only reads this log. It first counts the lines already present and then polls
        // every 0.25 s: with 10 lines seen and 13 now present, tail -n +11 prints the 3 new ones.
        val events = "$home/.rune-vw/events.log"
        // The hub file is read with grep and sed rather than a JSON parser, so only the first line
        // with each key counts, and a value must sit on the same line as its key. _mesh_pick_host
        // echoes the LAN address if it answers one ping within 2 s, else tailscale_ip, else
        // tailscale_dns, else the LAN value. For road target arg or garage, the script searches 12
        // lines after "id": "arg" and accepts a host only if it starts with a digit; in that case
        // ssh_host overrides tailscale_ip.
        val mesh = "$home/.rune-vw/mesh.json"
        // This clipboard export on shared storage is keyed by package name. vw forge pull sends it
        // when it exists and is non-empty, and otherwise sends the ForgeBridge outbox file; with
        // neither present it exits 1. vw forge pull --remote instead runs a PowerShell script on
        // the hub and exits with ssh's status.
        val clip = "/sdcard/Android/data/${context.packageName}/files/rune-clipboard.txt"
        // The script runs its if-blocks in order on $1: help, bare forge, doctor, control, hosts,
        // ssh, mosh, files/put/get/sync/sftp, ai, forge pull and watch. Each block ends in exec,
        // exit or the endless watch loop, so only the first match runs. Everything else, including
        // shield and callgate re-entered from control after shift 2, reaches the request section.
        // There the script takes the lock, writes args, creates pending, and polls last.out 50
        // times at 0.1 s (about 5 s). It prints the reply and exits 1 if a line begins vw: error:,
        // otherwise 0; with no reply it reports a timeout.
        return """
        #!/system/bin/sh
        # $MARKER
        # RUNE_PREFIX_SHEBANG_V1
        # RUNE_VW_ENV_PIN_V1 — run-as default HOME is package root, not files/home
        export HOME="$home"
        export PREFIX="$prefix"
        export PATH="${"$"}PREFIX/bin:${"$"}PATH"
        if [ ${"$"}# -eq 0 ] || [ "${"$"}1" = "-h" ] || [ "${"$"}1" = "--help" ]; then
        	set -- help
        fi
        # b444: `vw forge` with no subcommand = launch PC Forge (same as bin/forge)
        if [ "${"$"}1" = "forge" ] && [ -z "${"$"}2" ]; then
        	exec "${"$"}PREFIX/bin/forge"
        fi
        # Mesh hub defaults (overridden by ~/.rune-vw/mesh.json)
        # Road path uses Tailscale IP first — MagicDNS often fails on Android ("no address associated with hostname")
        _mesh_user="meshuser"
        _mesh_lan="192.168.1.34"
        _mesh_ts_ip="100.113.74.78"
        _mesh_ts="mesh-hub.example"
        if [ -f "$mesh" ]; then
        	_mesh_lan=${"$"}(grep '"lan_ip"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_ts_ip=${"$"}(grep '"tailscale_ip"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_ts=${"$"}(grep '"tailscale_dns"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	_mesh_user=${'$'}(grep '"user"' "$mesh" 2>/dev/null | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        	[ -z "${'$'}_mesh_ts_ip" ] && _mesh_ts_ip="100.113.74.78"
        fi
        _mesh_pick_host() {
        	_h="${"$"}_mesh_lan"
        	if [ -n "${"$"}_h" ] && ping -c 1 -W 2 "${"$"}_h" >/dev/null 2>&1; then
        		echo "${"$"}_h"
        		return
        	fi
        	if [ -n "${"$"}_mesh_ts_ip" ]; then
        		echo "${"$"}_mesh_ts_ip"
        		return
        	fi
        	if [ -n "${"$"}_mesh_ts" ]; then
        		echo "${"$"}_mesh_ts"
        		return
        	fi
        	echo "${"$"}_mesh_lan"
        }
        # RUNE_VW_DOCTOR_V2 — cover-friendly cockpit health (short lines, no path soup)
        if [ "${"$"}1" = "doctor" ] || [ "${"$"}1" = "diag" ] || [ "${"$"}1" = "health" ]; then
        	_ok=0
        	_warn=0
        	_fail=0
        	# Fold cover ~40 cols mono — keep lines short
        	_short() {
        		_p="${'$'}1"
        		case "${'$'}_p" in
        			"${'$'}HOME"/*) echo "~/${'$'}{_p#${'$'}HOME/}" ;;
        			*)
        				# last two path segments
        				echo "${'$'}_p" | sed -e 's|.*/\([^/][^/]*/[^/][^/]*\)${'$'}|…/\1|' -e 's|^/data/[^/]*/[^/]*/||'
        				;;
        		esac
        	}
        	_chk() {
        		# _chk OK|WARN|FAIL label detail
        		_lvl="${'$'}1"; _lab="${'$'}2"; _det="${'$'}3"
        		case "${'$'}_lvl" in
        			OK)   _ok=${'$'}((_ok + 1));   _mark="OK  " ;;
        			WARN) _warn=${'$'}((_warn + 1)); _mark="WARN" ;;
        			FAIL) _fail=${'$'}((_fail + 1)); _mark="FAIL" ;;
        			*)    _mark="${'$'}_lvl" ;;
        		esac
        		# fixed label width; detail one field (no em-dash wrap soup)
        		if [ -n "${'$'}_det" ]; then
        			printf '[%s] %-7s %s\n' "${'$'}_mark" "${'$'}_lab" "${'$'}_det"
        		else
        			printf '[%s] %s\n' "${'$'}_mark" "${'$'}_lab"
        		fi
        	}
        	echo "vw doctor  RUNE_VW_DOCTOR_V2"
        	echo "tools"
        	if [ -x "${'$'}PREFIX/bin/ssh" ]; then _chk OK "ssh" ""; else _chk FAIL "ssh" "missing"; fi
        	if [ -x "${'$'}PREFIX/bin/scp" ]; then _chk OK "scp" "put/get"; else _chk FAIL "scp" "missing"; fi
        	if [ -x "${'$'}PREFIX/bin/sftp" ]; then _chk OK "sftp" ""; else _chk WARN "sftp" "missing"; fi
        	if [ -x "${'$'}PREFIX/bin/mosh" ]; then
        		_mv=${'$'}("${'$'}PREFIX/bin/mosh" --version 2>/dev/null | head -1 | sed 's/^mosh *//')
        		[ -z "${'$'}_mv" ] && _mv="client"
        		_chk OK "mosh" "${'$'}_mv (Win=ssh)"
        	elif command -v mosh >/dev/null 2>&1; then
        		_chk OK "mosh" "client (Win=ssh)"
        	else
        		_chk WARN "mosh" "use vw ssh"
        	fi
        	if [ -x "${'$'}PREFIX/bin/rsync" ]; then _chk OK "rsync" "sync"; else _chk WARN "rsync" "optional"; fi
        	echo "keys"
        	_key="${'$'}HOME/.ssh/forge_phone"
        	if [ -f "${'$'}_key" ]; then
        		_chk OK "key" "~/.ssh/forge_phone"
        	else
        		_chk FAIL "key" "need rune-ssh-setup"
        	fi
        	if [ -f "${'$'}HOME/.ssh/config" ]; then
        		_hosts=${'$'}(awk '/^[Hh][Oo][Ss][Tt][ \t]/ { for (i=2;i<=NF;i++) if (${'$'}i != "*" && ${'$'}i !~ /^\*/) c++ } END { print c+0 }' "${'$'}HOME/.ssh/config" 2>/dev/null)
        		_chk OK "config" "${'$'}{_hosts:-0} Hosts"
        	else
        		_chk WARN "config" "none"
        	fi
        	echo "mesh"
        	_pick=${'$'}(_mesh_pick_host)
        	if [ -f "$mesh" ]; then
        		_chk OK "mesh" "${'$'}{_mesh_user:-?}@${'$'}_pick"
        	else
        		_chk WARN "mesh" "no json; defaults"
        		_chk WARN "mesh" "${'$'}_mesh_user@${'$'}_pick"
        	fi
        	if [ -n "${'$'}_mesh_lan" ] && ping -c 1 -W 2 "${'$'}_mesh_lan" >/dev/null 2>&1; then
        		_chk OK "lan" "${'$'}_mesh_lan"
        	else
        		_chk WARN "lan" "${'$'}{_mesh_lan:-?} down"
        	fi
        	if [ -n "${'$'}_mesh_ts" ]; then
        		# short ts: hostname only
        		_ts_short=${'$'}(echo "${'$'}_mesh_ts" | cut -d. -f1)
        		_chk OK "ts" "${'$'}_ts_short"
        	fi
        	echo "hub ssh"
        	if [ ! -x "${'$'}PREFIX/bin/ssh" ] || [ ! -f "${'$'}_key" ]; then
        		_chk FAIL "ssh" "need tool+key"
        	else
        		_user="${'$'}_mesh_user"
        		_host="${'$'}_pick"
        		if [ -z "${'$'}_user" ] || [ -z "${'$'}_host" ]; then
        			_chk FAIL "ssh" "mesh incomplete"
        		else
        			_out=${'$'}("${'$'}PREFIX/bin/ssh" -i "${'$'}_key" \
        				-o BatchMode=yes -o ConnectTimeout=6 -o StrictHostKeyChecking=accept-new \
        				-o IdentitiesOnly=yes \
        				"${'$'}_user@${'$'}_host" "echo SSH_OK" 2>&1) || true
        			if echo "${'$'}_out" | grep -q "SSH_OK"; then
        				_chk OK "ssh" "${'$'}_user@${'$'}_host OK"
        			else
        				_chk WARN "ssh" "no reply"
        				_err=${'$'}(echo "${'$'}_out" | tr '\n' ' ' | cut -c1-36)
        				[ -n "${'$'}_err" ] && echo "  ${'$'}_err"
        			fi
        		fi
        	fi
        	echo "----"
        	echo "OK=${'$'}_ok WARN=${'$'}_warn FAIL=${'$'}_fail"
        	if [ "${'$'}_fail" -gt 0 ]; then
        		echo "VERDICT: fix FAILs"
        		echo "tips: mesh sync · hosts · ssh"
        		exit 1
        	fi
        	if [ "${'$'}_warn" -gt 0 ]; then
        		echo "VERDICT: good (warns ok)"
        		exit 0
        	fi
        	echo "VERDICT: healthy"
        	exit 0
        fi
        # RUNE_CONTROL_API_V1 — allowlisted local control (Forge/automation). Freeze: baseline-b498.
        if [ "${'$'}1" = "control" ]; then
        	_c="${'$'}2"
        	case "${'$'}_c" in
        		""|help|-h|--help)
        			echo "vw control (RUNE_CONTROL_API_V1) — local allowlist"
        			echo "  ping       API alive"
        			echo "  doctor     same as vw doctor"
        			echo "  sessions   PTY tab snapshot"
        			echo "  shield …  Void Shield firewall (status|list|on|off|block|allow)"
        			echo "  callgate … Call Gate voice+SMS (CALL_GATE_API_V1)"
        			echo "  help"
        			echo "Revert: install releases/baseline-b498 checkpoint APK"
        			exit 0
        			;;
        		ping)
        			echo "RUNE_CONTROL_API_V1 OK"
        			exit 0
        			;;
        		doctor|diag|health)
        			exec /system/bin/sh "${'$'}PREFIX/bin/vw" doctor
        			;;
        		sessions|session|tabs)
        			_snap="${'$'}HOME/.rune-vw/sessions.snap"
        			if [ -f "${'$'}_snap" ]; then
        				cat "${'$'}_snap"
        				exit 0
        			fi
        			echo "marker=RUNE_CONTROL_API_V1"
        			echo "count=0"
        			echo "active=0"
        			echo "tabs="
        			echo "ids="
        			echo "max=6"
        			echo "note=open Rune once to refresh snap"
        			exit 0
        			;;
        		shield|firewall)
        			# Rune ↔ Void Shield — re-enter vw so Kotlin VwCliBridge handles rules
        			shift 2
        			if [ -z "${'$'}1" ]; then
        				exec /system/bin/sh "${'$'}PREFIX/bin/vw" shield status
        			fi
        			exec /system/bin/sh "${'$'}PREFIX/bin/vw" shield "${'$'}@"
        			;;
        		callgate|cg|call-gate|sms|gate)
        			shift 2
        			if [ -z "${'$'}1" ]; then
        				exec /system/bin/sh "${'$'}PREFIX/bin/vw" callgate status
        			fi
        			exec /system/bin/sh "${'$'}PREFIX/bin/vw" callgate "${'$'}@"
        			;;
        		*)
        			echo "vw control: unknown '${'$'}_c' — try: ping doctor sessions shield callgate help" >&2
        			exit 1
        			;;
        	esac
        fi
        # RUNE_SSH_PROFILES_V1 — list Host aliases (never bare "sh" — PATH hits PREFIX/bin/sh → EACCES)
        if [ "${'$'}1" = "hosts" ] || { [ "${'$'}1" = "ssh" ] && { [ -z "${'$'}2" ] || [ "${'$'}2" = "list" ] || [ "${'$'}2" = "-l" ] || [ "${'$'}2" = "--list" ]; }; }; then
        	CFG="${'$'}HOME/.ssh/config"
        	echo "Rune SSH profiles"
        	echo "Connect: vw ssh <alias>   ·   On road: vw ssh ontheroad"
        	echo "Mesh: vw mesh sync"
        	echo ""
        	if [ -f "${'$'}HOME/rune-ssh-hosts.sh" ]; then
        		exec /system/bin/sh "${'$'}HOME/rune-ssh-hosts.sh"
        	fi
        	if [ -f "${'$'}CFG" ]; then
        		awk '/^[Hh][Oo][Ss][Tt][ \t]/ { for (i=2;i<=NF;i++) if (${'$'}i != "*" && ${'$'}i !~ /^\*/) print "  " ${'$'}i }' "${'$'}CFG" | sort -u
        	else
        		echo "(no ~/.ssh/config — open Rune once after install)"
        	fi
        	exit 0
        fi
        # RUNE_SSH_PROFILES_V1 — vw ssh <alias> [extra ssh args...]
        # RUNE_SSH_ONTHEROAD_V1 — vw ssh ontheroad [atlasrune|arg]  (always Tailscale)
        if [ "${'$'}1" = "ssh" ]; then
        	_alias="${'$'}2"
        	shift 2
        	_key="${'$'}HOME/.ssh/forge_phone"
        	_alias_lc=${'$'}(echo "${'$'}_alias" | tr '[:upper:]' '[:lower:]')
        	# Hub short names → mesh pick (LAN preferred, else Tailscale)
        	case "${'$'}_alias_lc" in
        		atlasrune|atlas|hub|pc|forge|mypc)
        			_user="${'$'}_mesh_user"
        			_host=${'$'}(_mesh_pick_host)
        			if [ -z "${'$'}_user" ] || [ -z "${'$'}_host" ]; then
        				echo "vw: mesh hub incomplete — run: vw mesh sync" >&2
        				echo "Or edit ~/.ssh/config and: ssh ${'$'}_alias" >&2
        				exit 1
        			fi
        			if [ -f "${'$'}_key" ]; then
        				echo "vw ssh → ${'$'}_user@${'$'}_host (${'$'}_alias)"
        				exec "${'$'}PREFIX/bin/ssh" -i "${'$'}_key" -tt \
        					-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        					"${'$'}_user@${'$'}_host" "${'$'}@"
        			fi
        			echo "vw ssh → ${'$'}_user@${'$'}_host (${'$'}_alias, password OK)"
        			exec "${'$'}PREFIX/bin/ssh" -tt -o StrictHostKeyChecking=accept-new \
        				"${'$'}_user@${'$'}_host" "${'$'}@"
        			;;
        	esac
        	# Force Tailscale — easy road names + legacy -ts
        	case "${'$'}_alias_lc" in
        		ontheroad|on-the-road|road|away|atlasrune-ts|atlas-ts|hub-ts)
        			_target="atlasrune"
        			_next_lc=${'$'}(echo "${'$'}{1:-}" | tr '[:upper:]' '[:lower:]')
        			case "${'$'}_next_lc" in
        				atlasrune|atlas|hub|pc|forge|mypc|arg|garage)
        					_target="${'$'}_next_lc"
        					shift
        					;;
        			esac
        			case "${'$'}_target" in
        				arg|garage)
        					_user="Administrator"
        					# IP first — MagicDNS fails when TS DNS not ready ("no address associated with hostname")
        					_host="100.98.94.95"
        					if [ -f "$mesh" ]; then
        						_arg_ip=${'$'}(grep -A12 '"id": *"arg"' "$mesh" 2>/dev/null | grep '"tailscale_ip"' | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        						_arg_ts=${'$'}(grep -A12 '"id": *"arg"' "$mesh" 2>/dev/null | grep '"ssh_host"' | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        						_arg_user=${'$'}(grep -A12 '"id": *"arg"' "$mesh" 2>/dev/null | grep '"ssh_user"' | head -1 | sed 's/.*: *"\([^"]*\)".*/\1/')
        						# Prefer numeric host (IP) over names
        						case "${'$'}_arg_ip" in
        							[0-9]*) _host="${'$'}_arg_ip" ;;
        						esac
        						case "${'$'}_arg_ts" in
        							[0-9]*) _host="${'$'}_arg_ts" ;;
        						esac
        						[ -n "${'$'}_arg_user" ] && _user="${'$'}_arg_user"
        					fi
        					;;
        				*)
        					_user="${'$'}_mesh_user"
        					# Prefer Tailscale IP over MagicDNS name
        					_host="${'$'}_mesh_ts_ip"
        					[ -z "${'$'}_host" ] && _host="${'$'}_mesh_ts"
        					;;
        			esac
        			if [ -z "${'$'}_host" ]; then
        				echo "vw: no tailscale host — run: vw mesh sync" >&2
        				exit 1
        			fi
        			if [ -f "${'$'}_key" ]; then
        				echo "vw ssh → ${'$'}_user@${'$'}_host (ontheroad/${'$'}_target)"
        				echo "tip: Tailscale must be ON on this phone (VPN connected)"
        				exec "${'$'}PREFIX/bin/ssh" -i "${'$'}_key" -tt \
        					-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        					"${'$'}_user@${'$'}_host" "${'$'}@"
        			fi
        			echo "vw ssh → ${'$'}_user@${'$'}_host (ontheroad/${'$'}_target, password OK)"
        			echo "tip: Tailscale must be ON on this phone (VPN connected)"
        			exec "${'$'}PREFIX/bin/ssh" -tt -o StrictHostKeyChecking=accept-new \
        				"${'$'}_user@${'$'}_host" "${'$'}@"
        			;;
        	esac
        	# Everything else → OpenSSH Host alias in ~/.ssh/config
        	echo "vw ssh → ${'$'}_alias (ssh config / Host block)"
        	exec "${'$'}PREFIX/bin/ssh" -tt -o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        		"${'$'}_alias" "${'$'}@"
        fi
        # RUNE_MOSH_V1 — mobile shell (needs mosh-server on remote: Linux/Pi/WSL)
        if [ "${'$'}1" = "mosh" ]; then
        	if [ -z "${'$'}2" ] || [ "${'$'}2" = "-h" ] || [ "${'$'}2" = "--help" ] || [ "${'$'}2" = "help" ]; then
        		echo "vw mosh <alias> — Mosh session (RUNE_MOSH_V1)"
        		echo "  Survives Wi-Fi/LTE handoff better than raw SSH."
        		echo "  Setup:  vw mosh setup     (or: /system/bin/sh ~/rune-mosh-setup.sh)"
        		echo "  Remote: mosh-server on Linux/Pi/WSL — NOT plain Windows OpenSSH"
        		echo "  Hub:    vw mosh atlasrune | atlas | hub"
        		echo "  Fallback if no mosh-server: vw ssh <alias>"
        		echo "  Never use bare bash for setup — PREFIX bash ELF needs wrap."
        		if [ -f "${'$'}HOME/rune-mosh-help.txt" ]; then
        			echo ""
        			cat "${'$'}HOME/rune-mosh-help.txt"
        		fi
        		exit 0
        	fi
        	# Install path — never call PREFIX/bin/bash (raw ELF → Permission denied)
        	if [ "${'$'}2" = "setup" ] || [ "${'$'}2" = "install" ]; then
        		if [ -f "${'$'}HOME/rune-mosh-setup.sh" ]; then
        			exec /system/bin/sh "${'$'}HOME/rune-mosh-setup.sh"
        		fi
        		echo "vw: missing ~/rune-mosh-setup.sh — reopen Rune once" >&2
        		exit 1
        	fi
        	_mosh=""
        	if [ -x "${'$'}PREFIX/bin/mosh" ]; then _mosh="${'$'}PREFIX/bin/mosh"
        	elif command -v mosh >/dev/null 2>&1; then _mosh=${'$'}(command -v mosh)
        	fi
        	if [ -z "${'$'}_mosh" ]; then
        		echo "vw: mosh not installed — run: vw mosh setup" >&2
        		echo "    or: /system/bin/sh ~/rune-mosh-setup.sh" >&2
        		echo "    or: pkg install -y mosh" >&2
        		exit 1
        	fi
        	_alias="${'$'}2"
        	shift 2
        	_key="${'$'}HOME/.ssh/forge_phone"
        	_alias_lc=${'$'}(echo "${'$'}_alias" | tr '[:upper:]' '[:lower:]')
        	_ssh_bin="${'$'}PREFIX/bin/ssh"
        	_ssh_opts="-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes"
        	if [ -f "${'$'}_key" ]; then
        		_ssh_cmd="${'$'}_ssh_bin -i ${'$'}_key ${'$'}_ssh_opts"
        	else
        		_ssh_cmd="${'$'}_ssh_bin ${'$'}_ssh_opts"
        	fi
        	case "${'$'}_alias_lc" in
        		atlasrune|atlas|hub|pc|forge|mypc)
        			_user="${'$'}_mesh_user"
        			_host=${'$'}(_mesh_pick_host)
        			if [ -z "${'$'}_user" ] || [ -z "${'$'}_host" ]; then
        				echo "vw: mesh hub incomplete — run: vw mesh sync" >&2
        				exit 1
        			fi
        			echo "vw mosh → ${'$'}_user@${'$'}_host (${'$'}_alias)"
        			echo "Note: needs mosh-server on remote (Linux/WSL). Windows cmd → use vw ssh."
        			exec "${'$'}_mosh" --ssh="${'$'}_ssh_cmd" "${'$'}_user@${'$'}_host" "${'$'}@"
        			;;
        		atlasrune-ts|atlas-ts|hub-ts)
        			_user="${'$'}_mesh_user"
        			_host="${'$'}_mesh_ts"
        			if [ -z "${'$'}_host" ]; then
        				echo "vw: no tailscale_dns — vw mesh sync" >&2
        				exit 1
        			fi
        			echo "vw mosh → ${'$'}_user@${'$'}_host (ts)"
        			exec "${'$'}_mosh" --ssh="${'$'}_ssh_cmd" "${'$'}_user@${'$'}_host" "${'$'}@"
        			;;
        	esac
        	echo "vw mosh → ${'$'}_alias (ssh config / Host block)"
        	exec "${'$'}_mosh" --ssh="${'$'}_ssh_cmd" "${'$'}_alias" "${'$'}@"
        fi
        # RUNE_REMOTE_FILES_V1 — put/get/sync/sftp over SSH profiles
        _files_resolve() {
        	# sets _fr_user _fr_host _fr_spec from alias (hub short names → mesh pick)
        	_fa="${'$'}1"
        	_fa_lc=${'$'}(echo "${'$'}_fa" | tr '[:upper:]' '[:lower:]')
        	_key="${'$'}HOME/.ssh/forge_phone"
        	case "${'$'}_fa_lc" in
        		atlasrune|atlas|hub|pc|forge|mypc)
        			_fr_user="${'$'}_mesh_user"
        			_fr_host=${'$'}(_mesh_pick_host)
        			_fr_spec="${'$'}_fr_user@${'$'}_fr_host"
        			return 0
        			;;
        		atlasrune-ts|atlas-ts|hub-ts)
        			_fr_user="${'$'}_mesh_user"
        			_fr_host="${'$'}_mesh_ts"
        			_fr_spec="${'$'}_fr_user@${'$'}_fr_host"
        			return 0
        			;;
        	esac
        	# OpenSSH Host alias — scp/sftp accept Host name from config
        	_fr_user=""
        	_fr_host="${'$'}_fa"
        	_fr_spec="${'$'}_fa"
        	return 0
        }
        if [ "${'$'}1" = "files" ] || [ "${'$'}1" = "put" ] || [ "${'$'}1" = "get" ] || [ "${'$'}1" = "sync" ] || [ "${'$'}1" = "sftp" ]; then
        	if [ "${'$'}1" = "files" ] && { [ -z "${'$'}2" ] || [ "${'$'}2" = "help" ] || [ "${'$'}2" = "-h" ]; }; then
        		echo "vw files (RUNE_REMOTE_FILES_V1) — phone <-> lab over SSH"
        		echo "  vw put  LOCAL           ALIAS:REMOTE"
        		echo "  vw get  ALIAS:REMOTE    LOCAL"
        		echo "  vw sync push LOCALDIR   ALIAS:REMOTEDIR"
        		echo "  vw sync pull ALIAS:REMOTEDIR  LOCALDIR"
        		echo "  vw sftp ALIAS"
        		echo "  vw files setup   # rsync optional; scp always preferred on Windows"
        		if [ -f "${'$'}HOME/rune-files-help.txt" ]; then echo ""; cat "${'$'}HOME/rune-files-help.txt"; fi
        		exit 0
        	fi
        	if [ "${'$'}1" = "files" ] && { [ "${'$'}2" = "setup" ] || [ "${'$'}2" = "install" ]; }; then
        		if [ -f "${'$'}HOME/rune-files-setup.sh" ]; then
        			exec /system/bin/sh "${'$'}HOME/rune-files-setup.sh"
        		fi
        		echo "vw: missing ~/rune-files-setup.sh — reopen Rune once" >&2
        		exit 1
        	fi
        	_scp="${'$'}PREFIX/bin/scp"
        	_sftp="${'$'}PREFIX/bin/sftp"
        	_rsync="${'$'}PREFIX/bin/rsync"
        	_key="${'$'}HOME/.ssh/forge_phone"
        	_ssh_opts="-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes"
        	if [ ! -x "${'$'}_scp" ]; then
        		echo "vw: scp missing — OpenSSH not ready" >&2
        		exit 1
        	fi
        	# vw sftp <alias>
        	if [ "${'$'}1" = "sftp" ]; then
        		if [ -z "${'$'}2" ]; then
        			echo "vw sftp <alias>" >&2
        			exit 1
        		fi
        		_files_resolve "${'$'}2"
        		if [ -z "${'$'}_fr_spec" ]; then
        			echo "vw: bad host" >&2
        			exit 1
        		fi
        		echo "vw sftp → ${'$'}_fr_spec"
        		if [ -f "${'$'}_key" ]; then
        			exec "${'$'}_sftp" -i "${'$'}_key" ${'$'}_ssh_opts "${'$'}_fr_spec"
        		fi
        		exec "${'$'}_sftp" ${'$'}_ssh_opts "${'$'}_fr_spec"
        	fi
        	# vw put LOCAL ALIAS:REMOTE
        	if [ "${'$'}1" = "put" ]; then
        		_loc="${'$'}2"
        		_spec="${'$'}3"
        		if [ -z "${'$'}_loc" ] || [ -z "${'$'}_spec" ]; then
        			echo "vw put LOCAL ALIAS:REMOTE" >&2
        			exit 1
        		fi
        		_alias=${'$'}(echo "${'$'}_spec" | cut -d: -f1)
        		_rpath=${'$'}(echo "${'$'}_spec" | cut -d: -f2-)
        		if [ -z "${'$'}_alias" ] || [ -z "${'$'}_rpath" ]; then
        			echo "vw put: need ALIAS:REMOTE (example: atlasrune:Desktop/file.txt)" >&2
        			exit 1
        		fi
        		_files_resolve "${'$'}_alias"
        		echo "vw put → ${'$'}_loc  =>  ${'$'}_fr_spec:${'$'}_rpath"
        		if [ -f "${'$'}_key" ]; then
        			exec "${'$'}_scp" -i "${'$'}_key" ${'$'}_ssh_opts -p "${'$'}_loc" "${'$'}_fr_spec:${'$'}_rpath"
        		fi
        		exec "${'$'}_scp" ${'$'}_ssh_opts -p "${'$'}_loc" "${'$'}_fr_spec:${'$'}_rpath"
        	fi
        	# vw get ALIAS:REMOTE LOCAL
        	if [ "${'$'}1" = "get" ]; then
        		_spec="${'$'}2"
        		_loc="${'$'}3"
        		if [ -z "${'$'}_spec" ] || [ -z "${'$'}_loc" ]; then
        			echo "vw get ALIAS:REMOTE LOCAL" >&2
        			exit 1
        		fi
        		_alias=${'$'}(echo "${'$'}_spec" | cut -d: -f1)
        		_rpath=${'$'}(echo "${'$'}_spec" | cut -d: -f2-)
        		if [ -z "${'$'}_alias" ] || [ -z "${'$'}_rpath" ]; then
        			echo "vw get: need ALIAS:REMOTE" >&2
        			exit 1
        		fi
        		_files_resolve "${'$'}_alias"
        		echo "vw get → ${'$'}_fr_spec:${'$'}_rpath  =>  ${'$'}_loc"
        		if [ -f "${'$'}_key" ]; then
        			exec "${'$'}_scp" -i "${'$'}_key" ${'$'}_ssh_opts -p "${'$'}_fr_spec:${'$'}_rpath" "${'$'}_loc"
        		fi
        		exec "${'$'}_scp" ${'$'}_ssh_opts -p "${'$'}_fr_spec:${'$'}_rpath" "${'$'}_loc"
        	fi
        	# vw sync push|pull
        	if [ "${'$'}1" = "sync" ]; then
        		_dir="${'$'}2"
        		if [ "${'$'}_dir" != "push" ] && [ "${'$'}_dir" != "pull" ]; then
        			echo "vw sync push LOCALDIR ALIAS:REMOTEDIR" >&2
        			echo "vw sync pull ALIAS:REMOTEDIR LOCALDIR" >&2
        			exit 1
        		fi
        		if [ "${'$'}_dir" = "push" ]; then
        			_loc="${'$'}3"
        			_spec="${'$'}4"
        		else
        			_spec="${'$'}3"
        			_loc="${'$'}4"
        		fi
        		if [ -z "${'$'}_loc" ] || [ -z "${'$'}_spec" ]; then
        			echo "vw sync ${'$'}_dir: need local path and ALIAS:REMOTE" >&2
        			exit 1
        		fi
        		_alias=${'$'}(echo "${'$'}_spec" | cut -d: -f1)
        		_rpath=${'$'}(echo "${'$'}_spec" | cut -d: -f2-)
        		_files_resolve "${'$'}_alias"
        		# rsync if both ends support it; else scp -r
        		if [ -x "${'$'}_rsync" ]; then
        			_rsh="${'$'}PREFIX/bin/ssh"
        			if [ -f "${'$'}_key" ]; then
        				_rsh="${'$'}_rsh -i ${'$'}_key ${'$'}_ssh_opts"
        			else
        				_rsh="${'$'}_rsh ${'$'}_ssh_opts"
        			fi
        			if [ "${'$'}_dir" = "push" ]; then
        				echo "vw sync push (rsync) ${'$'}_loc => ${'$'}_fr_spec:${'$'}_rpath"
        				exec "${'$'}_rsync" -avz -e "${'$'}_rsh" "${'$'}_loc" "${'$'}_fr_spec:${'$'}_rpath"
        			else
        				echo "vw sync pull (rsync) ${'$'}_fr_spec:${'$'}_rpath => ${'$'}_loc"
        				exec "${'$'}_rsync" -avz -e "${'$'}_rsh" "${'$'}_fr_spec:${'$'}_rpath" "${'$'}_loc"
        			fi
        		fi
        		echo "vw sync: rsync missing — using scp -r (install: vw files setup)"
        		if [ "${'$'}_dir" = "push" ]; then
        			if [ -f "${'$'}_key" ]; then
        				exec "${'$'}_scp" -i "${'$'}_key" ${'$'}_ssh_opts -rp "${'$'}_loc" "${'$'}_fr_spec:${'$'}_rpath"
        			fi
        			exec "${'$'}_scp" ${'$'}_ssh_opts -rp "${'$'}_loc" "${'$'}_fr_spec:${'$'}_rpath"
        		else
        			if [ -f "${'$'}_key" ]; then
        				exec "${'$'}_scp" -i "${'$'}_key" ${'$'}_ssh_opts -rp "${'$'}_fr_spec:${'$'}_rpath" "${'$'}_loc"
        			fi
        			exec "${'$'}_scp" ${'$'}_ssh_opts -rp "${'$'}_fr_spec:${'$'}_rpath" "${'$'}_loc"
        		fi
        	fi
        	if [ "${'$'}1" = "files" ]; then
        		echo "vw files help | setup | (use put/get/sync/sftp)" >&2
        		exit 1
        	fi
        fi
        if [ "${'$'}1" = "ai" ]; then
        	# RUNE_VW_AI_V1 — SSH → PC multi-provider AI (API keys stay on PC)
        	_key="${'$'}HOME/.ssh/forge_phone"
        	_user="${'$'}_mesh_user"
        	_host=${'$'}(_mesh_pick_host)
        	_prov="${'$'}2"
        	if [ ! -f "${'$'}_key" ]; then
        		echo "vw: error: missing ${'$'}_key — run: bash ~/rune-ssh-setup.sh" >&2
        		exit 1
        	fi
        	if [ -z "${'$'}_user" ] || [ -z "${'$'}_host" ]; then
        		echo "vw: error: mesh hub incomplete — run: vw mesh sync" >&2
        		exit 1
        	fi
        	_extra=""
        	if [ "${'$'}_prov" = "list" ] || [ "${'$'}_prov" = "--list" ] || [ "${'$'}_prov" = "-l" ]; then
        		_extra="-List"
        	elif [ -n "${'$'}_prov" ]; then
        		_extra="-Provider ${'$'}_prov"
        	fi
        	echo "vw ai → ${'$'}_user@${'$'}_host (PC rune-ai; keys stay on PC)"
        	exec "${'$'}PREFIX/bin/ssh" -i "${'$'}_key" -tt \
        		-o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        		"${'$'}_user@${'$'}_host" \
        		cmd /c "%USERPROFILE%\\.grok\\bin\\rune-ai.cmd ${'$'}_extra"
        fi
        if [ "${'$'}1" = "forge" ] && [ "${'$'}2" = "pull" ]; then
        	_key="${'$'}HOME/.ssh/forge_phone"
        	_user="${'$'}_mesh_user"
        	_remote="C:/Users/meshuser/.grok/skills/void-walker/scripts/rune/forge-remote-pull.ps1"
        	_host=${'$'}(_mesh_pick_host)
        	if [ ! -f "${'$'}_key" ]; then
        		echo "vw: error: missing ${'$'}_key — run: bash ~/rune-ssh-setup.sh" >&2
        		exit 1
        	fi
        	if [ "${'$'}3" = "--remote" ] || [ "${'$'}3" = "remote" ]; then
        		echo "Forge pull --remote → ${'$'}_user@${'$'}_host (PC runs pull-rune-clipboard.ps1)"
        		"${'$'}PREFIX/bin/ssh" -i "${'$'}_key" -o StrictHostKeyChecking=accept-new -o IdentitiesOnly=yes \
        			"${'$'}_user@${'$'}_host" \
        			powershell.exe -NoProfile -ExecutionPolicy Bypass -File "${'$'}_remote"
        		exit ${'$'}?
        	fi
        	_src=""
        	if [ -f "$clip" ] && [ -s "$clip" ]; then _src="$clip"; fi
        	if [ -z "${'$'}_src" ] && [ -f "/sdcard/ForgeBridge/outbox/rune-terminal.txt" ]; then
        		_src="/sdcard/ForgeBridge/outbox/rune-terminal.txt"
        	fi
        	if [ -z "${'$'}_src" ]; then
        		echo "vw: error: nothing to pull — tap Copy in Rune first" >&2
        		exit 1
        	fi
        	_dest="${'$'}_user@${'$'}_host:ForgeBridge/inbox/rune-terminal.txt"
        	echo "Forge pull — pushing ${'$'}(wc -c < "${'$'}_src" 2>/dev/null || echo 0) bytes to ${'$'}_dest"
        	"${'$'}PREFIX/bin/scp" -i "${'$'}_key" -o StrictHostKeyChecking=accept-new "${'$'}_src" "${'$'}_dest" || exit ${'$'}?
        	echo "Done — PC Forge can read ~/ForgeBridge/inbox/rune-terminal.txt"
        	exit ${'$'}?
        fi
        if [ "${'$'}1" = "watch" ]; then
        	EVENTS="$events"
        	mkdir -p "${'$'}(dirname "${'$'}EVENTS")"
        	touch "${'$'}EVENTS" 2>/dev/null
        	echo "vw watch — tailing ${'$'}EVENTS (Ctrl+C to stop)"
        	lines=0
        	if [ -f "${'$'}EVENTS" ]; then
        		lines=${'$'}(wc -l < "${'$'}EVENTS" 2>/dev/null || echo 0)
        	fi
        	while true; do
        		if [ -f "${'$'}EVENTS" ]; then
        			cur=${'$'}(wc -l < "${'$'}EVENTS" 2>/dev/null || echo 0)
        			if [ "${'$'}cur" -gt "${'$'}lines" ]; then
        				tail -n +${'$'}((lines + 1)) "${'$'}EVENTS" 2>/dev/null
        				lines=${'$'}cur
        			fi
        		fi
        		sleep 0.25
        	done
        fi
        REQ="$req"
        OUT="$out"
        PENDING="$pending"
        LOCK="$lock"
        mkdir -p "${'$'}(dirname "${'$'}REQ")"
        while ! mkdir "${'$'}LOCK" 2>/dev/null; do sleep 0.05; done
        trap 'rmdir "${'$'}LOCK" 2>/dev/null' EXIT INT HUP
        trap 'exit 143' TERM
        rm -f "${'$'}OUT" "${'$'}PENDING"
        : > "${'$'}REQ"
        for a in "${'$'}@"; do
        	printf '%s\n' "${'$'}a" >> "${'$'}REQ"
        done
        : > "${'$'}PENDING"
        i=0
        while [ "${'$'}i" -lt 50 ]; do
        	if [ -f "${'$'}OUT" ] && [ -s "${'$'}OUT" ]; then
        		cat "${'$'}OUT"
        		echo
        		if grep -q '^vw: error:' "${'$'}OUT" 2>/dev/null; then exit 1; fi
        		exit 0
        	fi
        	sleep 0.1
        	i=${'$'}((i + 1))
        done
        echo "vw: error: timeout waiting for response"
        exit 1
        """.trimIndent() + "\n"
    }
}
