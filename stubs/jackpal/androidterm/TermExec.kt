// Stand-in for the Android Terminal Emulator library's jackpal.androidterm.TermExec (its JNI
// process launcher), which no registry serves. Written from this app's callers: the command runs
// as a host process on the slave side of the pty the caller opened; device paths of the system
// shell and linker map to the host's shell.
package jackpal.androidterm

import android.os.ParcelFileDescriptor
import com.sun.jna.Library
import com.sun.jna.Native
import java.io.File
import java.lang.ProcessBuilder.Redirect
import java.util.concurrent.ConcurrentHashMap

object TermExec {
    private interface LibC : Library {
        fun grantpt(fd: Int): Int
        fun unlockpt(fd: Int): Int
        fun ptsname(fd: Int): String?
        fun ioctl(fd: Int, request: Long, arg: ShortArray): Int
        fun kill(pid: Int, sig: Int): Int
    }

    private val libc: LibC by lazy { Native.load("c", LibC::class.java) }
    private val processes = ConcurrentHashMap<Int, Process>()
    private const val TIOCSWINSZ = 0x5414L
    private const val hostShell = "/bin/sh"
    private val devicePaths = listOf("/system/bin/linker64", "/system/bin/linker", "/system/bin/sh")

    /** Starts [cmd] with [argv] (argv[0] included) on the pty of [ptmx]; returns its pid. */
    @JvmStatic
    fun createSubprocess(
        ptmx: ParcelFileDescriptor,
        cmd: String,
        cwd: String,
        argv: Array<String>,
        envp: Array<String>,
        rows: Int,
        cols: Int,
    ): Int {
        val fd = ptmx.fd
        check(libc.grantpt(fd) == 0 && libc.unlockpt(fd) == 0) { "pty unlock failed" }
        val slave = File(libc.ptsname(fd) ?: error("no pty slave"))
        setPtyWindowSize(fd, rows, cols, 0, 0)
        val command = mutableListOf<String>()
        if (cmd in devicePaths) {
            // The device shell (or the linker running its first argument) becomes the host shell;
            // a script it runs has the same device paths mapped in its text.
            command += hostShell
            val script = argv.getOrNull(1)?.let(::File)
            if (script != null && script.isFile && !script.readBytes().startsWith(ELF)) {
                command += listOf("-c", mapDevicePaths(script.readText()), script.path)
            } else {
                argv.getOrNull(1)?.let { command += it }
            }
            command += argv.drop(2)
        } else {
            command += cmd
            command += argv.drop(1)
        }
        val pb = ProcessBuilder(listOf("setsid", "-c") + command)
            .directory(File(cwd))
            .redirectInput(Redirect.from(slave))
            .redirectOutput(Redirect.appendTo(slave))
            .redirectError(Redirect.appendTo(slave))
        pb.environment().clear()
        envp.forEach { kv -> kv.indexOf('=').takeIf { it > 0 }?.let { pb.environment()[kv.take(it)] = kv.substring(it + 1) } }
        val process = pb.start()
        val pid = process.pid().toInt()
        processes[pid] = process
        return pid
    }

    /** Blocks until [pid] exits and returns its exit code. */
    @JvmStatic
    fun waitFor(pid: Int): Int {
        val process = processes[pid] ?: return -1
        return process.waitFor().also { processes.remove(pid) }
    }

    /** Sends [signal] to [pid] (a negative pid addresses the process group). */
    @JvmStatic
    fun sendSignal(pid: Int, signal: Int) {
        libc.kill(pid, signal)
    }

    @JvmStatic
    fun setPtyWindowSize(fd: Int, rows: Int, cols: Int, xpixel: Int, ypixel: Int) {
        libc.ioctl(fd, TIOCSWINSZ, shortArrayOf(rows.toShort(), cols.toShort(), xpixel.toShort(), ypixel.toShort()))
    }

    /** The host pty is UTF-8 already; kept for callers. */
    @Deprecated("UTF-8 is the pty's mode")
    @JvmStatic
    fun setPtyUTF8Mode(fd: Int, utf8: Boolean) = Unit

    private fun mapDevicePaths(text: String): String =
        devicePaths.fold(text) { t, p -> t.replace(p, hostShell) }

    private val ELF = byteArrayOf(0x7F, 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())

    private fun ByteArray.startsWith(head: ByteArray) =
        size >= head.size && head.indices.all { this[it] == head[it] }
}
