/*
 * Keeps a registry of shell sessions keyed by increasing integer ids, with one active session that
 * receives the UI's update callback. Every public mutator takes the single lock and updates the
 * map and active id. It moves the callback from the old active session to the new one, tells
 * RuneShellService to start, sync or stop, and rewrites sessions.snap. A background poller drains
 * VwCliQueue while sessions exist and is stopped when all close. The callback stored by attachUi
 * is handed to sessions created or switched to later.
 */
package com.eldafen.app.engine.rune

import android.content.Context
import android.util.Log
import jackpal.androidterm.emulatorview.UpdateCallback
import java.io.File

/**
 * Up to [MAX_SESSIONS] concurrent shell PTYs.
 * Foreground [RuneShellService] stays alive while any session runs.
 */
object RuneSessionManager {
    data class SessionInfo(val id: Int, val label: String, val running: Boolean)

    private val lock = Any()
    /**
     * Insertion order drives the positional S labels, so ids and labels can differ: ids 1 and 3
     * are listed as S1 and S2.
     */
    private val sessions = LinkedHashMap<Int, RuneShellSession>()
    /**
     * 0 means no active session, since ids start at 1.
     */
    private var activeId: Int = 0
    /**
     * Reset to 1 whenever the map becomes empty.
     */
    private var nextId: Int = 1
    /**
     * Remembered so sessions created, switched to or reset later get the same callback.
     */
    private var uiCallback: UpdateCallback? = null
    private var vwPoller: Thread? = null
    private const val TAG = "RuneSessionMgr"
    const val MAX_SESSIONS = 6

    /** Starts a background thread that drains [VwCliQueue] every 50 ms until interrupted. */
    private fun ensureVwPoller(app: Context) {
        // Returns early while a poller thread is alive, so repeated calls never start a second
        // poller.
        if (vwPoller?.isAlive == true) return
        vwPoller = Thread({
            while (!Thread.interrupted()) {
                try {
                    // Errors other than interruption are swallowed, so one failed drain does not
                    // end the loop.
                    VwCliQueue.drainPending(app)
                } catch (_: InterruptedException) {
                    break
                } catch (_: Exception) {
                }
                try {
                    // An interrupt during sleep throws here and clears the flag, so the loop must
                    // break rather than rely on the while check.
                    Thread.sleep(50L)
                } catch (_: InterruptedException) {
                    break
                }
            }
        }, "rune-vw-poller").also { it.start() }
    }

    private fun stopVwPoller() {
        // Only signals the thread; it does not wait for it to exit.
        vwPoller?.interrupt()
        vwPoller = null
    }

    fun listSessions(): List<SessionInfo> = synchronized(lock) {
        sessions.entries.mapIndexed { i, (id, s) ->
            SessionInfo(id, "S${i + 1}", s.isRunning)
        }
    }

    fun activeSessionId(): Int = synchronized(lock) { activeId }

    fun sessionCount(): Int = synchronized(lock) { sessions.size }

    fun acquireOrCreate(context: Context): RuneShellSession {
        val app = context.applicationContext
        synchronized(lock) {
            // Pruning first means a dead active session is replaced by the lowest live id, which
            // is then returned if running.
            pruneDeadLocked()
            val current = sessions[activeId]
            if (current != null && current.isRunning) {
                ensureVwPoller(app)
                writeSessionsSnapLocked(app)
                return current
            }
            return createSessionLocked(app)
        }
    }

    /** New tab requested. Enforces [MAX_SESSIONS] by reusing oldest when full. */
    fun createSession(context: Context): RuneShellSession {
        val app = context.applicationContext
        synchronized(lock) {
            pruneDeadLocked()
            if (sessions.size < MAX_SESSIONS) {
                return createSessionLocked(app)
            }
            Log.w(TAG, "Max sessions ($MAX_SESSIONS) — switching to oldest (no new PTY)")
            // When full, the lowest id is reused and no PTY is started; the map is non-empty here,
            // so the key exists and the !! below holds.
            val oldestId = sessions.keys.minOrNull() ?: sessions.keys.first()
            sessions[activeId]?.setUpdateCallback(null)
            activeId = oldestId
            val session = sessions[oldestId]!!
            uiCallback?.let { session.setUpdateCallback(it) }
            // sync rather than start, since no new session was created.
            RuneShellService.sync(app)
            writeSessionsSnapLocked(app)
            return session
        }
    }

    fun switchTo(context: Context, id: Int): RuneShellSession? {
        val app = context.applicationContext
        synchronized(lock) {
            // An unknown id returns null and changes nothing.
            val target = sessions[id] ?: return null
            // A dead target is removed and finished, but the active id stays unchanged.
            if (!target.isRunning) {
                sessions.remove(id)
                target.finish()
                writeSessionsSnapLocked(app)
                return null
            }
            // The old active session is detached first, so only the new one drives the UI.
            sessions[activeId]?.setUpdateCallback(null)
            activeId = id
            uiCallback?.let { target.setUpdateCallback(it) }
            RuneShellService.sync(app)
            ensureVwPoller(app)
            writeSessionsSnapLocked(app)
            Log.i(TAG, "Switched to session $id (RUNE_MULTI_SESSION_V1)")
            return target
        }
    }

    fun attachUi(callback: UpdateCallback) {
        synchronized(lock) {
            uiCallback = callback
            sessions[activeId]?.setUpdateCallback(callback)
        }
    }

    fun detachUi() {
        synchronized(lock) {
            sessions[activeId]?.setUpdateCallback(null)
            uiCallback = null
        }
    }

    fun resetSession(context: Context): RuneShellSession {
        val app = context.applicationContext
        synchronized(lock) {
            // Ako je aktivan, RESTART u istom session id-u (ne trošiti novi id).
            val targetId = if (activeId > 0) activeId else nextId.also { nextId++ }
            sessions[targetId]?.finish()
            sessions.remove(targetId)
            // Re-inserting after removal moves this id to the end of the map, so its label
            // changes: ids 1,2,3 with 1 reset list as 2,3,1, giving 1 the label S3.
            val newSession = RuneShellSession(app)
            sessions[targetId] = newSession
            activeId = targetId
            // Keeps nextId above every id in use.
            if (targetId >= nextId) nextId = targetId + 1
            uiCallback?.let { newSession.setUpdateCallback(it) }
            RuneShellService.sync(app)
            ensureVwPoller(app)
            writeSessionsSnapLocked(app)
            Log.i(TAG, "Session $targetId reset")
            return newSession
        }
    }

    /** Close ONLY active tab; never closes all. */
    fun closeSession(context: Context) {
        val app = context.applicationContext
        synchronized(lock) {
            val closeId = activeId
            sessions[closeId]?.finish()
            sessions.remove(closeId)
            // All remaining sessions are detached before the new active one gets the callback.
            sessions.values.forEach { it.setUpdateCallback(null) }
            // When the last session closes, state returns to its initial values and the service is
            // stopped.
            if (sessions.isEmpty()) {
                activeId = 0
                nextId = 1
                uiCallback = null
                stopVwPoller()
                RuneShellService.stop(app)
                writeSessionsSnapLocked(app)
                Log.i(TAG, "Last session closed; nextId reset")
                return
            }
            // The lowest remaining id becomes active.
            activeId = sessions.keys.minOrNull() ?: sessions.keys.first()
            uiCallback?.let { cb ->
                sessions[activeId]?.setUpdateCallback(cb)
            }
            RuneShellService.sync(app)
            writeSessionsSnapLocked(app)
            Log.i(TAG, "Closed session $closeId; active=$activeId (oldest remaining)")
        }
    }

    /** Sesije (PTY) bez RuneShellService.stop. */
    fun closeAllSessionsOnly() {
        synchronized(lock) {
            // runCatching lets every session be finished and the map cleared even if one finish
            // throws.
            sessions.values.forEach { runCatching { it.finish() } }
            sessions.clear()
            activeId = 0
            nextId = 1
            uiCallback = null
            stopVwPoller()
            Log.i(TAG, "All sessions finished (no service stop); nextId reset")
        }
    }

    fun closeAll(context: Context) {
        val app = context.applicationContext
        closeAllSessionsOnly()
        // The lock is taken again to write the now-empty snapshot, and the service is stopped
        // after the lock is released.
        synchronized(lock) {
            writeSessionsSnapLocked(app)
        }
        RuneShellService.stop(app)
        Log.i(TAG, "All sessions closed + service stop requested")
    }

    fun currentSession(): RuneShellSession? = synchronized(lock) {
        // A dead active session yields null here but is not pruned.
        sessions[activeId]?.takeIf { it.isRunning }
    }

    private fun createSessionLocked(app: Context): RuneShellSession {
        val session = RuneShellSession(app)
        // Post-increment: the session gets the current nextId, and the counter moves past it.
        val id = nextId++
        sessions[id] = session
        sessions[activeId]?.setUpdateCallback(null)
        activeId = id
        uiCallback?.let { session.setUpdateCallback(it) }
        // start is called for every newly created PTY.
        RuneShellService.start(app)
        ensureVwPoller(app)
        writeSessionsSnapLocked(app)
        Log.i(TAG, "Session $id created (RUNE_MULTI_SESSION_V1) count=${sessions.size}")
        return session
    }

    private fun pruneDeadLocked() {
        val dead = sessions.filterValues { !it.isRunning }.keys
        dead.forEach { sessions.remove(it) }
        // If the active id was removed, the lowest remaining id takes over.
        if (activeId !in sessions && sessions.isNotEmpty()) {
            activeId = sessions.keys.minOrNull() ?: sessions.keys.first()
        }
        if (sessions.isEmpty()) {
            activeId = 0
            nextId = 1
        }
    }

    /** Writes the session snapshot to .rune-vw/sessions.snap under the Rune home directory. */
    private fun writeSessionsSnapLocked(app: Context) {
        // Failures are only logged, so a write error never reaches the caller.
        runCatching {
            val dir = File(RunePaths.homeDir(app), ".rune-vw")
            dir.mkdirs()
            // tabs and ids are written in the same map order, so entries line up by position.
            val tabs = sessions.entries.mapIndexed { i, _ -> "S${i + 1}" }
            val body = buildString {
                appendLine("marker=RUNE_CONTROL_API_V1")
                appendLine("count=${sessions.size}")
                appendLine("active=$activeId")
                appendLine("tabs=${tabs.joinToString(",")}")
                appendLine("ids=${sessions.keys.joinToString(",")}")
                appendLine("max=$MAX_SESSIONS")
            }
            // writeText replaces the whole file on every call.
            File(dir, "sessions.snap").writeText(body)
        }.onFailure { Log.w(TAG, "sessions.snap write failed: ${it.message}") }
    }
}
