/*
 * Exposes DustSweep.scan to this UI package as a suspending function, returning whatever it
 * returns.
 */
package com.eldafen.app.ui.seraphim

import android.content.Context
import com.eldafen.app.engine.seraphim.DustSweep

suspend fun scanDust(context: Context) = DustSweep.scan(context)
