package com.eldafen.app.start

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.eldafen.app.ui.MainActivity
import com.eldafen.app.ui.semanticsNodes
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

/**
 * The start: Robolectric plays the host. The manifest's application starts, [MainActivity] is
 * launched with the extras of `-Dvw.extras=key=value,...` (numbers become Int extras,
 * true/false Boolean ones), the main looper runs, and the steps of `-Dvw.steps` are applied in
 * order, separated by `;`:
 * `tap:TEXT` (clicks the element showing TEXT), `type:TEXT` (types into the first text field),
 * `wait:MS` (advances the clock), `back`. The texts on screen are printed after each step.
 *
 *     mvn -B -q test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false \
 *         -Dvw.steps='wait:5000;tap:I AGREE;type:VW-F-AB12-CD34-EF567;tap:ACTIVATE LICENSE;wait:1000'
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
class AppLauncher {
    @Test
    fun run() {
        val screens = launch(System.getProperty("vw.extras").orEmpty(), System.getProperty("vw.steps").orEmpty())
        screens.forEach { (step, texts) -> println("== $step\n" + texts.joinToString("\n") { "  $it" }) }
    }

    companion object {
        /** Runs the app as [AppLauncher] describes; gives each step with the texts shown after it. */
        fun launch(extras: String, steps: String): List<Pair<String, List<String>>> {
            val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            extras.split(',').map { it.trim() }.filter { it.contains('=') }.forEach { pair ->
                val (key, value) = pair.split('=', limit = 2)
                when {
                    value.toIntOrNull() != null -> intent.putExtra(key, value.toInt())
                    value == "true" || value == "false" -> intent.putExtra(key, value.toBoolean())
                    else -> intent.putExtra(key, value)
                }
            }
            val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            val activity = controller.get()
            val looper = shadowOf(Looper.getMainLooper())
            looper.idle()
            val out = mutableListOf("start" to texts(activity))
            for (step in steps.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
                val verb = step.substringBefore(':')
                val arg = step.substringAfter(':', "")
                when (verb) {
                    "tap" -> nodes(activity).firstOrNull { arg in texts(it) && it.hasClick() }
                        ?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
                        ?: nodes(activity).firstOrNull { arg in texts(it) }?.let { clickableAncestor(it) }
                            ?.config?.get(SemanticsActions.OnClick)?.action?.invoke()
                        ?: error("nothing to tap shows \"$arg\"; on screen: ${texts(activity)}")
                    "type" -> nodes(activity).firstOrNull { it.config.contains(SemanticsActions.SetText) }
                        ?.config?.get(SemanticsActions.SetText)?.action?.invoke(AnnotatedString(arg))
                        ?: error("no text field on screen")
                    // A user waits in real time; the looper's clock moves with it.
                    "wait" -> repeat((arg.toLong() / 100).toInt()) {
                        Thread.sleep(100)
                        looper.idleFor(Duration.ofMillis(100))
                    }
                    "back" -> activity.onBackPressedDispatcher.onBackPressed()
                    else -> error("unknown step \"$step\"")
                }
                looper.idleFor(Duration.ofMillis(100))
                out += step to if (activity.isFinishing) listOf("(activity finished)") else texts(activity)
            }
            return out
        }

        private fun SemanticsNode.hasClick() = config.contains(SemanticsActions.OnClick)

        private fun clickableAncestor(node: SemanticsNode): SemanticsNode? {
            var n: SemanticsNode? = node
            while (n != null && !n.hasClick()) n = n.parent
            return n
        }

        private fun nodes(activity: Activity): List<SemanticsNode> = semanticsNodes(activity.window.decorView)

        private fun texts(n: SemanticsNode): List<String> =
            (n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
                listOfNotNull(n.config.getOrNull(SemanticsProperties.EditableText)?.text)

        /** The texts on screen, in tree order. */
        fun texts(activity: Activity): List<String> = nodes(activity).flatMap { texts(it) }
    }
}
