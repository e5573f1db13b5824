/*
 * Orders findings by riskScore from highest to lowest by passing the arguments to compareValues in
 * swapped order.
 */
package com.eldafen.app.engine.seraphim

import com.eldafen.app.data.SeraphimFinding

class RiskScoreDescendingComparator : Comparator<SeraphimFinding> {
    override fun compare(a: SeraphimFinding, b: SeraphimFinding): Int =
        compareValues(b.riskScore, a.riskScore)
}
