/*
 * Reads every .json file in the personas asset folder into Persona objects once, on the first list
 * or get call, and then serves that cached list sorted by id.
 */
package com.eldafen.app.data

import android.content.Context
import kotlinx.serialization.json.Json

class PersonaRepository(context: Context) {
    /**
     * Skips JSON keys that Persona lacks instead of failing to decode.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val cache: List<Persona> by lazy { loadAll(context) }

    fun list(): List<Persona> = cache

    fun get(id: String): Persona? = cache.firstOrNull { it.id == id }

    private fun loadAll(context: Context): List<Persona> {
        val out = mutableListOf<Persona>()
        // If the folder listing returns null, the result is an empty list.
        context.assets.list("personas")?.forEach { name ->
            if (!name.endsWith(".json")) return@forEach
            val text = context.assets.open("personas/$name").bufferedReader().use { it.readText() }
            // One malformed file throws here and stops the whole load.
            out.add(json.decodeFromString(Persona.serializer(), text))
        }
        return out.sortedBy { it.id }
    }
}
