package com.eldafen.app.ui.callgate

import android.content.Context
import com.eldafen.app.engine.callgate.CallGateContacts

/** Contact matches for the typeahead query, at most 12. */
internal fun contactTypeaheadSearch(context: Context, q: String): List<CallGateContacts.ContactHit> {
    // The search is capped at 12 hits to keep the typeahead list short.
    return CallGateContacts.search(context, q, 12)
}
