/*
 * Shows the full-screen panic page. launch builds the intent carrying the canary label. onCreate
 * reads that label, trims it, and draws a headline followed by three buttons, each of which hands
 * off to a LockdownHelper call. Close only finishes this activity.
 */
package com.eldafen.app.ui.panic

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.domain.LockdownHelper
import com.eldafen.app.ui.theme.EldaFenTheme
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidRed

/**
 * Full-screen panic page shown on top after [LockdownHelper.fullPanic]: Void Walker is stopped,
 * and the user cuts the link through the system panels.
 */
class PanicLockdownActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only the text before " (live:" is kept, then trimmed, so "Front door (live: 3)" becomes
        // "Front door". A label without that marker is just trimmed, and a missing extra gives
        // null.
        val canary = intent.getStringExtra(EXTRA_CANARY)?.substringBefore(" (live:")?.trim()
        setContent {
            EldaFenTheme {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(VoidBlack)
                        .padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "FULL PANIC",
                        color = VoidRed,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                    )
                    // A null label falls back to the word "Tripwire" in the headline.
                    Text(
                        "${canary ?: "Tripwire"} tripped. Void Walker stopped and background apps trimmed.",
                        color = VoidDim,
                        fontFamily = FontFamily.Monospace,
                    )
                    // Each button passes this activity as the context for the helper.
                    PanicButton("Airplane mode") { LockdownHelper.openAirplaneModeSettings(this@PanicLockdownActivity) }
                    PanicButton("Wi-Fi off") { LockdownHelper.openWifiPanel(this@PanicLockdownActivity) }
                    PanicButton("Mobile data off") { LockdownHelper.openMobileDataPanel(this@PanicLockdownActivity) }
                    // Close just finishes this page; it makes no other call.
                    OutlinedButton(onClick = { finish() }, modifier = Modifier.fillMaxWidth()) {
                        Text("Close", fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }

    @Composable
    private fun PanicButton(label: String, onClick: () -> Unit) {
        Button(
            onClick = onClick,
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = VoidRed, contentColor = VoidBlack),
        ) {
            Text(label, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold)
        }
    }

    companion object {
        /**
         * Both launch and onCreate use this key, so the label only arrives if the two stay in
         * step.
         */
        const val EXTRA_CANARY = "canary_label"

        fun launch(context: Context, canaryLabel: String?) {
            // With FLAG_ACTIVITY_CLEAR_TOP, if a panic page is already on the stack, everything
            // above it is cleared. Under the standard launch mode, that existing page is finished
            // and recreated with the new label.
            val i = Intent(context, PanicLockdownActivity::class.java)
                .putExtra(EXTRA_CANARY, canaryLabel)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            // Receivers and services need a new task to start an activity.
            if (context !is Activity) i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // runCatching swallows a failed start, so the caller gets no sign that the page did
            // not open.
            runCatching { context.startActivity(i) }
        }
    }
}
