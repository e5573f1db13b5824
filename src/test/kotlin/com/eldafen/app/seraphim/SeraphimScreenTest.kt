package com.eldafen.app.seraphim

import android.Manifest.permission.READ_SMS
import android.Manifest.permission.REQUEST_INSTALL_PACKAGES
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.eldafen.app.ui.seraphim.SeraphimScreen
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SeraphimScreenTest {

    private lateinit var root: View

    private fun roots(v: View): List<ViewRootForTest> =
        listOfNotNull(v as? ViewRootForTest) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun nodes() = roots(root).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    private fun screenTexts() = nodes().flatMap { texts(it) }

    private fun waitFor(what: String, ok: (List<String>) -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok(screenTexts())) {
            assertTrue("$what: ${screenTexts()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    private fun tap(text: String) {
        nodes().first { it.config.contains(SemanticsActions.OnClick) && text in texts(it) }
            .config[SemanticsActions.OnClick].action!!.invoke()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    @Test
    fun appsAreListedByRiskAndSealIsRefusedWithoutALicence() {
        Fx.installApp("com.drop.helper", "Flash Helper", REQUEST_INSTALL_PACKAGES, SYSTEM_ALERT_WINDOW, READ_SMS, installer = "com.sketchy.market")
        Fx.installApp("com.drop.overlay", "Overlay", SYSTEM_ALERT_WINDOW, REQUEST_INSTALL_PACKAGES)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SeraphimScreen() }
        root = activity.window.decorView
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

        tap("Apps")
        tap("Scan apps")
        waitFor("scan") { "Overlay" in it }
        val shown = screenTexts()
        assertTrue(shown.toString(), shown.indexOf("Flash Helper") in 0 until shown.indexOf("Overlay"))

        tap("Seal")
        waitFor("refusal") { t -> t.any { it.startsWith("Locked") } }
        assertTrue(Fx.config().abyss_entries.isEmpty())
    }
}
