/*
 * Runs one queued vw request through VwCliBridge. A pending file under .rune-vw/req.d in the Rune
 * home marks a request whose arguments sit in the sibling args file, and the response, or an error
 * text, goes back through writeResponse. The AtomicBoolean lets only one drain run at a time, and
 * a caller that loses the race returns at once without waiting. processArgs skips the files and
 * runs the given arguments directly.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

object VwCliQueue {
    private val draining = AtomicBoolean(false)

    private fun home(context: Context): File = RunePaths.homeDir(context)

    private fun pendingFile(home: File): File =
        File(home, ".rune-vw/req.d/pending")

    private fun argsFile(home: File): File =
        File(home, ".rune-vw/req.d/args")

    fun drainPending(context: Context) {
        if (!draining.compareAndSet(false, true)) {
            return
        }
        try {
            val app = context.applicationContext
            val home = home(app)
            val pending = pendingFile(home)
            if (!pending.isFile) {
                return
            }
            val args = readArgs(argsFile(home))
            // The pending file is removed before execution so a later drain does not rerun this
            // request.
            pending.delete()
            val out = VwCliBridge.execute(app, args)
            VwCliBridge.writeResponse(home, out)
        } catch (e: Exception) {
            val app = context.applicationContext
            val home = home(app)
            val msg = e.message ?: e.javaClass.simpleName
            VwCliBridge.writeResponse(home, "vw: error: $msg")
            pendingFile(home).delete()
        } finally {
            draining.set(false)
        }
    }

    fun processArgs(context: Context, args: List<String>) {
        val home = home(context.applicationContext)
        VwCliBridge.writeResponse(home, VwCliBridge.execute(context.applicationContext, args))
    }

    private fun readArgs(file: File): List<String> {
        if (!file.isFile) {
            return emptyList()
        }
        return file.readLines()
            .map { it.trimEnd() }
            .filter { it.isNotEmpty() }
    }
}
