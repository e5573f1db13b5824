/*
 * Receives RUNE_VW_CLI broadcasts and runs the requested vw command on a separate thread, keeping
 * the broadcast open with goAsync until the work ends. Arguments come from the cmd extra or,
 * failing that, from an args file, and VwCliQueue.processArgs writes the response; any exception
 * becomes a "vw: error" response instead.
 */
package com.eldafen.app.engine.rune

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import java.io.File
import java.io.IOException

class VwCliReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent == null || intent.action != ACTION_CLI) {
            return
        }
        val app = context.applicationContext
        val home = RunePaths.homeDir(app)
        val pending = goAsync()
        Thread({
            try {
                val args = resolveArgs(intent, home)
                VwCliQueue.processArgs(app, args)
            } catch (e: Exception) {
                VwCliBridge.writeResponse(home, "vw: error: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                // finish must run on every path, or the pending broadcast is never completed.
                pending.finish()
            }
        }, "rune-vw-cli").start()
    }

    private fun resolveArgs(intent: Intent, home: File): List<String> {
        // A cmd extra wins over the queue's args file, which keeps the last vw request.
        val cmd = intent.getStringExtra(EXTRA_CMD)?.trim().orEmpty()
        if (cmd.isNotEmpty()) {
            // The command is split on whitespace with no quoting, so "sync  --all" gives ["sync",
            // "--all"].
            return cmd.split(Regex("\\s+")).filter { it.isNotEmpty() }
        }
        val canonicalPath = File(home, ".rune-vw/req.d/args").absolutePath
        val hintedPath = intent.getStringExtra(EXTRA_ARGS_FILE)
            ?.takeIf { it.isNotBlank() && isInsideHome(it, home) }
            ?: canonicalPath
        // Up to five reads with four 50 ms sleeps between them, about 200 ms in all, allow time
        // for the args file to be written.
        repeat(5) { attempt ->
            var fromFile = readArgsFile(hintedPath)
            if (fromFile.isEmpty()) {
                fromFile = readArgsFile(canonicalPath)
            }
            if (fromFile.isNotEmpty()) {
                return fromFile
            }
            if (attempt < 4) {
                Thread.sleep(50)
            }
        }
        return emptyList()
    }

    private fun isInsideHome(path: String, home: File): Boolean {
        return try {
            val base = home.canonicalPath
            val target = File(path).canonicalPath
            // Canonical paths resolve .. and symlinks, and the separator check keeps /data/homex
            // from matching home /data/home.
            target == base || target.startsWith(base.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    private fun readArgsFile(path: String): List<String> {
        val file = File(path)
        if (!file.isFile) {
            return emptyList()
        }
        return file.readLines()
            .map { it.trimEnd() }
            .filter { it.isNotEmpty() }
    }

    companion object {
        const val ACTION_CLI = "com.eldafen.RUNE_VW_CLI"
        const val EXTRA_CMD = "cmd"
        const val EXTRA_ARGS_FILE = "args_file"

        @Deprecated("Use receiverComponent(packageName)")
        const val RECEIVER_COMPONENT = "com.eldafen.app/com.eldafen.app.engine.rune.VwCliReceiver"

        fun receiverComponent(packageName: String): String =
            "$packageName/com.eldafen.app.engine.rune.VwCliReceiver"
    }
}
