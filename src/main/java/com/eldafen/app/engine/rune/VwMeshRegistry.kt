/*
 * Keeps a mesh registry as JSON under the app home directory, reads it back to list or look up
 * devices, and turns it into a marked block inside the home ssh config. syncFromExternal drives a
 * refresh: it picks a source (the app-external registry, then the legacy SD path, else an embedded
 * default written by VwMeshInstaller), stores it at meshFile, then calls seedSshConfig. load is
 * the shared reader for listing, lookup and seeding, and returns null when the file is missing or
 * unparseable, so each caller falls back to a message, null or a no-op. The ssh block starts with
 * a marker comment, so reseeding replaces the earlier block instead of appending another.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.system.Os
import java.io.File
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/**
 * Forge mesh registry — canonical JSON at .rune-vw/mesh.json (synced from app-external storage or /sdcard/ForgeBridge).
 */
object VwMeshRegistry {

    const val MESH_FILE = "mesh.json"
    /**
     * Read only as a fallback source in resolveSyncSource, after the app-external registry.
     */
    private const val LEGACY_SD_MESH = "/sdcard/ForgeBridge/mesh/registry.json"

    /**
     * Sync writes to this path and load reads from it, so both sides must agree on it.
     */
    fun meshFile(context: Context): File =
        File(RunePaths.homeDir(context), ".rune-vw/mesh.json")

    /** App-external registry file, falling back to internal storage. */
    fun externalRegistryFile(context: Context): File {
        // getExternalFilesDir returns null when external storage is unavailable, hence the
        // internal fallback.
        val dir = context.getExternalFilesDir("mesh") ?: File(context.filesDir, "mesh")
        dir.mkdirs()
        return File(dir, "registry.json")
    }

    fun load(context: Context): JSONObject? {
        val file = meshFile(context)
        if (!file.isFile) return null
        // A parse error yields null just like a missing file, so a corrupt registry is reported as
        // not configured.
        return runCatching { JSONObject(file.readText()) }.getOrNull()
    }

    fun formatList(context: Context): String {
        val root = load(context) ?: return "Forge mesh: not configured — run: vw mesh sync"
        val hub = root.optJSONObject("hub")
        val devices = root.optJSONArray("devices") ?: JSONArray()
        return buildString {
            appendLine("Forge mesh (schema ${root.optInt("schema_version", 1)})")
            hub?.let {
                // optString uses the dash only when tailscale_dns is absent; a key present with an
                // empty value prints empty.
                appendLine("Hub: ${it.optString("name")} (${it.optString("lan_ip")}) | Tailscale: ${it.optString("tailscale_dns", "—")}")
            }
            appendLine("Devices (${devices.length()}):")
            for (i in 0 until devices.length()) {
                val d = devices.getJSONObject(i)
                val on = if (d.optBoolean("enabled", true)) "on" else "off"
                val ssh =
                    d.optString("ssh_host_lan", "").ifBlank { d.optString("ssh_host", "") }
                        .let { if (it.isBlank()) "" else " → $it" }
                appendLine("  [$on]  ${d.optString("name")}  (${d.optString("id")})$ssh")
            }
        }.trimEnd()
    }

    fun formatListJson(context: Context): String =
        load(context)?.let { it.toString(2) } ?: "{\"error\":\"mesh not configured\"}"

    fun resolveDevice(context: Context, idOrAlias: String): JSONObject? {
        val root = load(context) ?: return null
        // Matching is case-insensitive, and a blank or whitespace-only query returns null.
        val key = idOrAlias.trim().lowercase()
        if (key.isEmpty()) return null

        // The hub is checked first, so its aliases shadow any device with the same id or name.
        root.optJSONObject("hub")?.let { hub ->
            val aliases = listOf(
                hub.optString("id").lowercase(),
                hub.optString("name").lowercase(),
                hub.optString("hostname").lowercase(),
                "hub",
                "pc",
                "forge",
            )
            if (key in aliases) {
                return hubToSshDevice(hub)
            }
        }

        val devices = root.optJSONArray("devices") ?: return null
        for (i in 0 until devices.length()) {
            val d = devices.getJSONObject(i)
            if (!d.optBoolean("enabled", true)) continue
            val id = d.optString("id").lowercase()
            val name = d.optString("name").lowercase()
            // Devices are scanned in order and the first enabled hit wins, so a substring match on
            // an earlier name, e.g. "lap" in "work laptop", beats an exact id on a later device.
            if (key == id || key == name || name.contains(key)) return d
        }
        return null
    }

    private fun hubToSshDevice(hub: JSONObject): JSONObject {
        // ssh_host prefers tailscale_ip, then tailscale_dns, then lan_ip, while ssh_host_lan is
        // always lan_ip; the key name is fixed whatever the hub holds.
        val tsHost = hub.optString("tailscale_ip").takeIf { it.isNotBlank() }
            ?: hub.optString("tailscale_dns")
        val lanHost = hub.optString("lan_ip")
        val sshHost = if (tsHost.isNotBlank()) tsHost else lanHost
        return JSONObject()
            .put("id", hub.optString("id", "atlasrune"))
            .put("name", hub.optString("name", "Forge Hub"))
            .put("ssh_user", hub.optString("user", "meshuser"))
            .put("ssh_host_lan", lanHost)
            .put("ssh_host", sshHost)
            .put("ssh_key", "forge_phone")
    }

    fun seedSshConfig(context: Context) {
        val root = load(context) ?: return
        // The config goes under the app home directory, not the system user's home.
        val sshDir = File(RunePaths.homeDir(context), ".ssh")
        sshDir.mkdirs()
        val cfg = File(sshDir, "config")
        val existing = if (cfg.isFile) cfg.readText() else ""
        // Everything from the first V2 or V1 marker onward is discarded, so hand edits placed
        // after the marker are lost on each reseed.
        val stripped = existing
            .substringBefore("# RUNE_VW_MESH_V2")
            .substringBefore("# RUNE_VW_MESH_V1")
            .trimEnd()
        val block = buildSshBlock(context, root)
        // A blank line separates preserved user content from the generated block.
        cfg.writeText(if (stripped.isEmpty()) block else "$stripped\n\n$block")
        // A chmod failure is ignored and the written file is kept.
        runCatching { Os.chmod(cfg.absolutePath, 0x180) }
    }

    private fun buildSshBlock(context: Context, root: JSONObject): String {
        val home = RunePaths.homeDir(context).absolutePath
        val lines = mutableListOf(
            markerLine(),
            "# Auto-seeded by vw mesh sync — do not commit private keys",
            "# Connect: vw ssh atlasrune | vw ssh atlas | ssh <Host>",
        )

        root.optJSONObject("hub")?.let { hub ->
            val user = hub.optString("user", "meshuser")
            val lan = hub.optString("lan_ip", "")
            // tailscale_ip wins over tailscale_dns; both blank leave ts empty.
            val ts = hub.optString("tailscale_ip", "").ifBlank { hub.optString("tailscale_dns", "") }
            val key = "forge_phone"
            val keyPath = "$home/.ssh/$key"
            // The main host entry prefers LAN and uses ts only when lan_ip is blank.
            val primary = lan.ifBlank { ts }
            // A control character such as a newline would start a new config line, so the whole
            // hub section is skipped, though devices are still emitted.
            if (!listOf(user, lan, ts, hub.optString("id", "atlasrune")).all { isConfigLine(it) }) return@let
            if (primary.isNotBlank()) {
                lines += """
                    Host atlasrune atlas hub pc forge ${hub.optString("id", "atlasrune")}
                      HostName $primary
                      User $user
                      IdentitiesOnly yes
                      IdentityFile $keyPath
                """.trimIndent()
            }
            if (ts.isNotBlank() && ts != primary) {
                lines += """
                    Host atlasrune-ts atlas-ts hub-ts ontheroad road away
                      HostName $ts
                      User $user
                      IdentitiesOnly yes
                      IdentityFile $keyPath
                """.trimIndent()
            } else if (ts.isNotBlank()) {
                lines += """
                    Host ontheroad road away
                      HostName $ts
                      User $user
                      IdentitiesOnly yes
                      IdentityFile $keyPath
                """.trimIndent()
            }
            if (lan.isNotBlank() && ts.isNotBlank() && lan != ts) {
                // No extra alias is emitted for this case.
            }
        }

        val devices = root.optJSONArray("devices") ?: JSONArray()
        // Devices without ssh_user inherit the hub user.
        val hubUser = root.optJSONObject("hub")?.optString("user", "meshuser") ?: "meshuser"
        for (i in 0 until devices.length()) {
            val d = devices.getJSONObject(i)
            if (!d.optBoolean("enabled", true)) continue
            val host = d.optString("ssh_host_lan", "").ifBlank { d.optString("ssh_host", "") }
            if (host.isBlank()) continue
            val id = d.optString("id")
            if (id.isBlank()) continue
            // These ids are already hub aliases, so such devices are skipped to avoid duplicate
            // Host names.
            if (id.lowercase() in listOf("atlasrune", "hub", "pc", "forge", "atlas")) continue
            val user = d.optString("ssh_user", hubUser)
            val key = d.optString("ssh_key", "forge_phone")
            val name = d.optString("name").trim()
            // Unlike the hub check, a control character here skips only this device.
            if (!listOf(host, id, user, key, name, d.optString("ssh_host", "")).all { isConfigLine(it) }) continue
            // ssh splits Host patterns on whitespace, so a name with spaces becomes several
            // aliases.
            val hostLine = if (name.isNotBlank() && name.lowercase() != id.lowercase()) {
                "Host $id $name"
            } else {
                "Host $id"
            }
            lines += """
                $hostLine
                  HostName $host
                  User $user
                  IdentitiesOnly yes
                  IdentityFile $home/.ssh/$key
            """.trimIndent()
            val tsHost = d.optString("ssh_host", "")
            // A distinct ssh_host gets its own id-ts entry, letting the plain id stay on the LAN
            // host.
            if (tsHost.isNotBlank() && tsHost != host) {
                lines += """
                    Host $id-ts
                      HostName $tsHost
                      User $user
                      IdentitiesOnly yes
                      IdentityFile $home/.ssh/$key
                """.trimIndent()
            }
        }

        // The trailing newline ends the file cleanly after the last entry.
        return lines.joinToString("\n") + "\n"
    }

    /**
     * Must match the string stripped in seedSshConfig, or old blocks would pile up.
     */
    private fun markerLine(): String = "# RUNE_VW_MESH_V2"

    /** A value written into ssh config must stay on its own line. */
    private fun isConfigLine(value: String): Boolean = value.none { it.isISOControl() }

    /**
     * Copy from embedded default, app-external copy, or legacy SD path.
     */
    fun syncFromExternal(context: Context): String {
        val dest = meshFile(context)
        dest.parentFile?.mkdirs()

        // Order is app-external registry, then legacy SD file, else the embedded default.
        val src = resolveSyncSource(context)
        if (src == null) {
            // The default path skips sanitizeMeshJson and relies on VwMeshInstaller writing
            // meshFile itself.
            VwMeshInstaller.writeDefaultMesh(context)
            seedSshConfig(context)
            return buildString {
                appendLine("Mesh refreshed from embedded default.")
                append("PC push: scripts/rune/sync-mesh-registry.ps1")
            }.trimEnd()
        }

        // Read failures become IllegalStateException naming the file; a JSON parse error in
        // sanitizeMeshJson propagates as thrown.
        val json = runCatching { src.readText() }.getOrElse { e ->
            throw IllegalStateException("cannot read ${src.name}: ${e.message}")
        }
        val sanitized = sanitizeMeshJson(json)
        dest.writeText(sanitized)
        seedSshConfig(context)
        return "Mesh synced from ${src.absolutePath}"
    }

    private fun resolveSyncSource(context: Context): File? {
        val external = externalRegistryFile(context)
        if (external.isFile) return external

        // Consulted only when the app-external file is absent.
        val legacy = File(LEGACY_SD_MESH)
        if (legacy.isFile) {
            // Readability is proven by reading the whole file; if that fails the result is null
            // and the embedded default is used.
            runCatching { legacy.readText() }
                .onSuccess { return legacy }
        }
        return null
    }

    /**
     * Rebuilds the registry keeping only a fixed set of keys, each filled with a default when
     * absent.
     */
    fun sanitizeMeshJson(raw: String): String {
        val root = JSONObject(raw)
        val out = JSONObject()
        out.put("schema_version", root.optInt("schema_version", 1))
        // A missing updated_at is set to the current time in ISO-8601 form.
        out.put("updated_at", root.optString("updated_at", Instant.now().toString()))

        root.optJSONObject("hub")?.let { hub ->
            out.put("hub", JSONObject()
                .put("id", hub.optString("id", "atlasrune"))
                .put("name", hub.optString("name", hub.optString("hostname", "hub")))
                .put("hostname", hub.optString("hostname", ""))
                .put("lan_ip", hub.optString("lan_ip", ""))
                .put("tailscale_dns", hub.optString("tailscale_dns", ""))
                .put("user", hub.optString("user", "meshuser")))
        }

        val devicesIn = root.optJSONArray("devices") ?: JSONArray()
        val devicesOut = JSONArray()
        for (i in 0 until devicesIn.length()) {
            val d = devicesIn.getJSONObject(i)
            // Disabled devices are dropped entirely, so every written device has enabled true.
            if (!d.optBoolean("enabled", true)) continue
            val conn = d.optJSONObject("connection")
            val entry = JSONObject()
                .put("id", d.optString("id"))
                .put("name", d.optString("name"))
                .put("type", d.optString("type"))
                .put("enabled", true)
                .put("ssh_user", conn?.optString("ssh_user")?.takeIf { it.isNotEmpty() } ?: d.optString("ssh_user", "meshuser"))
                .put("ssh_host_lan", conn?.optString("ssh_host")?.takeIf { it.isNotEmpty() } ?: d.optString("ssh_host_lan", ""))
                .put(
                    "ssh_host",
                    conn?.optString("tailscale_dns")?.takeIf { it.isNotEmpty() } ?: d.optString("ssh_host", ""),
                )
                .put(
                    "ssh_key",
                    conn?.optString("ssh_key_phone")?.takeIf { it.isNotEmpty() }?.removePrefix("~/.ssh/")
                        ?: d.optString("ssh_key", "forge_phone"),
                )
                .put("notes", d.optString("notes", ""))
            devicesOut.put(entry)
        }
        out.put("devices", devicesOut)
        // Indent 2 plus a trailing newline matches what formatListJson shows.
        return out.toString(2) + "\n"
    }
}
