/*
 * Shows a one-time agreement gate as a centred, scrollable card holding a title, a feature
 * summary, the terms text, an all-caps warranty disclaimer, two buttons that open the legal pages
 * in an external viewer, and a decline/agree row. The only outside state it reads is the Context
 * from LocalContext. That one Context is used three ways: to launch view intents, to finish the
 * host activity on decline, and to hand to FirstRunAgreement.accept on agree. The caller hears
 * about agreement only through onAgreed, which runs after accept returns; declining never calls
 * it.
 */
package com.eldafen.app.ui.license

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.eldafen.app.ui.theme.VoidBlack
import com.eldafen.app.ui.theme.VoidDeepPurple
import com.eldafen.app.ui.theme.VoidDim
import com.eldafen.app.ui.theme.VoidGlowPurple
import com.eldafen.app.ui.theme.VoidNeonGreen

/**
 * First-run notice: product overview and AS-IS terms, with links to the Terms of Use and
 * Privacy Policy. Agreeing records acceptance; declining closes the hosting activity.
 */
@Composable
fun FirstRunNoticeScreen(onAgreed: () -> Unit) {
    // Read once per composition and captured by every click lambda below, so all buttons act on
    // the same Context the screen was composed with.
    val context = LocalContext.current
    // Shared by clip and border so the card's fill, its scrolled content and its outline all
    // follow the same 16dp corners.
    val shape = RoundedCornerShape(16.dp)

    // The outer 20dp padding keeps the card off the screen edges. Centre alignment only shows when
    // the card is shorter than the screen; a taller card fills the height and scrolls instead.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(VoidBlack)
            .padding(20.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Modifier order matters here. Padding comes before verticalScroll, so the 18/20dp inset
        // stays fixed while the text scrolls inside it. clip comes first, so scrolled content is
        // cut at the rounded corners rather than drawn past the border.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(VoidDeepPurple.copy(alpha = 0.55f))
                .border(1.dp, VoidGlowPurple.copy(alpha = 0.55f), shape)
                .padding(horizontal = 18.dp, vertical = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The title, the subtitle and the section heading use fillMaxWidth with centred text,
            // so they centre across the card. The body paragraphs have no fillMaxWidth or
            // alignment and stay start-aligned.
            Text(
                text = "†  VOID WALKER  †",
                color = VoidNeonGreen,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text = "Before you walk the Void",
                color = VoidGlowPurple,
                fontSize = 13.sp,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text =
                    "Great care has been taken to develop and test Void Walker. Welcome — armor, decoys, and optional power tools live in one app. No two phones are identical, so we cannot promise every OEM skin will behave the same.",
                color = VoidDim,
                fontSize = 12.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 17.sp,
            )
            // Drawn at 0.85 alpha of the accent green, so the feature list reads dimmer than the
            // title and the link buttons, which use it at full strength.
            Text(
                text =
                    "What you get: digital armor (tripwires, decoys, Demon log), Seraphim risk tools, optional Void Shield, and optional Rune shell. You confirm strong actions (Seal, Lake of Fire, Dust Sweep). Remote PC / mesh / SSH is optional — your gear, your setup when you want it. Armor works fine if you never use that path.",
                color = VoidNeonGreen.copy(alpha = 0.85f),
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 16.sp,
            )
            Text(
                text = "— Terms (please read) —",
                color = VoidGlowPurple,
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
            Text(
                text =
                    "Legal terms are separate from the product story. By tapping I AGREE you accept the Terms of Use and Privacy Policy (including AS-IS software and optional remote-access rules). Full text: legal-docs.example/terms.html and legal-docs.example/privacy.html",
                color = VoidDim,
                fontSize = 11.sp,
                fontFamily = FontFamily.Monospace,
                lineHeight = 15.sp,
            )

            // —— Product AS-IS notice (warranty + liability disclaimers) ——
            Text(
                text =
                    "THIS SOFTWARE IS PROVIDED \"AS IS\" AND ANY EXPRESS OR IMPLIED WARRANTIES, " +
                        "INCLUDING, BUT NOT LIMITED TO, THE IMPLIED WARRANTIES OF MERCHANTABILITY AND " +
                        "FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED. IN NO EVENT SHALL THE " +
                        "AUTHORS OR COPYRIGHT HOLDERS BE LIABLE FOR ANY DIRECT, INDIRECT, INCIDENTAL, " +
                        "SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES (INCLUDING, BUT NOT LIMITED TO, " +
                        "PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES; LOSS OF USE, DATA, OR PROFITS; " +
                        "BUSINESS INTERRUPTION; OR DAMAGES RELATED TO REMOTE ACCESS OR THIRD-PARTY " +
                        "TOOLS YOU CONFIGURE) HOWEVER CAUSED AND ON ANY THEORY OF LIABILITY, WHETHER " +
                        "IN CONTRACT, STRICT LIABILITY, OR TORT (INCLUDING NEGLIGENCE OR OTHERWISE) " +
                        "ARISING IN ANY WAY OUT OF THE USE OF THIS SOFTWARE, EVEN IF ADVISED OF THE " +
                        "POSSIBILITY OF SUCH DAMAGE.",
                color = VoidDim.copy(alpha = 0.9f),
                fontSize = 9.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                lineHeight = 13.sp,
            )

            // The two addresses are used only by the intent launches below. The visible paragraph
            // above repeats them as plain text, so editing one place does not update the other.
            val privacyUrl = "https://legal-docs.example/privacy.html"
            val termsUrl = "https://legal-docs.example/terms.html"
            // The button is left-aligned with Alignment.Start inside the Column. Without that, it
            // would inherit the Column's default start placement anyway, but the explicit align
            // keeps it pinned if the Column's horizontal alignment is ever changed.
            TextButton(
                onClick = {
                    runCatching {
                        // runCatching discards any exception from startActivity. For example, with
                        // no app able to handle ACTION_VIEW for the URI, the tap simply does
                        // nothing instead of crashing the screen.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl)))
                    }
                },
                modifier = Modifier.align(Alignment.Start),
            ) {
                Text("View Terms of Use", color = VoidNeonGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
            // The privacy button is composed only when the URL string is non-blank.
            if (privacyUrl.isNotBlank()) {
                TextButton(
                    onClick = {
                        runCatching {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(privacyUrl)))
                        }
                    },
                    modifier = Modifier.align(Alignment.Start),
                ) {
                    Text("View Privacy Policy", color = VoidNeonGreen, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
                }
            }

            // Adds 4dp on top of the Column's 12dp spacedBy gap, setting the action row slightly
            // further from the links than other items sit from each other.
            Spacer(Modifier.height(4.dp))
            // Arrangement.End packs both buttons to the right edge in declaration order, so I
            // AGREE ends up rightmost.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The safe cast means nothing happens when the composition's Context is not itself
                // an Activity. A ContextWrapper around an activity also fails the cast. When the
                // cast succeeds, finish closes the activity without calling onAgreed or accept.
                TextButton(onClick = { (context as? Activity)?.finish() }) {
                    Text("DECLINE / EXIT", color = VoidDim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                // accept is called before onAgreed, so whatever the caller does on agreement, such
                // as leaving this screen, happens after the acceptance call has returned. If
                // accept throws, onAgreed is not reached.
                TextButton(onClick = {
                    FirstRunAgreement.accept(context)
                    onAgreed()
                }) {
                    Text("I AGREE", color = VoidNeonGreen, fontSize = 13.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
                }
            }
        }
    }
}
