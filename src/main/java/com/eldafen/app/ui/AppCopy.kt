package com.eldafen.app.ui

/** Shared count phrases and labels, so every screen words them the same way. */
object AppCopy {
    /** "1 ArchAngel" / "3 ArchAngels". */
    fun archangels(n: Int): String = if (n == 1) "1 ArchAngel" else "$n ArchAngels"

    /** Count of ArchAngels on live watch, e.g. "3 ArchAngels watching". */
    fun archangelsWatching(n: Int): String = "${archangels(n)} watching"

    /** Count of ArchAngels switched on, e.g. "5 ArchAngels enabled". */
    fun archangelsEnabled(n: Int): String = "${archangels(n)} enabled"

    /** Entries in the intrusion log, e.g. "2 demons logged". */
    fun demonLogCount(n: Int): String = if (n == 1) "1 demon logged" else "$n demons logged"

    /** Label of the button that empties the intrusion log. */
    const val clearLog: String = "Clear log"
}
