/*
 * Screens each incoming call through CallGatePolicy: the verdict is logged, returned to the
 * platform as the screening response, and then may arm a VIP ring boost or a private-caller
 * identification attempt.
 */
package com.eldafen.app.engine.callgate

import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log

import com.eldafen.app.data.CallGateStore

class VoidCallScreeningService : CallScreeningService() {

    override fun onScreenCall(callDetails: Call.Details) {
        val handleStr = callDetails.handle?.schemeSpecificPart
        // The verdict v is the only input to everything below; its block, reason, numberDisplay
        // and evidence fields decide the response and both follow-ups.
        val v = CallGatePolicy.decide(applicationContext, callDetails)
        Log.i(
            TAG,
            "onScreenCall handle=$handleStr display=${v.numberDisplay} block=${v.block} silence=${v.silence} reason=${v.reason}",
        )
        CallGatePolicy.log(applicationContext, v)
        // The response goes out before either follow-up is armed, so the screening answer does not
        // wait on that extra work.
        respondToCall(callDetails, CallGatePolicy.toResponse(v))
        // VIP ring boost, labelled with the VIP's display name when one is stored.
        if (!v.block && v.reason == "VIP allow-list") {
            val label = CallGateStore.get(applicationContext).vipDisplayName(v.numberDisplay)
                ?: v.numberDisplay
            CallGateVipRingBoost.armIfNeeded(applicationContext, label)
        }
        // Allowed private or hidden callers get a background identification attempt.
        if (!v.block && CallGatePolicy.isPrivateOrHidden(callDetails)) {
            CallGatePrivateIdentifyService.armIfNeeded(applicationContext, v.evidence)
        }
    }

    companion object {
        private const val TAG = "VoidCallGate"
    }
}
