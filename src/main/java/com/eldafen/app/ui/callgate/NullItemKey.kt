package com.eldafen.app.ui.callgate

/** Default content type for every item: null. */
private object NullItemKey : Function1<Any?, Any?> {
    /**
     * Ignores its argument, so every item gets the same null value.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
