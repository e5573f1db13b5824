package com.eldafen.app.engine.seraphim

import java.util.Locale

/** Known-bad indicators: name fragments of spy / adware families and SHA-256 digests of bad files. */
object SeraphimKnownBad {

    data class Hit(val points: Int, val reason: String)

    /** Fragments matched against the package name first, then the label; the first match wins. */
    private val NAME_FRAGMENTS = listOf(
        Triple("stalkerware", 70, "Known-bad name: stalkerware"),
        Triple("spyware", 70, "Known-bad name: spyware"),
        Triple("keylogger", 70, "Known-bad name: keylogger"),
        Triple("spyapp", 60, "Known-bad name: spy app"),
        Triple("rat.client", 70, "Known-bad name: remote access trojan"),
        Triple("trojan", 60, "Known-bad name: trojan"),
        Triple("malware", 60, "Known-bad name: malware"),
        Triple("hacktool", 45, "Known-bad name: hacktool"),
        Triple("onestart", 60, "Known-bad name: OneStart adware"),
    )

    /** Lowercase SHA-256 digests. */
    private val HASHES = mapOf(
        "275a021bbfb6489e54d471899f7db9d1663fc695ec2fe2a2c4538aabf651fd0f" to
            Hit(100, "Known-bad hash: EICAR anti-virus test file"),
    )

    fun match(packageName: String, label: String): Hit? {
        val pkg = packageName.lowercase(Locale.US)
        val name = label.lowercase(Locale.US)
        return NAME_FRAGMENTS.firstOrNull { (needle, _, _) -> pkg.contains(needle) }
            ?.let { (_, points, reason) -> Hit(points, reason) }
            ?: NAME_FRAGMENTS.firstOrNull { (needle, _, _) -> name.contains(needle) }
                ?.let { (_, points, reason) -> Hit(points, "$reason (label)") }
    }

    fun matchHash(sha256: String): Hit? = HASHES[sha256.lowercase(Locale.US)]
}
