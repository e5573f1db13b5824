/*
 * Holds one app's identity, firewall rule and per-network allow flags, plus optional traffic
 * figures, as one immutable value.
 */
package com.eldafen.app.engine.netshield

import android.graphics.drawable.Drawable
import com.eldafen.app.data.AppFirewallRule

/**
 * Traffic fields default to false or null with trafficKnown false, so an entry can be built before
 * any traffic data exists; as a data class it compares by value and changes through copy.
 */
data class FirewallAppEntry(
    val packageName: String,
    val label: String,
    val uid: Int,
    val versionName: String,
    val icon: Drawable?,
    val isSystem: Boolean,
    val rule: AppFirewallRule,
    val allowWifi: Boolean,
    val allowMobile: Boolean,
    val isBlockedOnCurrentTransport: Boolean,
    val isActive: Boolean,
    val sending: Boolean = false,
    val receiving: Boolean = false,
    val txRateLabel: String? = null,
    val rxRateLabel: String? = null,
    val txTotalLabel: String? = null,
    val rxTotalLabel: String? = null,
    val trafficKnown: Boolean = false,
    val isHidden: Boolean = false
)
