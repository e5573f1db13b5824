/*
 * Sorts findings from highest to lowest riskScore by passing b before a to compareValues.
 */
package com.eldafen.app.engine.seraphim

import com.eldafen.app.data.SeraphimFileFinding

internal class FileRiskScoreDescendingComparator : Comparator<SeraphimFileFinding> {

    override fun compare(a: SeraphimFileFinding, b: SeraphimFileFinding) = compareValues(b.riskScore, a.riskScore)
}
