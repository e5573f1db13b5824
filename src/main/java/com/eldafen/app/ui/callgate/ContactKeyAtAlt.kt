package com.eldafen.app.ui.callgate

/**
 * Gives the lazy list the key of the item at index p1.
 */
internal class ContactKeyAtAlt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(p1: Int): Any {
        // p1 must be a valid index into items, and key never returns null.
        return key.invoke(items[p1])
    }
}
