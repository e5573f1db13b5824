// Stand-in for the terminal library's jackpal.androidterm.emulatorview.UpdateCallback (no registry
// serves it): notified when a session's screen or mode changes.
package jackpal.androidterm.emulatorview

fun interface UpdateCallback {
    fun onUpdate()
}
