/*
 * Filter choices, each pairing a constant with its display label.
 */
package com.eldafen.app.ui.netshield

enum class AppFilter(val label: String) {
    ALL("All apps"),
    ACTIVE("Transmitting now"),
    NETWORK("LAN / Wi‑Fi"),
    BLOCKED("Blocked"),
    SYSTEM("System & hidden"),
}
