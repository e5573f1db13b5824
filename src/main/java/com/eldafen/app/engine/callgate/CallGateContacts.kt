package com.eldafen.app.engine.callgate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.ContactsContract
import android.util.Log

/**
 * Address-book reads for Call Gate (READ_CONTACTS). Every read answers "no match" when the
 * permission is missing or the provider fails, so screening never stalls on contacts.
 */
object CallGateContacts {

    private const val TAG = "VoidCallGateContacts"

    /** One phone entry of a contact. */
    data class ContactHit(
        val name: String,
        val number: String,
    )

    /** True when [number] belongs to a saved contact. */
    fun isInContacts(context: Context, number: String): Boolean =
        lookupDisplayName(context, number) != null

    /** Display name saved for [number], or null when it is no contact's number. */
    fun lookupDisplayName(context: Context, number: String): String? {
        if (number.isBlank()) return null
        val uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number.trim()))
        return runCatching {
            context.contentResolver.query(
                uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME), null, null, null,
            )?.use { c ->
                if (c.moveToFirst()) c.getString(0)?.takeIf { it.isNotBlank() } else null
            }
        }.onFailure { Log.w(TAG, "lookup failed: ${it.message}") }.getOrNull()
    }

    /**
     * Phone entries whose name or number matches [query], by name; a blank query lists every
     * contact (the new-message picker). At most [limit] hits, one per distinct number.
     */
    fun search(context: Context, query: String, limit: Int): List<ContactHit> {
        val q = query.trim()
        val phone = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
        val uri = if (q.isEmpty()) phone else {
            Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(q))
        }
        val proj = arrayOf(
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
            ContactsContract.CommonDataKinds.Phone.NUMBER,
        )
        return runCatching {
            val out = ArrayList<ContactHit>()
            context.contentResolver.query(
                uri, proj, null, null, "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
            )?.use { c ->
                while (c.moveToNext() && out.size < limit) {
                    val name = c.getString(0)?.trim().orEmpty()
                    val num = c.getString(1)?.trim().orEmpty()
                    if (num.isEmpty() || out.any { it.number == num }) continue
                    out.add(ContactHit(name.ifEmpty { num }, num))
                }
            }
            out
        }.onFailure { Log.w(TAG, "search failed: ${it.message}") }.getOrDefault(emptyList())
    }

    /** Opens the system "new contact" screen, filled with [query] as a number or a name. */
    fun openAddContact(context: Context, query: String) {
        val q = query.trim()
        val intent = Intent(ContactsContract.Intents.Insert.ACTION).apply {
            type = ContactsContract.RawContacts.CONTENT_TYPE
            if (q.count { it.isDigit() } >= 3 && q.none { it.isLetter() }) {
                putExtra(ContactsContract.Intents.Insert.PHONE, q)
            } else if (q.isNotEmpty()) {
                putExtra(ContactsContract.Intents.Insert.NAME, q)
            }
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        runCatching { context.startActivity(intent) }
            .onFailure { Log.w(TAG, "no contacts app: ${it.message}") }
    }
}
