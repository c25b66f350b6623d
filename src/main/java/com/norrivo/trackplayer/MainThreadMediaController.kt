/*
 * Serializes all use of one Media3 MediaController onto the main thread. connect starts an
 * attempt, and once the controller future completes, drainCommands runs the configure step, then
 * the queued commands in order, then reports readiness through the connected callback. Public
 * entry points either assert the main thread or hop onto it, and each async callback first checks
 * that its Connection is still the current attempt, so late results from a replaced attempt are
 * ignored. A 10-second timeout covers the span from connect until configuration succeeds, and fail
 * or release tears all state down.
 */
package com.norrivo.trackplayer

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log

import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executor
import java.util.concurrent.FutureTask

import kotlin.collections.ArrayDeque

internal class MainThreadMediaController(
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val onConnectionFailure: (String) -> Unit = {},
) {
    // State for one connect attempt; configured turns true when the configure future succeeds, and
    // ready turns true only after that and after the queue has drained, just before connected is
    // called.
    class Connection(
        val configure: (MediaController) -> ListenableFuture<SessionResult>,
        val connected: (MediaController) -> Unit,
        val disconnected: () -> Unit,
    ) {
        /**
         * Kept so releaseConnection can cancel the pending future when no controller has arrived
         * yet.
         */
        var future: ListenableFuture<*>? = null
        var controller: MediaController? = null
        var configured = false
        var ready = false
    }

    // playerCommand marks commands whose effects are awaited through AWAIT_PLAYER_COMMANDS before
    // any later non-player command runs or readiness is reported.
    class Command(
        val operation: String,
        val playerCommand: Boolean,
        val block: (MediaController) -> Unit,
    )

    private var controller: MediaController? = null
    private var attempt: Connection? = null
    // Non-null only while a queued destroy is pending; work arriving through runAfterDestroy in
    // that window is parked here and replayed by release.
    private var afterDestroy: ArrayDeque<() -> Unit>? = null
    private val commands = ArrayDeque<Command>()
    // True while a configure or await future is outstanding, which stops drainCommands so only one
    // such step is in flight; plain command execution never sets it.
    private var commandRunning = false
    // Set whenever a player command has run since the last await round trip.
    private var playerCommandsPending = false
    // Resolves to this class's own run, so future listeners execute on the main thread, inline if
    // already there and otherwise posted.
    private val mainExecutor = Executor { runnable -> run { runnable.run() } }
    private val timeout = Runnable { fail("Controller startup timed out") }

    fun connect(
        connect: (MediaController.Listener) -> ListenableFuture<MediaController>,
        configure: (MediaController) -> ListenableFuture<SessionResult>,
        connected: (MediaController) -> Unit,
        disconnected: () -> Unit,
    ) {
        assertMainThread()
        // Any previous attempt is torn down first, with its disconnected callback, so at most one
        // Connection is current.
        release()
        val connection = Connection(configure, connected, disconnected)
        attempt = connection
        // Stays armed until configuration succeeds, not merely until the controller connects.
        mainHandler.postDelayed(timeout, 10000L)
        try {
            val future = connect(
                object : MediaController.Listener {
                    override fun onDisconnected(controller: MediaController) {
                        if (this@MainThreadMediaController.attempt === connection) {
                            fail("Controller disconnected")
                        }
                    }
                },
            )
            connection.future = future
            future.addListener(
                {
                    try {
                        val controller = future.get()
                        connection.controller = controller
                        // A newer connect or a release happened while this future was pending;
                        // nothing else holds the late controller, so it is released here.
                        if (this@MainThreadMediaController.attempt !== connection) {
                            releaseConnection(connection)
                            return@addListener
                        }
                        this@MainThreadMediaController.controller = controller
                        drainCommands()
                    } catch (error: Exception) {
                        if (this@MainThreadMediaController.attempt === connection) {
                            fail("Controller connection failed", error)
                        }
                    }
                },
                mainExecutor,
            )
        } catch (error: Exception) {
            fail("Controller connection failed", error)
        }
    }

    // All shared state is cleared before callbacks run; afterDestroy is nulled first so each
    // finisher's runAfterDestroy call runs its block directly instead of parking it again.
    fun release() {
        assertMainThread()
        mainHandler.removeCallbacks(timeout)
        val finishers = afterDestroy
        afterDestroy = null
        val current = attempt
        attempt = null
        controller = null
        commands.clear()
        commandRunning = false
        playerCommandsPending = false
        if (current !== null) {
            current.disconnected()
            releaseConnection(current)
        }
        finishers?.forEach { it() }
    }

    private fun releaseConnection(connection: Connection) {
        val controller = connection.controller
        if (controller !== null) {
            controller.release()
        } else {
            connection.future?.cancel(false)
        }
    }

    // Unlike get and sync, this passes the raw controller field, which is set as soon as the
    // controller connects, before configuration and readiness.
    fun run(block: (MediaController?) -> Unit) {
        if (isMainThread()) {
            block(controller)
        } else {
            mainHandler.post { block(controller) }
        }
    }

    // The parked finisher re-enters this method, so the block runs only after release has cleared
    // afterDestroy.
    fun runAfterDestroy(block: (MediaController?) -> Unit) {
        run {
            val finishers = afterDestroy
            if (finishers === null) {
                block(it)
            } else {
                finishers.addLast { runAfterDestroy(block) }
            }
        }
    }

    // With a ready connection, destroy is queued as a non-player command, so earlier commands and
    // any pending await finish before release; otherwise it releases at once.
    fun destroy() {
        runAfterDestroy {
            if (attempt?.ready == true) {
                afterDestroy = ArrayDeque()
                commands.addLast(Command("destroy", false) { release() })
                drainCommands()
            } else {
                release()
            }
        }
    }

    fun enqueue(
        operation: String,
        playerCommand: Boolean = false,
        block: (MediaController) -> Unit,
    ) {
        runAfterDestroy {
            val current = attempt
            if (current === null) {
                Log.w("TrackPlayer", "Dropping command without a controller connection")
                return@runAfterDestroy
            }
            val command = Command(operation, playerCommand, block)
            // Once ready, player commands skip the queue and run immediately, only setting
            // playerCommandsPending.
            if (current.ready && playerCommand) {
                execute(command, checkNotNull(controller))
                return@runAfterDestroy
            }
            commands.addLast(command)
            drainCommands()
        }
    }

    // Returns whenever an async step sets commandRunning; awaitResult clears the flag and calls
    // back in here when that step completes.
    private fun drainCommands() {
        val media = controller ?: return
        val current = attempt ?: return
        if (commandRunning) return
        if (!current.configured) {
            commandRunning = true
            try {
                awaitResult(current, current.configure(media), requireSuccess = true) {
                    current.configured = true
                    mainHandler.removeCallbacks(timeout)
                }
            } catch (error: Exception) {
                fail("Controller configuration failed", error)
            }
            return
        }
        while (attempt === current && !commandRunning) {
            val command = commands.firstOrNull()
            // Let the session finish pending player commands before a non-player command runs or readiness is reported.
            if (
                playerCommandsPending &&
                (command === null || !command.playerCommand) &&
                (command !== null || !current.ready)
            ) {
                // Example: with queue [A player, B non-player], A runs and sets the flag; on the
                // next pass B is at the head, so the await is sent and B runs only after its
                // result. With an empty queue after readiness, no await is sent.
                playerCommandsPending = false
                commandRunning = true
                mainHandler.post {
                    if (attempt === current) {
                        try {
                            val future =
                                media.sendCustomCommand(
                                    SessionCommand(
                                        "com.norrivo.trackplayer.AWAIT_PLAYER_COMMANDS",
                                        Bundle.EMPTY,
                                    ),
                                    Bundle.EMPTY,
                                )
                            awaitResult(current, future, requireSuccess = false) { }
                        } catch (error: Exception) {
                            // A send failure is only logged; draining continues without the
                            // barrier.
                            Log.e("TrackPlayer", "Controller awaitPlayerCommands failed", error)
                            commandRunning = false
                            drainCommands()
                        }
                    }
                }
                return
            }
            if (command !== null) {
                commands.removeFirst()
                execute(command, media)
                continue
            }
            if (!current.ready) {
                current.ready = true
                current.connected(media)
            }
            return
        }
    }

    private fun execute(
        command: Command,
        media: MediaController,
    ) {
        // Set before block runs, so it stays set even if block throws; errors are logged and
        // swallowed so the queue keeps moving.
        if (command.playerCommand) playerCommandsPending = true
        try {
            command.block(media)
        } catch (error: Exception) {
            Log.e("TrackPlayer", "Controller ${command.operation} failed", error)
        }
    }

    // A disconnected result fails the attempt in both modes; any other non-success throws from
    // check, which fails the attempt when requireSuccess and is only logged otherwise, before
    // draining resumes.
    private fun awaitResult(
        connection: Connection,
        future: ListenableFuture<SessionResult>,
        requireSuccess: Boolean,
        onComplete: () -> Unit,
    ) {
        future.addListener(
            {
                if (attempt !== connection) return@addListener
                val operation =
                    if (requireSuccess) "configuration" else "awaitPlayerCommands"
                try {
                    val result = future.get()
                    if (result.resultCode == SessionResult.RESULT_ERROR_SESSION_DISCONNECTED) {
                        fail("Controller $operation disconnected")
                        return@addListener
                    }
                    check(result.resultCode == SessionResult.RESULT_SUCCESS) {
                        "Session result: ${result.resultCode}"
                    }
                } catch (error: Exception) {
                    if (requireSuccess) {
                        fail("Controller $operation failed", error)
                        return@addListener
                    }
                    Log.e("TrackPlayer", "Controller $operation failed", error)
                }
                onComplete()
                commandRunning = false
                drainCommands()
            },
            mainExecutor,
        )
    }

    private fun fail(
        message: String,
        error: Exception? = null,
    ) {
        Log.e("TrackPlayer", message, error)
        release()
        // Example: "Controller connection failed" with error message "boom" reports "Controller
        // connection failed: boom"; without an error, only the message is reported.
        onConnectionFailure(listOfNotNull(message, error?.message).joinToString(": "))
    }

    // Off the main thread, this blocks the caller until the main looper runs the task; exceptions
    // from block surface from get wrapped in ExecutionException.
    fun <T> sync(block: (MediaController?) -> T): T {
        if (isMainThread()) return block(get())
        val result = FutureTask { block(get()) }
        mainHandler.post(result)
        return result.get()
    }

    fun get(): MediaController? {
        assertMainThread()
        // Null until the attempt is ready, even when a controller has already connected.
        return if (attempt?.ready == true) controller else null
    }

    private fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

    private fun assertMainThread() {
        check(isMainThread()) { "MediaController must be accessed from the main thread" }
    }
}
