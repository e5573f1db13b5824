package com.eldafen.app.wire

import org.junit.Assert.assertEquals
import org.junit.Test

class WireConsoleTest {
    @Test
    fun screenTailIsClassedByItsLastLine() {
        assertEquals(ConsolePhase.BANNER, ConsoleFace.phase("Booting...\nPress RETURN to get started"))
        assertEquals(ConsolePhase.PASSWORD, ConsoleFace.phase("User Access Verification\nPassword: "))
        assertEquals(ConsolePhase.CLI, ConsoleFace.phase("Welcome\nRouter>"))
    }

    @Test
    fun readFramesLinesAcrossDrainsAndWriteEndsOneLine() {
        val console = FieldConsole(ConsoleLink(UsbSerialIdentity(0x0403, 0x6001, "")))
        assertEquals(listOf("show"), console.read("show\r".toByteArray()))
        assertEquals(listOf("next"), console.read("\nnext\n".toByteArray()))
        console.armWrite()
        assertEquals("show version\r\n", console.write("show version\n"))
    }
}
