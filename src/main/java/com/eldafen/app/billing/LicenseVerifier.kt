package com.eldafen.app.billing

/**
 * Offline check of a lifetime key, run before anything is sent to [LicenseActivator].
 *
 * Only the key's form is checked here: `VW-F-XXXX-XXXX-XXXXX` (family) or `VW-D-…` (direct),
 * after trimming, dropping inner spaces and upper-casing. The activation server has the last word.
 */
object LicenseVerifier {
    /** Which channel issued the key, from the letter after `VW-`. */
    enum class KeyType { FAMILY, DIRECT }

    data class Verification(
        val ok: Boolean,
        val message: String,
        val normalizedKey: String,
        val type: KeyType,
    )

    private val KEY_FORM = Regex("^VW-([FD])-[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{5}$")

    fun verify(rawKey: String): Verification {
        val key = rawKey.filterNot { it.isWhitespace() }.uppercase()
        if (key.isEmpty()) {
            return Verification(false, "Enter your lifetime key.", key, KeyType.FAMILY)
        }
        val match = KEY_FORM.matchEntire(key)
            ?: return Verification(
                false,
                "Key not recognised — expected VW-F-XXXX-XXXX-XXXXX or VW-D-XXXX-XXXX-XXXXX.",
                key,
                KeyType.FAMILY,
            )
        val type = if (match.groupValues[1] == "D") KeyType.DIRECT else KeyType.FAMILY
        return Verification(true, "Key form OK", key, type)
    }
}
