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

    private fun roots(v: View): List<ViewRootForTest> =
        listOfNotNull(v as? ViewRootForTest) +
            ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } } ?: emptyList())

    private fun all(n: SemanticsNode): List<SemanticsNode> = listOf(n) + n.children.flatMap { all(it) }

    private fun nodes() = roots(root).flatMap { all(it.semanticsOwner.rootSemanticsNode) }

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
            .first { n -> text in texts(n) || all(n).any { text in texts(it) } }
        hit.config[SemanticsActions.OnClick].action!!.invoke()
        idle()
    }
}
