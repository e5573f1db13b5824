package com.eldafen.app.ui.callgate

/** Content type for the item at an index. */
private class ItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : Function1<Int, Any?> {
    /**
     * Same index rule as the key lookup; the result may be null.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
