/*
 * Declares three history section values, None, You and Forge, with no behavior.
 */
package com.eldafen.app.ui.rune

internal enum class RuneHistorySection { None, You, Forge }
