/*
 * Sets up the rune mesh: it writes a default mesh file if none exists, then reseeds the SSH config
 * when the ready marker file is missing or holds another marker. writeDefaultMesh prefers the
 * bundled asset and always reseeds the SSH config after writing.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import java.io.File

object VwMeshInstaller {
    private const val MARKER = "RUNE_VW_MESH_V1"
    private const val READY = ".rune-vw-mesh-ready"

    fun ensureMeshPipeline(context: Context) {
        val ready = File(RunePaths.prefixDir(context), READY)
        val mesh = VwMeshRegistry.meshFile(context)
        if (!mesh.isFile) {
            writeDefaultMesh(context)
        }
        // The marker text is trimmed before comparison, so the newline written below still
        // matches. Changing MARKER forces a reseed on existing installs.
        if (!ready.isFile || ready.readText().trim() != MARKER) {
            VwMeshRegistry.seedSshConfig(context)
            ready.writeText("$MARKER\n")
        }
    }

    fun writeDefaultMesh(context: Context) {
        val dest = VwMeshRegistry.meshFile(context)
        dest.parentFile?.mkdirs()
        // Falls back to a built-in mesh when the bundled asset can't be read.
        val raw = runCatching {
            context.assets.open("rune/mesh-default.json").bufferedReader().use { it.readText() }
        }.getOrElse {
            """{"schema_version":1,"hub":{"id":"atlasrune","name":"ATLASRUNE","lan_ip":"192.168.1.34","user":"hubuser"},"devices":[]}"""
        }
        // Trimming and then appending one newline gives the same ending whether the asset or the
        // fallback was used.
        dest.writeText(raw.trim() + "\n")
        VwMeshRegistry.seedSshConfig(context)
    }
}
