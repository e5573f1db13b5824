/*
 * Forwards a suspending gauge read to WireGauge.read, returning its Reading unchanged.
 */
package com.eldafen.app.ui.netshield

import android.content.Context

import com.eldafen.app.engine.netshield.WireGauge

suspend fun readWireGauge(context: Context): WireGauge.Reading = WireGauge.read(context)
