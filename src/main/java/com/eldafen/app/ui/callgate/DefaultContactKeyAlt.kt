package com.eldafen.app.ui.callgate

// Default content type for an item: none.
internal object DefaultContactKeyAlt : (Any?) -> Any? {
    /**
     * Every item gets the same null type, whatever its value, so they share one group.
     */
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
