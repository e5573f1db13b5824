/*
 * Orders findings by a wrapped comparator, falling back to a lowercase label comparison only when
 * that comparator reports a tie.
 */
package com.eldafen.app.engine.seraphim

import com.eldafen.app.data.SeraphimFinding

class LabelTiebreakComparator(
    private val primary: Comparator<SeraphimFinding>,
) : Comparator<SeraphimFinding> {
    override fun compare(a: SeraphimFinding, b: SeraphimFinding): Int =
        primary.compare(a, b).takeIf { it != 0 }
            ?: compareValues(a.label.lowercase(), b.label.lowercase())
}
