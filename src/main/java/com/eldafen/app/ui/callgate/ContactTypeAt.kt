package com.eldafen.app.ui.callgate

/**
 * Gives the lazy list the content type of the item at index p1.
 */
internal class ContactTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? {
        // p1 must be a valid index into items; null is an allowed result.
        return contentType.invoke(items[p1])
    }
}
