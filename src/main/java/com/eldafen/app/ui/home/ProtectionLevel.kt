/*
 * Names the three states a protection summary can take: protected, partial or off.
 */
package com.eldafen.app.ui.home

enum class ProtectionLevel { Protected, Partial, Off }
