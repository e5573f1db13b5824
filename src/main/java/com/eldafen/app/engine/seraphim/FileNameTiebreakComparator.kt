/*
 * Orders findings by the given comparator, and only on a tie compares names lowercased under
 * Locale.US.
 */
package com.eldafen.app.engine.seraphim

import com.eldafen.app.data.SeraphimFileFinding
import java.util.Locale

/** Chain a lowercase-name tie-break behind a primary comparator. */
internal class FileNameTiebreakComparator(
    private val primary: Comparator<SeraphimFileFinding>,
) : Comparator<SeraphimFileFinding> {

    override fun compare(a: SeraphimFileFinding, b: SeraphimFileFinding): Int {
        val c = primary.compare(a, b)
        // Locale.US keeps results the same on any device locale; "Zeta" and "alpha" compare as
        // "zeta" and "alpha", so alpha sorts first.
        return if (c != 0) c else a.name.lowercase(Locale.US).compareTo(b.name.lowercase(Locale.US))
    }
}
