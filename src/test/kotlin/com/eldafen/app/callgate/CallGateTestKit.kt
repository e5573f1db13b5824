/*
 * Supplies fixtures for the call-gate tests: a map-backed ContentProvider registered under a
 * chosen authority, a reflective reset of static singletons, and a builder of raw SMS pdu bytes.
 * RowsProvider sends every query, update and delete through matches, which first applies the
 * uri-based name or number filter and then the AND-joined selection. Tests seed rows with add and
 * assert on rows directly, while resolver calls to the installed authority reach the same list.
 */
package com.eldafen.app.callgate

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import com.eldafen.app.data.CallGateStore
import com.eldafen.app.engine.callgate.CallGateVipRingBoost
import org.robolectric.Robolectric

/**
 * In-memory stand-in for the SMS, contacts and call-log providers (no SQLite): rows are maps.
 * Selections of the form `a=? AND b>=?` are honoured; a `filter` or `phone_lookup` uri matches
 * its last segment against the name and number columns.
 */
class RowsProvider : ContentProvider() {
    val rows = mutableListOf<MutableMap<String, Any?>>()
    /**
     * Shared by add and insert; ids start at 1 and grow by one per row, and are not reused after
     * delete.
     */
    private var nextId = 1L

    override fun onCreate() = true
    override fun getType(uri: Uri): String? = null

    fun add(vararg kv: Pair<String, Any?>) {
        rows.add(mutableMapOf<String, Any?>("_id" to nextId++).apply { putAll(kv) })
    }

    private fun matches(uri: Uri, r: Map<String, Any?>, sel: String?, args: Array<out String>?): Boolean {
        val segs = uri.pathSegments
        // Example: a uri with path data/phones/filter/ann gives q = ann and keeps rows whose
        // lowercased display_name contains it; for phone_lookup the first segment decides instead.
        if (segs.size >= 2 && (segs[segs.size - 2] == "filter" || segs[0] == "phone_lookup")) {
            val q = segs.last().lowercase()
            val name = r["display_name"]?.toString().orEmpty().lowercase()
            val num = r["data1"]?.toString().orEmpty()
            // A row passes if any of the three tests holds; a row without these columns compares
            // as empty text.
            if (!(name.contains(q) || CallGateStore.numbersMatch(num, q) || num.contains(q))) return false
        }
        if (sel.isNullOrBlank()) return true
        // Each condition takes the argument at its own index, so args needs one entry per
        // condition; a >= condition compares as longs, treating a missing or non-numeric value as
        // 0.
        return sel.split(" AND ").withIndex().all { (i, cond) ->
            val ge = cond.contains(">=")
            val col = cond.substringBefore(if (ge) ">=" else "=").trim()
            val v = r[col]?.toString()
            val a = args!![i]
            if (ge) (v?.toLongOrNull() ?: 0L) >= a.toLong() else v == a
        }
    }

    override fun query(uri: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): Cursor {
        var found = rows.filter { matches(uri, it, sel, args) }
        // sort is read as a column and a direction separated by a space; rows are ordered by that
        // column ascending and reversed for DESC.
        sort?.split(" ")?.let { (col, dir) ->
            found = found.sortedWith(compareBy { (it[col] as? Comparable<Any>) })
            if (dir.equals("DESC", true)) found = found.reversed()
        }
        // Without a projection the columns are every key found in any row, and rows lacking a key
        // report null for it.
        val cols = proj ?: rows.flatMap { it.keys }.distinct().toTypedArray()
        return MatrixCursor(cols).apply { found.forEach { r -> addRow(cols.map { r[it] }) } }
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Read before add, which uses and then increments nextId, so the returned uri carries the
        // new row's _id.
        val id = nextId
        add(*values!!.keySet().map { it to values.get(it) }.toTypedArray())
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, sel: String?, args: Array<out String>?): Int {
        val hit = rows.filter { matches(uri, it, sel, args) }
        hit.forEach { r -> values!!.keySet().forEach { r[it] = values.get(it) } }
        return hit.size
    }

    override fun delete(uri: Uri, sel: String?, args: Array<out String>?): Int {
        val hit = rows.filter { matches(uri, it, sel, args) }
        rows.removeAll(hit)
        return hit.size
    }

    companion object {
        fun install(authority: String): RowsProvider =
            Robolectric.setupContentProvider(RowsProvider::class.java, authority)
    }
}

/** Drops the process-wide singletons, so each test starts from its own application's prefs. */
fun resetCallGateStatics() {
    CallGateStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    CallGateVipRingBoost::class.java.getDeclaredField("savedMode").apply { isAccessible = true }.set(null, null)
}

/** A GSM SMS-DELIVER pdu from [from] (digits, optional +) with a plain-ASCII [body]. */
fun deliverPdu(from: String, body: String): ByteArray {
    val digits = from.filter { it.isDigit() }
    // Digits are swapped in pairs, padding an odd count with F: 5550102000 splits into 55 50 10 20
    // 00 and becomes the hex bytes 55 05 01 02 00.
    val addr = (if (digits.length % 2 == 1) "${digits}F" else digits).chunked(2).map { "${it[1]}${it[0]}".toInt(16).toByte() }
    val septets = body.map { it.code }
    val packed = ArrayList<Byte>()
    var acc = 0
    var bits = 0
    for (s in septets) {
        // Each 7-bit code is placed above the pending bits and full bytes are emitted: for hi
        // (0x68, 0x69) the loop emits 0xE8, and the leftover six bits, 0x34, are flushed after the
        // loop.
        acc = acc or (s shl bits)
        bits += 7
        while (bits >= 8) { packed.add((acc and 0xFF).toByte()); acc = acc ushr 8; bits -= 8 }
    }
    if (bits > 0) packed.add((acc and 0xFF).toByte())
    // The length field counts address digits, not bytes, and the type byte depends only on a
    // leading +.
    val head = byteArrayOf(0x00, 0x04, digits.length.toByte(), if (from.startsWith("+")) 0x91.toByte() else 0x81.toByte())
    val scts = byteArrayOf(0x62, 0x21, 0x61, 0x01, 0x00, 0x00, 0x00)
    // The length byte before the packed data is the septet count, so an eight-character body
    // writes 8 followed by seven packed bytes.
    return head + addr.toByteArray() + byteArrayOf(0x00, 0x00) + scts + byteArrayOf(septets.size.toByte()) + packed.toByteArray()
}
