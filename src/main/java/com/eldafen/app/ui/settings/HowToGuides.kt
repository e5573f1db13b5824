/*
 * Holds the app's built-in help text as two fixed guides and finds one of them by a short string
 * key. Each guide is a titled list of sections, and each section is a heading followed by plain
 * paragraphs in reading order. A caller passes an id to byId and gets back either the everyday or
 * the advanced guide, or null. It can then walk that guide's sections and paragraphs in list
 * order. Nothing here is mutated after construction: every property is a val holding read-only
 * lists, so the same guide instances are shared by all callers for the life of the process.
 */
package com.eldafen.app.ui.settings

/**
 * As a Kotlin object this is a single instance whose properties are initialized together on first
 * access. Touching byId, everyday or advanced for the first time builds both guides in full, even
 * if only one is wanted. Kotlin's object initialization runs once and is thread-safe on the JVM,
 * so concurrent first readers see the same fully built lists. Adding a third guide means declaring
 * another val here and adding a matching branch in byId, or it can never be looked up by id.
 */
object HowToGuides {
    /**
     * One heading plus its paragraphs, rendered in the order the list gives them. As a data class
     * it gets value-based equals, hashCode, toString and copy, so two sections with the same title
     * and paragraphs compare equal. No checks are made on the contents: a blank title or an empty
     * paragraph list is accepted as is. Step numbers such as "1)" and separators such as arrows
     * are typed into the paragraph strings themselves and are not generated. Reordering steps
     * therefore means editing the text, or the numbers will no longer run in sequence.
     */
    data class Section(
        val title: String,
        val paragraphs: List<String>,
    )

    /**
     * A complete guide: id is the key that byId matches against, while title and subtitle are
     * display text and sections hold the body. The ids of all guides must be distinct. byId checks
     * its branches top to bottom, so a duplicate id would always resolve to the earlier guide. For
     * example, if advanced.id were also set to "everyday", byId("everyday") would return everyday
     * and the advanced guide would become unreachable through lookup. Changing an id here also
     * changes which string byId accepts, because the branches read the id property rather than a
     * separate literal.
     */
    data class Guide(
        val id: String,
        val title: String,
        val subtitle: String,
        val sections: List<Section>,
    )

    /**
     * Beginner guide with eight sections, built once when the object initializes. Its paragraphs
     * name on-screen tabs, buttons and menu paths as plain literal text, with no reference to the
     * UI code or resources. If a tab or button label changes elsewhere, these strings must be
     * updated by hand to keep the instructions accurate. Sections appear in the list order written
     * here, from the introduction through setup and alerts to limits. A reader is therefore meant
     * to move from the general picture to the specific actions.
     */
    val everyday = Guide(
        id = "everyday",
        title = "Everyday user guide",
        subtitle = "For family & friends — no terminal needed",
        sections = listOf(
            Section(
                title = "What Void Walker is",
                paragraphs = listOf(
                    "Digital armor for your phone: it watches for odd network behavior, keeps a log, and can deploy decoys or cut traffic when you choose.",
                    "Seraphim adds a simple protection hub (scan apps and public files, contain or burn risky samples). Wire Gauge shows how strong your Wi‑Fi link is right now.",
                    "It is not a full desktop antivirus, not a commercial VPN subscription, and not magic that names attackers. Honest limits matter.",
                ),
            ),
            Section(
                title = "Bottom tabs (what each is for)",
                paragraphs = listOf(
                    "Home — Full Armor of God (main arm / disarm).",
                    "Decoy ID — fake identity / decoy traffic profiles.",
                    "War Room — alerts, drills, ArchAngels, Seraphim, Demon log.",
                    "Void Shield — optional per-app allow/block + Wire Gauge (link strength).",
                    "Rune Term — advanced shell. Skip unless you were trained for it.",
                    "Patrol — schedules.",
                    "Engine — this page: settings + these how-tos.",
                ),
            ),
            Section(
                title = "5-minute protected setup",
                paragraphs = listOf(
                    "1) Home → tap Full Armor of God. Confirm it looks activated (bright glow).",
                    "2) War Room → leave ArchAngels watching. Optional: run a drill (Simulate) — that is a test, not a real attacker.",
                    "3) If an alert fires: False alarm / ignore for drills. Stronger options only when you mean them. Check Demon log later.",
                    "4) Optional Seraphim: War Room → Seraphim → SCAN NOW (or Apps / Files). Grant All files access if file scan asks.",
                    "5) Optional Void Shield: accept the system VPN prompt once. Don’t block system apps you don’t understand. Wire Gauge at the top shows link Mbps.",
                    "6) Leave Rune alone unless you were trained how to use it.",
                ),
            ),
            Section(
                title = "Seraphim (simple protection hub)",
                paragraphs = listOf(
                    "Open War Room → Seraphim. You get a clean dashboard: SCAN NOW, then tiles for Apps · Files · Abyss.",
                    "Apps — scan installed packages for elevated risk. You can Seal (contain) or later use Lake of Fire (destroy path / uninstall prompt). System apps are watch-only.",
                    "Files — scan public folders (Downloads, Documents, messaging drops) for APKs and risky footholds. Needs All files (or storage) permission.",
                    "Files → Dust Sweep — clear Void Walker’s own cache and, if you check them, leftover install APKs in Downloads. Never touches other apps’ private data.",
                    "Abyss — sealed items live here. Release / Restore puts things back when possible. Lake of Fire is permanent — no undo.",
                    "Honest scope: public storage + package heuristics — not a full-disk virus product and not Play Protect.",
                ),
            ),
            Section(
                title = "Wire Gauge (Void Shield)",
                paragraphs = listOf(
                    "Open Void Shield. The top card is Wire Gauge — your connection right now: how strong the Wi‑Fi is and how fast this phone is linked to the router.",
                    "Big number = link speed in Mbps (phone ↔ router). Tap REFRESH to re-read. Expand Show tech details for IP / DNS / path if you care.",
                    "This is the radio link, not a full internet speed-test website. Strong link can still mean slow websites if the internet side is busy.",
                ),
            ),
            Section(
                title = "When you get an alert",
                paragraphs = listOf(
                    "Read the card. If you changed Wi‑Fi on purpose or were testing → False alarm / ignore.",
                    "If something feels wrong: stay calm, prefer decoys over full panic unless you know what you’re doing, note the time, check Demon log, and contact the person who gave you the app if it keeps happening.",
                    "Seraphim actions (seal, dust, Lake of Fire) also appear in Demon log as Seraphim action — big detail first; network scene is optional expand.",
                ),
            ),
            Section(
                title = "Common problems",
                paragraphs = listOf(
                    "No alerts → Notifications on; armor / ArchAngels armed.",
                    "File scan shows 0 → grant All files / storage for Seraphim Files; re-scan.",
                    "Sealed a file and want it back → Abyss → Release / Restore (puts the sample back when possible).",
                    "Won’t open after update → uninstall the old app, install the new build from your trusted source only.",
                    "VPN conflict → turn off other VPNs, or turn Void Shield off while using another VPN.",
                    "Confused by Rune → switch to Home or War Room.",
                ),
            ),
            Section(
                title = "Honest limits",
                paragraphs = listOf(
                    "Cannot prove who is attacking you by name from the open internet.",
                    "Can help you notice boundary signals and keep a log.",
                    "Not a replacement for a strong PIN, updates, and common sense.",
                    "Family (sideload) builds and Google Play builds are different channels — don’t mix them.",
                ),
            ),
        ),
    )

    /**
     * Power-user guide with fourteen sections covering the shell, remote connections, file
     * transfer, sessions, the protection hub and stability notes. Shell commands, placeholders
     * such as <alias> and paths such as ~/.ssh/config are ordinary characters inside Kotlin string
     * literals. They are not escaped, expanded or run. Because none of these strings contain a
     * dollar sign, no string templates are triggered. Adding one would make Kotlin try to
     * interpolate it unless it is escaped. Like the everyday guide, the text describes behavior
     * implemented elsewhere, so wording about limits, tab counts or command names only stays true
     * if it is edited along with that behavior.
     */
    val advanced = Guide(
        id = "advanced",
        title = "Advanced user guide",
        subtitle = "Rune, shell, Seraphim, Shield depth",
        sections = listOf(
            Section(
                title = "Channels (never mix)",
                paragraphs = listOf(
                    "Family / full-power sideload: package com.eldafen.app (bare ID) — full Rune when that channel is installed.",
                    "Google Play: com.eldafen.app.play — store channel, Rune may be limited until unlocked; never put family debug builds on Play.",
                    "Long package ID suffixes break Rune paths. Bare family package ID only for full shell.",
                ),
            ),
            Section(
                title = "Rune Term — power use",
                paragraphs = listOf(
                    "New = new session chip (S1/S2), not “kill everything.”",
                    "Sessions can stay alive under the shade (Exit · wakelock).",
                    "When typing: extra keys sit on the system keyboard; nav hides for more glass.",
                    "In an AI coding TUI the type bar may say “type here — goes to Forge.”",
                    "Tool marks are electric Latin crosses (same blue as the header Terminal icon).",
                    "Prefer one focused coding session — don’t run two heavy agent brains on the same task.",
                ),
            ),
            Section(
                title = "SSH profiles (Rune — optional power)",
                paragraphs = listOf(
                    "Saved hosts live in Rune only (not a new tab). List: vw hosts. Connect: vw ssh <alias>.",
                    "Hub short names: vw ssh atlasrune (or atlas / hub / pc / forge) — uses mesh LAN first, then Tailscale.",
                    "On the road (force Tailscale IP): vw ssh ontheroad   or   vw ssh ontheroad atlasrune. Garage: vw ssh ontheroad arg. Tailscale app must be ON. If DNS fails: ssh pilgrim@203.0.113.78",
                    "Add your own gear: edit ~/.ssh/config — Host pi / HostName / User blocks (templates are commented in the file).",
                    "Keyless: bash ~/rune-ssh-setup.sh → paste the pubkey on the PC. Password SSH still works.",
                    "Refresh mesh Hosts: vw mesh sync. Interactive one-off: bash ~/rune-ssh-connect.sh.",
                ),
            ),
            Section(
                title = "Mosh — road shell (optional)",
                paragraphs = listOf(
                    "Mosh survives hotel Wi‑Fi / LTE handoff better than raw SSH. Still lives in Rune (no new tab).",
                    "Phone: vw mosh setup  (or /system/bin/sh ~/rune-mosh-setup.sh · or pkg install -y mosh). Not bare bash.",
                    "Remote must run mosh-server: Linux, Pi, or WSL. Plain Windows OpenSSH is not enough.",
                    "AtlasRune Windows desktop: keep using vw ssh atlasrune. Put mosh-server in WSL if you want mosh to the hub.",
                    "UDP must reach the server — Tailscale mesh is usually fine. Help: vw mosh help.",
                ),
            ),
            Section(
                title = "Cockpit health — vw doctor",
                paragraphs = listOf(
                    "One command to check the phone cockpit: tools, key, mesh, LAN, hub SSH.",
                    "Rune: vw doctor  (same: vw diag · vw health).",
                    "Cover-friendly short lines (b496+). Exit 1 only if something FAILs.",
                    "WARN rsync is normal on Windows hub — put/get use scp. Daily path still: vw ssh atlasrune.",
                ),
            ),
            Section(
                title = "Sessions (S1 / S2 / New / ✕)",
                paragraphs = listOf(
                    "Prefer one shell for daily work — each open session is a live PTY (extra ones can lag).",
                    "New = another tab (max 6). At max you get a toast and stay on the oldest tab.",
                    "✕ closes the active tab and returns to the oldest remaining (usually S1).",
                    "Close the last tab, then New → S1 again. Shade Exit kills all sessions and the app process.",
                ),
            ),
            Section(
                title = "Remote files — put / get / sync (optional)",
                paragraphs = listOf(
                    "Move files phone ↔ lab over the same SSH profiles. No new tab — Rune only.",
                    "Help: vw files help. Setup (optional rsync): vw files setup.",
                    "Phone → PC: vw put ./note.txt atlasrune:Desktop/",
                    "PC → phone: vw get atlasrune:Desktop/note.txt .",
                    "Folders: vw sync push ./notes/ atlasrune:Documents/vw-notes/  ·  vw sync pull …",
                    "Interactive: vw sftp atlasrune. Windows OpenSSH: put/get (scp) work; rsync needs rsync on the PC.",
                ),
            ),
            Section(
                title = "SSH + remote coding (optional)",
                paragraphs = listOf(
                    "Fresh Rune session after install → vw ssh atlasrune (or ssh user@host) to your lab PC.",
                    "Multi-turn chat → use Rune scroll / PGUP for sealed history cards when available.",
                    "Don’t claim fixes without proof on the device (recording, Copy, or clipboard when required).",
                ),
            ),
            Section(
                title = "Work from anywhere (mesh VPN — you set this up)",
                paragraphs = listOf(
                    "Idea: phone = cockpit (Rune + armor). PC = muscle. Mesh VPN (we recommend Tailscale, free personal) links them off home Wi‑Fi — no root, no Ubuntu on the phone. PC must stay powered on.",
                    "1) Install Tailscale on the PC, sign in, leave connected. 2) Install Tailscale on the phone with the same account; turn it on when you travel.",
                    "3) Enable SSH on the PC (Windows: Optional features → OpenSSH Server → Automatic; Mac: Remote Login; Linux: sshd).",
                    "4) Prefer keys: bash ~/rune-ssh-setup.sh, put the .pub line on the PC. Test: vw ssh atlasrune (or ssh YOURUSER@lab-pc).",
                    "5) Prove anywhere: phone on cellular, Tailscale on, PC on → vw ssh atlasrune or vw ssh atlasrune-ts. Remote shell = pass.",
                    "Skip entirely if you only want armor. Full guide: guides.example/#mesh-anywhere",
                ),
            ),
            Section(
                title = "Terms (separate from the product story)",
                paragraphs = listOf(
                    "On first open you agree to the Terms of Use and Privacy Policy before using the app.",
                    "Optional work-from-anywhere is covered there in plain legal language — not on the marketing pitch.",
                    "Full text: guides.example/terms.html · Privacy: guides.example/privacy.html",
                    "Setup guide on the web unlocks after you agree once in the browser.",
                ),
            ),
            Section(
                title = "Seraphim depth (Apps · Files · Abyss)",
                paragraphs = listOf(
                    "War Room chip only — never a 4th bottom-nav tab. Inner hub: dashboard + Apps · Files · Abyss.",
                    "Apps: Scan apps → Can seal vs OS watch. Michael’s sweep = batch seal high-risk (confirm). System apps never auto-seal.",
                    "Files: Scan files on public storage (path · hash · risk). Seal file → vault copy + best-effort remove original. One-tap Lake of Fire on files = seal+burn when offered.",
                    "Files → Dust Sweep: VW cache/temp + opt-in leftover Downloads APKs only. Demon log: Seraphim · Dust Sweep.",
                    "Abyss: packages — Seal = Shield cut + force-stop; Release restores network. Files — Release/Restore writes sample back when possible (b399+). Lake of Fire destroys sample + uninstall/prompt — no undo.",
                    "Storage gate: All files / MANAGE_EXTERNAL_STORAGE for honest file lists. Not other apps’ private data.",
                    "Demon log Seraphim rows: ACTION DETAIL first; Device network at action time is collapsed (ambient, not file DNA).",
                ),
            ),
            Section(
                title = "Void Shield + Wire Gauge",
                paragraphs = listOf(
                    "VPN consent once. Usage access if Transmitting now stats are needed.",
                    "Wire Gauge (top card): live link Mbps, transport, SSID, signal, IP/gateway/DNS, VPN/validated/metered. REFRESH chip re-samples. Show tech details expands.",
                    "Honest: radio link rate ≠ Ookla-style full path speed test.",
                    "Access log: Share / Clear all. Prefer All apps filter if the list looks empty.",
                    "Turn Shield OFF before heavy ADB installs if the device goes offline to ADB.",
                ),
            ),
            Section(
                title = "Stability rules",
                paragraphs = listOf(
                    "No Z-axis spin on the Latin cross (horizontal flip only).",
                    "Never remount the draft field just for keyboard tricks (breaks some OEM keyboards).",
                    "No channel mix without a clear decision.",
                    "Structured chat history only — no raw terminal soup re-ingest into history.",
                    "Seraphim / Wire Gauge thrash: bank CHANGELOG after rec grade; next arc is distribution + Play, not more Fold AV chrome.",
                ),
            ),
            Section(
                title = "Deeper docs (lab PC)",
                paragraphs = listOf(
                    "Longer guides: SOP-user-layman / SOP-user-advanced, WHAT-VOID-WALKER-DOES, CHANGELOG ★ stop points.",
                    "Seraphim / Dust / Wire placement plan: docs/plans/2026-07-10-dust-sweep-and-tool-placement.md.",
                    "Build scripts and verification stay on the lab PC — not required for everyday armor use.",
                ),
            ),
        ),
    )

    /**
     * Resolves an id to a guide, or returns null when nothing matches. The when on a String
     * subject compares with equals, so matching is exact and case-sensitive, with no trimming. For
     * example, "Everyday" or "everyday " with a trailing space both fall through to else and
     * return null. Callers must handle the null result, such as an id taken from navigation
     * arguments that no longer matches either guide.
     */
    fun byId(id: String): Guide? = when (id) {
        // Tried first: byId("everyday") compares "everyday" with everyday.id, finds them equal and
        // returns the shared everyday instance without reaching the next branch.
        everyday.id -> everyday
        // Reached only when the first branch fails: byId("advanced") misses everyday.id, then
        // matches advanced.id and returns the advanced guide. Any other string falls through to
        // the else branch and yields null.
        advanced.id -> advanced
        else -> null
    }
}
