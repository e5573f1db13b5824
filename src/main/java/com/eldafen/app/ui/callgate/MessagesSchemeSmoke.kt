package com.eldafen.app.ui.callgate

/** Cheap sanity check that the dark and light palettes stay internally consistent. */
object MessagesSchemeSmoke {
    /**
     * Throws IllegalArgumentException on the first failed require; returns "OK" only when all
     * pass.
     */
    fun assertDarkLightOk(): String {
        val dark = MessagesPalette.of(dark = true)
        val light = MessagesPalette.of(dark = false)
        require(dark.isDark && !light.isDark)
        require(dark.surface != light.surface)
        require(light.textPrimary.red < 0.2f)
        return "OK"
    }
}
