/*
 * Keeps an OpenSSH client setup under the app prefix and home consistent across repeated calls,
 * rewriting a file only when it is missing, has legacy paths, or lacks the version marker this
 * code expects. ensureSshPipeline is the entry point: it patches the etc/ssh tree, writes a
 * drop-in and Include lines into ssh_config, prepares ~/.ssh, the user config and helper scripts,
 * then regenerates shell wraps in bin that start the real binaries from libexec/rune-bin through
 * the system linker. Version strings written into each generated file are how later calls detect
 * that no rewrite is needed. sshConfigPatched reports whether ssh_config and the ssh wrap already
 * reflect that state.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File

/**
 * Sets up OpenSSH for Rune: config under $PREFIX/etc/ssh, user profiles in ~/.ssh,
 * and ELF binaries behind /system/bin/sh wraps.
 */
object RuneSshInstaller {

    /**
     * If any of these substrings appears in a file under etc/ssh, patchSshConfigTree passes that
     * file to RuneTermuxPaths.patchText; they are only tested with none, so their order does not
     * affect detection.
     */
    private val legacyMarkers = listOf(
        "/data/data/com.termux/files/usr",
        "/data/data/com.termux/files/home",
        "/data/data/com.termux/files",
        "/data/data/com.termux",
        "com.termux",
    )

    /**
     * These binaries get the wrap from writeSshClientWrap, and only the one named ssh gets
     * automatic -F injection.
     */
    private val sshMainBins = listOf("ssh", "ssh-keygen", "ssh-add")
    /**
     * scp and sftp get a separate wrap that passes the ssh wrap as their -S program, so their
     * transport inherits its config handling.
     */
    private val scpSftpBins = listOf("scp", "sftp")

    /**
     * Runs every step in a fixed order: config files first, then ~/.ssh and the scripts, then the
     * mesh seed, then the wraps, and finally the mosh and remote-files pipelines.
     */
    fun ensureSshPipeline(context: Context) {
        val etcSsh = File(RunePaths.prefixDir(context), "etc/ssh")
        // Without etc/ssh the whole pipeline is skipped, including the mosh and remote-files steps
        // at the end.
        if (!etcSsh.isDirectory) return
        patchSshConfigTree(context, etcSsh)
        ensureRuneSshDropIn(context, etcSsh)
        ensureSshHomeDir(context)
        ensureUserSshBootstrap(context)
        // The mesh seed runs only when the mesh file exists, and runCatching swallows its failures
        // so the wrap and later pipelines still run.
        if (VwMeshRegistry.meshFile(context).isFile) {
            runCatching { VwMeshRegistry.seedSshConfig(context) }
        }
        ensureSshClientWraps(context)
        RuneMoshInstaller.ensureMoshPipeline(context)
        RuneRemoteFilesInstaller.ensureRemoteFilesPipeline(context)
    }

    /**
     * Returns false while ssh_config still mentions com.termux, and true when there is no bin/ssh
     * at all. Otherwise the result depends on the wrap text: it must carry the V3 marker and must
     * not carry V1 or the literal text ${'$'}_rune. An unreadable wrap reads as empty and
     * therefore gives false.
     */
    fun sshConfigPatched(context: Context): Boolean {
        val cfg = File(RunePaths.prefixDir(context), "etc/ssh/ssh_config")
        if (cfg.isFile) {
            // An unreadable config is treated as empty, so it passes this check.
            val text = runCatching { cfg.readText() }.getOrNull() ?: ""
            if (text.contains("com.termux")) return false
        }
        val ssh = File(RunePaths.prefixDir(context), "bin/ssh")
        if (!ssh.isFile) return true
        val wrap = runCatching { ssh.readText() }.getOrNull() ?: ""
        return wrap.contains("RUNE_SSH_MAIN_WRAP_V3") &&
            !wrap.contains("RUNE_SSH_MAIN_WRAP_V1") &&
            !wrap.contains("\${'$'}_rune")
    }

    /**
     * Walks every file under etc/ssh, including the ssh_config.d drop-ins. Unreadable files are
     * skipped, and a file is written only when patchText actually changed it, so a repeat call
     * leaves already-patched files untouched.
     */
    private fun patchSshConfigTree(context: Context, root: File) {
        root.walkTopDown()
            .filter { it.isFile }
            .forEach { file ->
                val text = runCatching { file.readText() }.getOrNull() ?: return@forEach
                if (legacyMarkers.none { text.contains(it) }) return@forEach
                val patched = RuneTermuxPaths.patchText(text, context)
                if (patched != text) file.writeText(patched)
            }
    }

    /** Writes the Rune drop-in and makes the main ssh_config include it and the user config. */
    private fun ensureRuneSshDropIn(context: Context, etcSsh: File) {
        val dropInDir = File(etcSsh, "ssh_config.d")
        dropInDir.mkdirs()
        // Only the marker is compared below, not the body, so changing this string is what forces
        // existing drop-ins to be replaced.
        val version = "RUNE_SSH_SYSTEM_V5"
        val dropIn = File(dropInDir, "99rune-ssh.conf")
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val knownHosts = "$home/.ssh/known_hosts"
        val userConfig = "$home/.ssh/config"
        // Profiles/mesh live in ~/.ssh/config (Include ↑). Keep drop-in minimal defaults only.
        val body = """
            # $version
            # b273 — only forge_phone; IdentitiesOnly stops missing id_ed25519/id_rsa noise.
            Host *
              StrictHostKeyChecking accept-new
              UserKnownHostsFile $knownHosts
              IdentitiesOnly yes
              IdentityFile $home/.ssh/forge_phone
        """.trimIndent() + "\n"
        // For example, a drop-in that contains V4 is rewritten, while one that contains V5 is kept
        // even if its lines were edited by hand.
        if (!dropIn.isFile || !dropIn.readText().contains(version)) {
            dropIn.writeText(body)
            runCatching { Os.chmod(dropIn.absolutePath, 420) } // 0644
        }

        val mainCfg = File(etcSsh, "ssh_config")
        if (!mainCfg.isFile) return
        val include = "Include $prefix/etc/ssh/ssh_config.d/*.conf"
        // patchText runs before the Include check, so the comparison sees rewritten prefix paths;
        // unreadable content is treated as empty text.
        var text = RuneTermuxPaths.patchText(runCatching { mainCfg.readText() }.getOrNull() ?: "", context)
        if (!text.contains(include)) {
            val anyDropInInclude = Regex("""Include\s+\S+ssh_config\.d/\*\.conf""")
            text = if (anyDropInInclude.containsMatchIn(text)) {
                text.replace(anyDropInInclude, include)
            } else {
                "$include\n$text"
            }
        }
        // User profiles first
        val userInclude = "Include $userConfig"
        // The user Include is prepended after the drop-in Include, so it sits above it. Because
        // ssh keeps the first value it finds for each option, entries in ~/.ssh/config override
        // the drop-in defaults.
        if (!text.contains(userInclude) && File(home, ".ssh").isDirectory) {
            text = "$userInclude\n$text"
            mainCfg.writeText(text)
        } else if (text != runCatching { mainCfg.readText() }.getOrNull()) {
            mainCfg.writeText(text)
        }
    }

    /**
     * Creates ~/.ssh with mode 0700, then writes three helper scripts into home. Each script is
     * regenerated only when it is missing or lacks its marker, and the user profiles are ensured
     * between the setup and connect scripts.
     */
    private fun ensureUserSshBootstrap(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context)
        val sshHome = File(home, ".ssh")
        sshHome.mkdirs()
        runCatching { Os.chmod(sshHome.absolutePath, 448) } // 0700

        val setupSh = File(home, "rune-ssh-setup.sh")
        val setupVersion = "RUNE_SSH_SETUP_V1"
        // Kotlin expands prefix and home when the script is written, while ${'$'} sequences
        // survive as shell variables. The script creates forge_phone with ssh-keygen only if it is
        // absent, then prints the first public key it finds.
        if (!setupSh.isFile || !setupSh.readText().contains(setupVersion)) {
            setupSh.writeText(
                """
                #!/system/bin/sh
                # $setupVersion
                set -eu
                PREFIX="$prefix"
                HOME="$home"
                export HOME
                KEY="${'$'}HOME/.ssh/forge_phone"
                mkdir -p "${'$'}HOME/.ssh"
                chmod 700 "${'$'}HOME/.ssh"
                if [ ! -f "${'$'}KEY" ]; then
                  "${'$'}PREFIX/bin/ssh-keygen" -t ed25519 -f "${'$'}KEY" -N "" -C rune-phone
                  echo "KEY_CREATED"
                else
                  echo "KEY_EXISTS"
                fi
                echo ""
                echo "=== Paste this ONE line into your server authorized_keys ==="
                echo "    (Windows admin: C:/ProgramData/ssh/administrators_authorized_keys)"
                echo "    (Linux/macOS: ~/.ssh/authorized_keys)"
                echo ""
                if [ -f "${'$'}KEY.pub" ]; then
                  cat "${'$'}KEY.pub"
                elif [ -f "${'$'}HOME/.ssh/forge_phone.pub" ]; then
                  cat "${'$'}HOME/.ssh/forge_phone.pub"
                else
                  cat "${'$'}HOME/.ssh/id_rsa.pub"
                fi
                echo ""
                echo "=== Or connect interactively (password OK) ==="
                echo "  bash ~/rune-ssh-connect.sh"
                echo "=== Or one line ==="
                echo "  ssh USER@HOST"
                """.trimIndent()
                    + "\n",
            )
            runCatching { Os.chmod(setupSh.absolutePath, 493) } // 0755
        }
        ensureUserSshProfiles(context, sshHome, home)
        val connectSh = File(home, "rune-ssh-connect.sh")
        val version = "RUNE_SSH_CONNECT_V1"
        // The connect script strips all whitespace from the host and user it reads, exits 1 if
        // either is empty, and otherwise execs the prefix ssh wrap.
        if (!connectSh.isFile || !connectSh.readText().contains(version)) {
            connectSh.writeText(
                """
                #!/system/bin/sh
                # $version
                PREFIX="$prefix"
                HOME="$home"
                export HOME
                echo "Rune SSH — connect to your PC or server"
                echo "Password auth is OK. Keyless later: bash ~/rune-ssh-setup.sh"
                echo "Saved hosts: vw hosts   ·   connect: vw ssh <alias>"
                echo ""
                printf "Host (IP or hostname): "
                read HOST
                HOST=${'$'}(echo "${'$'}HOST" | tr -d '[:space:]')
                printf "Username: "
                read USER
                USER=${'$'}(echo "${'$'}USER" | tr -d '[:space:]')
                if [ -z "${'$'}HOST" ] || [ -z "${'$'}USER" ]; then
                  echo "Need host and username." >&2
                  exit 1
                fi
                echo ""
                echo "Connecting to ${'$'}USER@${'$'}HOST ..."
                echo "When ssh asks for a password, type it at rune${'$'} and press Enter."
                exec "${'$'}PREFIX/bin/ssh" -o StrictHostKeyChecking=accept-new "${'$'}USER@${'$'}HOST"
                """.trimIndent()
                    + "\n",
            )
            runCatching { Os.chmod(connectSh.absolutePath, 493) } // 0755
        }
        val hostsSh = File(home, "rune-ssh-hosts.sh")
        val hostsVersion = "RUNE_SSH_HOSTS_V1"
        if (!hostsSh.isFile || !hostsSh.readText().contains(hostsVersion)) {
            // Uses ordinary concatenated strings, so \$ keeps $HOME and $CFG for the shell. awk
            // prints the Host aliases, and a token that starts with * or # ends that line: "Host
            // pi nas" prints pi and nas, "Host pi *" prints only pi, and "Host *" prints nothing.
            // sort -u then drops duplicates.
            hostsSh.writeText(
                "#!/system/bin/sh\n" +
                    "# $hostsVersion\n" +
                    "# List Host aliases from ~/.ssh/config (profiles + mesh seed)\n" +
                    "# Shebang MUST be /system/bin/sh — never PREFIX/bin/sh\n" +
                    "CFG=\"\$HOME/.ssh/config\"\n" +
                    "echo \"Rune SSH profiles (edit \$CFG)\"\n" +
                    "echo \"Connect:  vw ssh <alias>   or   ssh <alias>\"\n" +
                    "echo \"\"\n" +
                    "if [ ! -f \"\$CFG\" ]; then\n" +
                    "  echo \"(no config yet — open Rune once or: bash ~/rune-ssh-setup.sh)\"\n" +
                    "  exit 0\n" +
                    "fi\n" +
                    "awk '\n" +
                    "  /^[Hh][Oo][Ss][Tt][ \\t]/ {\n" +
                    "    for (i = 2; i <= NF; i++) {\n" +
                    "      a = \$i\n" +
                    "      if (a == \"*\" || a ~ /^\\*/) next\n" +
                    "      if (a ~ /^#/) next\n" +
                    "      print \"  \" a\n" +
                    "    }\n" +
                    "  }\n" +
                    "' \"\$CFG\" | sort -u\n" +
                    "echo \"\"\n" +
                    "echo \"Mesh refresh: vw mesh sync\"\n" +
                    "echo \"Add a host: edit ~/.ssh/config (Host / HostName / User blocks)\"\n",
            )
            runCatching { Os.chmod(hostsSh.absolutePath, 493) } // 0755
        }
    }

    /**
     * Rebuilds ~/.ssh/config once per version. Existing text is split at the first "#
     * RUNE_VW_MESH_" marker: the part before it follows the new header as previous config, and the
     * part from the marker on stays at the end. For example, "Host a…# RUNE_VW_MESH_x…Host hub"
     * becomes header, "# --- previous config ---", "Host a…", a blank line, then the mesh block.
     */
    private fun ensureUserSshProfiles(context: Context, sshHome: File, home: File) {
        val userCfg = File(sshHome, "config")
        val version = "RUNE_SSH_PROFILES_V1"
        val existing = if (userCfg.isFile) runCatching { userCfg.readText() }.getOrNull() ?: "" else ""
        // A file that already carries this version is only re-chmodded to 0600 and never
        // rewritten, so the user's edits survive.
        if (existing.contains(version)) {
            runCatching { Os.chmod(userCfg.absolutePath, 384) } // 0600
            return
        }
        val homePath = home.absolutePath
        val keyFile = "$homePath/.ssh/forge_phone"
        val meshMarker = "# RUNE_VW_MESH_"
        val meshTail = run {
            val idx = existing.indexOf(meshMarker)
            if (idx >= 0) existing.substring(idx).trimEnd() + "\n" else ""
        }
        val userOnly = if (existing.contains(meshMarker)) {
            existing.substring(0, existing.indexOf(meshMarker)).trimEnd()
        } else {
            existing.trimEnd()
        }
        val header = """
            # $version
            # Saved SSH hosts — edit HostName / User for your gear.
            # Connect:  vw ssh <alias>   or   ssh <alias>
            # List:     vw hosts
            # Mesh hub aliases (atlasrune / atlas / hub) refresh via: vw mesh sync
            # Optional interactive: bash ~/rune-ssh-connect.sh
            # Keyless: bash ~/rune-ssh-setup.sh  → paste pubkey on the server

            # --- Templates (uncomment + set HostName) ---
            # Host pi
            #   HostName 192.168.1.50
            #   User pi
            #   IdentitiesOnly yes
            #   IdentityFile $keyFile
            #
            # Host nas
            #   HostName 192.168.1.10
            #   User admin
            #   IdentitiesOnly yes
            #   IdentityFile $keyFile
            #
            # Host jump
            #   HostName jump.example.com
            #   User YOU
            #   IdentitiesOnly yes
            #   IdentityFile $keyFile
            #
            # Host lab
            #   HostName 10.0.0.5
            #   User YOU
            #   ProxyJump jump
            #   IdentitiesOnly yes
            #   IdentityFile $keyFile
        """.trimIndent() + "\n"
        val body = buildString {
            append(header)
            // Blank previous text, or text carrying the RUNE_SSH_USER_CONFIG_V1 marker, is dropped
            // instead of being carried over.
            if (userOnly.isNotBlank() && !userOnly.contains("RUNE_SSH_USER_CONFIG_V1") && !userOnly.contains(version)) {
                append("\n# --- previous config ---\n")
                append(userOnly)
                append("\n")
            }
            if (meshTail.isNotBlank()) append("\n").append(meshTail)
        }
        userCfg.writeText(body)
        runCatching { Os.chmod(userCfg.absolutePath, 384) } // 0600
    }

    /**
     * Creates ~/.ssh and sets 0700 on every call. If forge_phone is missing but id_ed25519 exists,
     * the key and its .pub are copied with overwrite false, so an existing forge_phone is never
     * replaced; the id_ed25519 files are left in place.
     */
    private fun ensureSshHomeDir(context: Context) {
        val sshHome = File(RunePaths.homeDir(context), ".ssh")
        if (!sshHome.isDirectory) {
            sshHome.mkdirs()
        }
        runCatching { Os.chmod(sshHome.absolutePath, 448) } // 0700
        val primary = File(sshHome, "forge_phone")
        val legacy = File(sshHome, "id_ed25519")
        val legacyPub = File(sshHome, "id_ed25519.pub")
        if (!primary.isFile && legacy.isFile) {
            runCatching { legacy.copyTo(primary, overwrite = false) }
            if (legacyPub.isFile) {
                runCatching { legacyPub.copyTo(File(sshHome, "forge_phone.pub"), overwrite = false) }
            }
            runCatching { Os.chmod(primary.absolutePath, 384) } // 0600
        }
    }

    /**
     * A wrap is considered only when both bin/<name> and libexec/rune-bin/<name> exist and the
     * wrap starts with the /system/bin/sh shebang.
     */
    private fun ensureSshClientWraps(context: Context) {
        val prefix = RunePaths.prefixPath(context)
        val home = RunePaths.homeDir(context).absolutePath
        val cfg = "$prefix/etc/ssh/ssh_config"
        val libexec = File(RunePaths.prefixDir(context), "libexec/rune-bin")
        val binDir = File(RunePaths.prefixDir(context), "bin")
        for (name in sshMainBins) {
            val wrap = File(binDir, name)
            if (!wrap.isFile) continue
            val elf = File(libexec, name)
            if (!elf.isFile) continue
            val text = runCatching { wrap.readText() }.getOrNull().orEmpty()
            // Only shell wraps are rewritten; anything else is left alone
            if (!text.startsWith("#!/system/bin/sh")) continue
            val needsRewrite =
                !text.contains("RUNE_SSH_MAIN_WRAP_V3") ||
                    text.contains("RUNE_SSH_MAIN_WRAP_V1") ||
                    text.contains("RUNE_SSH_MAIN_WRAP_V2") ||
                    text.contains("\${'$'}_rune") ||
                    text.lines().count { it.trimStart().startsWith("if [") } > 1 ||
                    (name != "ssh" && text.contains("_rune_use_F=1"))
            if (needsRewrite) writeSshClientWrap(prefix, home, cfg, wrap, elf)
        }
        // The path of the ssh wrap is handed to the scp and sftp wraps as their -S program.
        val sshWrap = File(binDir, "ssh")
        for (name in scpSftpBins) {
            val wrap = File(binDir, name)
            if (!wrap.isFile) continue
            val elf = File(libexec, name)
            if (!elf.isFile) continue
            val text = runCatching { wrap.readText() }.getOrNull().orEmpty()
            // scp and sftp wraps are regenerated only when they lack their own marker; there are
            // no other triggers.
            if (!text.startsWith("#!/system/bin/sh") || text.contains("RUNE_SSH_SCP_WRAP_V1")) continue
            writeScpSftpWrap(prefix, home, sshWrap.absolutePath, wrap, elf)
        }
    }

    /**
     * prefix, home, cfg and the ELF path are fixed into the script when it is written. LD_PRELOAD
     * uses the linker-specific preload library if present, otherwise the plain one. For example,
     * "ssh host" runs "linker E -F cfg host", while "ssh -F x host" or "ssh -G host" passes its
     * arguments unchanged.
     */
    private fun writeSshClientWrap(prefix: String, home: String, cfg: String, wrap: File, elf: File) {
        // D holds a dollar sign, so ${D}name writes $name into the script for the shell to expand
        // instead of being interpolated by Kotlin.
        val D = '$'
        // The ssh wrap adds -F with the prefix ssh_config unless the caller already passed -F or -G,
        // so two -F options are never stacked. The ELF is run through the system linker64, or
        // linker when linker64 is not executable.
        wrap.writeText(
            """
            #!/system/bin/sh
            # RUNE_BIN_LINKER64_WRAP_V4
            # RUNE_SSH_MAIN_WRAP_V3
            P="$prefix"
            E="${elf.absolutePath}"
            _linker="/system/bin/linker64"
            test -x "${D}_linker" || _linker="/system/bin/linker"
            export LD_LIBRARY_PATH="$prefix/lib"
            if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
            fi
            export HOME="$home"
            export SSH_CONFIG="$cfg"
            _rune_ssh_cfg="$cfg"
            _rune_use_F=${if (elf.name == "ssh") 1 else 0}
            for _rune_a in "${D}@"; do
              case "${D}_rune_a" in -F|-F*|-G) _rune_use_F=0; break ;; esac
            done
            if [ "${D}_rune_use_F" = 1 ]; then
              exec "${D}_linker" "${D}E" -F "${D}_rune_ssh_cfg" "${D}@"
            fi
            exec "${D}_linker" "${D}E" "${D}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(wrap.absolutePath, 493) } // 0755
    }

    /**
     * Sets up the same linker, LD_LIBRARY_PATH, LD_PRELOAD and HOME as the ssh wrap but sets no
     * SSH_CONFIG and adds no -F. Instead, -S points the transport at the ssh wrap. For example,
     * "scp f host:" runs "linker E -S $prefix/bin/ssh f host:", and that ssh wrap then adds the
     * prefix config.
     */
    private fun writeScpSftpWrap(
        prefix: String,
        home: String,
        sshBin: String,
        wrap: File,
        elf: File
    ) {
        val D = '$'
        wrap.writeText(
            """
            #!/system/bin/sh
            # RUNE_BIN_LINKER64_WRAP_V4
            # RUNE_SSH_SCP_WRAP_V1
            P="$prefix"
            E="${elf.absolutePath}"
            _ssh="$sshBin"
            _linker="/system/bin/linker64"
            test -x "${D}_linker" || _linker="/system/bin/linker"
            export LD_LIBRARY_PATH="$prefix/lib"
            if [ -f "$prefix/lib/libtermux-exec-linker-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-linker-ld-preload.so"
            elif [ -f "$prefix/lib/libtermux-exec-ld-preload.so" ]; then
              export LD_PRELOAD="$prefix/lib/libtermux-exec-ld-preload.so"
            fi
            export HOME="$home"
            exec "${D}_linker" "${D}E" -S "${D}_ssh" "${D}@"
            """.trimIndent() + "\n",
        )
        runCatching { Os.chmod(wrap.absolutePath, 493) } // 0755
    }
}
