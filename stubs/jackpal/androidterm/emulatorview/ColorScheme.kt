// Stand-in for the terminal library's jackpal.androidterm.emulatorview.ColorScheme (no registry
// serves it): the four colours a session is given.
package jackpal.androidterm.emulatorview

class ColorScheme(
    val foreColor: Int,
    val backColor: Int,
    val cursorForeColor: Int,
    val cursorBackColor: Int,
)
