/*
 * Starts the React Native runtime on demand, so that queued playback events or a library-root
 * request can reach JavaScript when no React context exists yet. Every public entry point hops to
 * the main looper, and all state is read and written there. Each boot attempt gets a fresh id and
 * a wake lock, plus a timeout timer and a driver callback that both check that id. A failed first
 * attempt enters a cooldown and is followed by one retry. A failed second attempt marks the
 * coordinator exhausted, and from then on only a later library-root request can start a new
 * attempt.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.annotation.VisibleForTesting
import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference

object ReactRuntimeBootCoordinator {
    /**
     * Used both as the wait between attempt 1 and attempt 2 and as the minimum gap after
     * exhaustion before a library-root request may restart.
     */
    const val COOLDOWN_MS = 30_000L
    /**
     * Bounds both the wake lock and the stall timer for one attempt.
     */
    const val BOOT_TIMEOUT_MS = 30_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    private var state: RuntimeBootState = RuntimeBootState.IDLE
    /**
     * Increases with every attempt and is never reused, so callbacks from an older attempt can be
     * told apart from the current one.
     */
    private var nextAttemptId = 1L
    private var pendingLibraryRootDemand = false
    /**
     * Used only to tag the "running" diagnostic.
     */
    private var lastAttemptNumber = 0
    private var warnedMissingReactHost = false
    private var exhaustedAtMs: Long? = null
    private var lastDemand: RuntimeBootDemand? = null
    /**
     * Held weakly so the coordinator does not keep a torn-down React context alive; it prevents
     * runtimeReady firing twice for the same instance.
     */
    private var readyContext: WeakReference<ReactApplicationContext>? = null

    @VisibleForTesting internal var monotonicClock: () -> Long = { SystemClock.elapsedRealtime() }
    @VisibleForTesting internal var bootDriver: RuntimeBootDriver = ApplicationRuntimeBootDriver()
    @VisibleForTesting internal var wakeLockOwner: RuntimeBootWakeLockOwner = AndroidRuntimeBootWakeLockOwner()
    @VisibleForTesting internal var contextProvider: (Context) -> ReactApplicationContext? = EventBroker::currentReactContext
    @VisibleForTesting internal var optInProvider: (Context) -> Boolean = { context -> PlayerConfig().load(context).autoStartJs }
    @VisibleForTesting internal var freshBacklogProvider: () -> Boolean = EventBroker::hasFreshBacklog
    @VisibleForTesting internal var runtimeReady: (ReactApplicationContext) -> Unit = EventBroker::onBootRuntimeReady

    fun ensureRuntime(context: Context) {
        val appContext = context.applicationContext
        onMain { ensureRuntimeOnMain(appContext, RuntimeBootDemand.PLAYBACK_EVENT_BACKLOG) }
    }

    fun requestLibraryRootRuntime(context: Context) {
        val appContext = context.applicationContext
        // Always posted, even when already on main, so the work runs after the caller's current
        // main-thread task.
        mainHandler.post { ensureRuntimeOnMain(appContext, RuntimeBootDemand.LIBRARY_ROOT) }
    }

    fun onReactContextAvailable(context: ReactApplicationContext) {
        onMain { becomeRunning(context) }
    }

    private fun ensureRuntimeOnMain(context: Context, demand: RuntimeBootDemand?) {
        check(Looper.myLooper() == Looper.getMainLooper())
        contextProvider(context)?.let { becomeRunning(it); return }
        // Cleared so that the next context to come up is reported through runtimeReady again, even
        // if it is the same object.
        readyContext = null

        if (!optInProvider(context)) return
        // The flag stays set until a runtime is running, so the demand also carries over to
        // attempts that cooldown retries start later.
        if (demand == RuntimeBootDemand.LIBRARY_ROOT) pendingLibraryRootDemand = true
        if (effectiveDemand() == null) return
        when (state) {
            RuntimeBootState.IDLE -> startAttempt(context, 1)
            is RuntimeBootState.COOLDOWN -> if (monotonicClock() >= (state as RuntimeBootState.COOLDOWN).eligibleAtMs) startAttempt(context, 2)
            RuntimeBootState.EXHAUSTED -> {
                // Only a library-root request may retry after exhaustion, and only once the cooldown has passed
                if (demand != RuntimeBootDemand.LIBRARY_ROOT) return
                val exhaustedAt = exhaustedAtMs
                if (exhaustedAt == null || monotonicClock() - exhaustedAt < COOLDOWN_MS) return
                exhaustedAtMs = null
                startAttempt(context, 1)
            }
            is RuntimeBootState.STARTING -> return
        }
    }

    /**
     * A pending library-root demand takes precedence over a backlog; with neither, no attempt is
     * made.
     */
    private fun effectiveDemand(): RuntimeBootDemand? = when {
        pendingLibraryRootDemand -> RuntimeBootDemand.LIBRARY_ROOT
        freshBacklogProvider() -> RuntimeBootDemand.PLAYBACK_EVENT_BACKLOG
        else -> null
    }

    private fun startAttempt(context: Context, attemptNumber: Int) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The checks are repeated because a cooldown retry can reach here long after the original
        // request.
        contextProvider(context)?.let { becomeRunning(it); return }
        if (!optInProvider(context)) return
        val demand = effectiveDemand() ?: return
        if (!bootDriver.isSupported(context)) {
            if (!warnedMissingReactHost) {
                warnedMissingReactHost = true
                Log.w("TrackPlayer", "RNTP cold-start boot requires the bridgeless ReactHost on the Application; skipping boot")
            }
            return
        }

        val attemptId = nextAttemptId++
        state = RuntimeBootState.STARTING(attemptId)
        lastAttemptNumber = attemptNumber
        lastDemand = demand
        // The state is already STARTING with this id, so a failing acquire is handled as a normal
        // faulted result of this attempt.
        try { wakeLockOwner.acquire(context, BOOT_TIMEOUT_MS) } catch (error: RuntimeException) {
            onAttemptResult(context, attemptId, attemptNumber, demand, RuntimeBootResult.Faulted(error))
            return
        }
        NativePlaybackDiagnostics.boot(context, attemptNumber, "starting", demand)
        mainHandler.postDelayed({ onAttemptTimeout(context, attemptId, attemptNumber, demand) }, BOOT_TIMEOUT_MS)
        try {
            // The driver may report from any thread, so its result is brought back to main before
            // any state is touched.
            bootDriver.start(context) { result -> onMain { onAttemptResult(context, attemptId, attemptNumber, demand, result) } }
        } catch (error: Exception) {
            onAttemptResult(context, attemptId, attemptNumber, demand, RuntimeBootResult.Faulted(error))
        }
    }

    private fun onAttemptResult(context: Context, attemptId: Long, attemptNumber: Int, demand: RuntimeBootDemand, result: RuntimeBootResult) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val runningContext = when (result) {
            is RuntimeBootResult.Completed -> result.context?.takeIf { it.hasActiveReactInstance() }
                ?: contextProvider(context)
            else -> contextProvider(context)
        }
        if (runningContext != null) {
            becomeRunning(runningContext)
            // becomeRunning leaves STARTING untouched, so this line returns the state to IDLE, but
            // only if no newer attempt has begun.
            if ((state as? RuntimeBootState.STARTING)?.attemptId == attemptId) state = RuntimeBootState.IDLE
            return
        }
        // A result from an older attempt that produced no context must not fail or retry the
        // current attempt.
        if ((state as? RuntimeBootState.STARTING)?.attemptId != attemptId) {
            NativePlaybackDiagnostics.boot(context, attemptNumber, "stale-callback", demand)
            return
        }
        wakeLockOwner.release()
        when (result) {
            is RuntimeBootResult.Completed -> failAttempt(context, attemptId, attemptNumber, demand, "no-context", null)
            is RuntimeBootResult.Faulted -> failAttempt(context, attemptId, attemptNumber, demand, "faulted", result.error)
            RuntimeBootResult.Cancelled -> failAttempt(context, attemptId, attemptNumber, demand, "cancelled", null)
        }
    }

    private fun failAttempt(context: Context, attemptId: Long, attemptNumber: Int, demand: RuntimeBootDemand, reason: String, error: Throwable?) {
        NativePlaybackDiagnostics.boot(context, attemptNumber, reason, demand, error)
        if (attemptNumber == 1) {
            val eligibleAt = monotonicClock() + COOLDOWN_MS
            state = RuntimeBootState.COOLDOWN(attemptId, eligibleAt)
            mainHandler.postDelayed({
                // The retry runs only if no success or newer failure has replaced this cooldown. A
                // null demand means only the pending flag or a fresh backlog can trigger attempt
                // 2.
                if ((state as? RuntimeBootState.COOLDOWN)?.failedAttemptId == attemptId) ensureRuntimeOnMain(context, null)
            }, COOLDOWN_MS)
        } else {
            state = RuntimeBootState.EXHAUSTED
            exhaustedAtMs = monotonicClock()
            NativePlaybackDiagnostics.boot(context, attemptNumber, "exhausted", demand)
        }
    }

    private fun onAttemptTimeout(context: Context, attemptId: Long, attemptNumber: Int, demand: RuntimeBootDemand) {
        check(Looper.myLooper() == Looper.getMainLooper())
        val runningContext = contextProvider(context)
        if (runningContext != null) { becomeRunning(runningContext); return }
        // The state is left as STARTING, so a late driver result for this attempt is still
        // handled; only the wake lock is given up here.
        if ((state as? RuntimeBootState.STARTING)?.attemptId != attemptId) return
        wakeLockOwner.release()
        NativePlaybackDiagnostics.boot(context, attemptNumber, "stalled", demand)
    }

    private fun becomeRunning(context: ReactApplicationContext) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (!context.hasActiveReactInstance()) return
        // During an attempt the wake lock is released here, and the caller resets the state.
        // Otherwise any cooldown or exhaustion is cleared back to IDLE.
        if (state is RuntimeBootState.STARTING) wakeLockOwner.release() else state = RuntimeBootState.IDLE
        pendingLibraryRootDemand = false
        exhaustedAtMs = null
        if (readyContext?.get() === context) return
        readyContext = WeakReference(context)
        runtimeReady(context)
        NativePlaybackDiagnostics.boot(context.applicationContext, lastAttemptNumber, "running", lastDemand)
    }

    private fun onMain(block: () -> Unit) {
        // Runs inline when already on main, so the caller sees the state change before this
        // returns.
        if (Looper.myLooper() === Looper.getMainLooper()) block() else mainHandler.post(block)
    }

    @VisibleForTesting internal fun attemptNumberForDiagnostics(): Int = lastAttemptNumber

    @VisibleForTesting internal fun resetForTesting() {
        wakeLockOwner.release(); state = RuntimeBootState.IDLE; nextAttemptId = 1L; pendingLibraryRootDemand = false
        lastAttemptNumber = 0; warnedMissingReactHost = false; exhaustedAtMs = null; lastDemand = null
        // Drops pending timeout and cooldown callbacks so they cannot act on the freshly reset
        // state.
        mainHandler.removeCallbacksAndMessages(null); readyContext = null
        monotonicClock = { SystemClock.elapsedRealtime() }; bootDriver = ApplicationRuntimeBootDriver()
        wakeLockOwner = AndroidRuntimeBootWakeLockOwner(); contextProvider = EventBroker::currentReactContext
        optInProvider = { context -> PlayerConfig().load(context).autoStartJs }
        freshBacklogProvider = EventBroker::hasFreshBacklog; runtimeReady = EventBroker::onBootRuntimeReady
    }
}
