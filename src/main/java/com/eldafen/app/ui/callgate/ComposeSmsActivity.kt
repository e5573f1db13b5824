package com.eldafen.app.ui.callgate

import android.os.Bundle
import androidx.activity.ComponentActivity
import com.eldafen.app.engine.callgate.CallGateInbox

/**
 * Compose-SMS entry point.
 *
 * Forwards to the inbox and closes itself.
 */
class ComposeSmsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The inbox is launched before finish(), so this activity never stays on the back stack.
        startActivity(CallGateInbox.openInboxIntent(this))
        finish()
    }
}
