/*
 * Hands the orphan shield rule purge to LakeOfFire along with the given context.
 */
package com.eldafen.app.ui.netshield

import android.content.Context
import com.eldafen.app.engine.seraphim.LakeOfFire

internal suspend fun purgeOrphanShieldRules(context: Context) {
    LakeOfFire.purgeOrphanShieldRules(context)
}
