package com.eldafen.app.wire

/**
 * A console link over a USB-serial adapter.
 */
data class ConsoleLink(
    val identity: UsbSerialIdentity,
    val baud: Int = 9600,
    val dataBits: Int = 8,
    val stopBits: Int = 1,
    val parity: String = "none",
)
