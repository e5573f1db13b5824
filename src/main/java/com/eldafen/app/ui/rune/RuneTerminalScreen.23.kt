package com.eldafen.app.ui.rune
