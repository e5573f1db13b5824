package com.eldafen.app.wire

/**
 * Maps a raw USB descriptor to a recognized adapter chip by vendor/product id,
 * falling back to a generic CDC-ACM interface.
 */
object UsbSerialMap {

    /** The generic USB CDC-ACM interface. Not one of the recognized chips. */
    const val CDC_ACM_CLASS = 2
    const val CDC_ACM_SUBCLASS = 2

    private data class Chip(val vendorId: Int, val productId: Int?, val name: String)

    private val chips = listOf(
        Chip(0x0403, null, ""),
        Chip(0x10C4, null, ""),
        Chip(0x1A86, null, ""),
        Chip(0x067B, null, ""),
        Chip(0x2341, null, "Arduino"),
    )

    /** null = not a recognized serial adapter. */
    fun identify(vendorId: Int, productId: Int, interfaceClass: Int = -1, interfaceSubclass: Int = -1): UsbSerialIdentity? {
        chips.firstOrNull { it.vendorId == vendorId && (it.productId == null || it.productId == productId) }
            ?.let { return UsbSerialIdentity(vendorId, productId, it.name) }
        if (interfaceClass == CDC_ACM_CLASS && interfaceSubclass == CDC_ACM_SUBCLASS) {
            return UsbSerialIdentity(vendorId, productId, "")
        }
        return null
    }
}
