package com.eldafen.app.wire

/**
 * A USB device the platform handed us, reduced to what actually identifies it.
 * Plain Ints so this class has no android.* import of its own.
 */
data class UsbSerialIdentity(
    val vendorId: Int,
    val productId: Int,
    val chip: String,
)
