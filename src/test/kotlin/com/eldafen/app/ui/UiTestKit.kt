package com.eldafen.app.ui

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Composes [content] in a plain activity and reads or taps it through the semantics tree. */
class UiScreen(content: @Composable () -> Unit) {
    val activity: ComponentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    private val root: View = activity.window.decorView

    init {
        activity.setContent(content = content)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun nodes() = semanticsNodes(root)

    private fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()

    /** Every text on screen, in tree order. */
    fun texts(): List<String> = nodes().flatMap { texts(it) }

    /** Types [text] into the [index]-th text field on screen. */
    fun type(index: Int, text: String) {
        nodes().filter { it.config.contains(SemanticsActions.SetText) }[index]
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(text))
        idle()
    }

    /** Flips the [index]-th switch on screen. */
    fun toggle(index: Int) {
        nodes().filter { it.config.contains(SemanticsProperties.ToggleableState) }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }

    /** Taps the nearest clickable node that holds [text] (itself or merged from its children). */
    fun tap(text: String) {
        val hit = nodes().filter { it.config.contains(SemanticsActions.OnClick) }
            .first { n -> text in texts(n) || subtree(n).any { text in texts(it) } }
        hit.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}

private fun composeRoots(v: View): List<ViewRootForTest> =
    listOfNotNull(v as? ViewRootForTest) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { composeRoots(g.getChildAt(it)) } } ?: emptyList())

/** [n] and every node below it, in tree order. */
internal fun subtree(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { subtree(it) }

/** Every semantics node of the Compose views under [root], in tree order. */
internal fun semanticsNodes(root: View): List<SemanticsNode> =
    composeRoots(root).flatMap { subtree(it.semanticsOwner.rootSemanticsNode) }
