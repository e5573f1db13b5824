/*
 * Produces the user-facing strings that describe a Persona decoy identity. Three known persona ids
 * get fixed story text; any other id gets a sentence built from its timezone region and decoy site
 * count. Private helpers turn a timezone id into a place label and a URL into a bare host, each
 * returning its raw input when parsing throws.
 */
package com.eldafen.app.ui.personas

import com.eldafen.app.data.Persona

import java.net.URI
import java.time.ZoneId
import java.util.Locale

object PersonaCopy {
    fun tabTitle(): String = "Decoy ID"

    fun tabIntro(): String =
        "The fake browsing identity decoys imitate — sites, browser, timezone, and DNS pattern."

    fun storyLine(persona: Persona): String = when (persona.id) {
        "ghost-eu" -> "Pretends you're a Berlin-area evening browser — German and European news, shopping, and local search habits."
        "ghost-us" -> "Pretends you're a typical US East Coast phone user — US news, weather, shopping, and commute-style browsing."
        "night-owl" -> "Pretends you're on a late shift in Japan — Asia-Pacific sites, dev forums, and after-midnight browsing patterns."
        else -> "Pretends you're someone in ${friendlyRegion(persona)} with ${persona.chaff_sites.size} decoy sites in rotation."
    }

    fun affectsLine(persona: Persona): String {
        val region = friendlyRegion(persona)
        val sleep = sleepWindow(persona)
        return "Decoy sites · fake phone browser · after-hours watch uses $sleep ($region) · DNS check expects ${persona.dns}"
    }

    fun sampleSitesLine(persona: Persona): String {
        // Only the first three sites are shown; an empty list yields the placeholder text.
        val samples = persona.chaff_sites.take(3).map { hostLabel(it) }
        return if (samples.isEmpty()) "No sites loaded" else "Example visits: ${samples.joinToString(", ")}"
    }

    fun homeLine(persona: Persona): String =
        "Decoy ID: ${persona.label}"

    private fun friendlyRegion(persona: Persona): String {
        return try {
            // E.g. "America/New_York" becomes "New York"; an id that ZoneId.of rejects throws, and
            // the raw timezone string is returned.
            ZoneId.of(persona.timezone).id.substringAfterLast('/').replace('_', ' ')
                .replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString() }
        } catch (_: Throwable) {
            persona.timezone
        }
    }

    private fun sleepWindow(persona: Persona): String = "11 PM–6 AM"

    private fun hostLabel(url: String): String = try {
        URI(url).host?.removePrefix("www.") ?: url
    } catch (_: Throwable) {
        url
    }
}
