package com.eldafen.app.ui.callgate

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import com.eldafen.app.ui.MainActivity

/**
 * Launcher entry point for the Messages surface.
 *
 * Opens MainActivity on the call gate screen and closes itself.
 */
class MessagesActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Open MainActivity sms tab directly.
        val intent = Intent(this, MainActivity::class.java).apply {
            putExtra(MainActivity.EXTRA_OPEN_CALL_GATE, true)
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity, which receives the extra
            // through onNewIntent rather than opening a second copy.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        startActivity(intent)
        finish()
    }
}
