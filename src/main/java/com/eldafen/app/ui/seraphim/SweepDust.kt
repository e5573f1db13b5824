/*
 * Passes the given DustSweep.DustItem list and Context straight to DustSweep.sweep, suspending
 * until it finishes.
 */
package com.eldafen.app.ui.seraphim

import android.content.Context
import com.eldafen.app.engine.seraphim.DustSweep

suspend fun sweepDust(context: Context, items: List<DustSweep.DustItem>) =
    DustSweep.sweep(context, items)
