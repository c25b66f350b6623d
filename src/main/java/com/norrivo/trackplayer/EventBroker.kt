/*
 * Routes playback events from native code to the React Native JavaScript side, doing all of its
 * bookkeeping on the main looper. submit() puts each event on a queue and schedules drain(). When
 * a React context exists, drain() either emits the event straight to the JS event emitter or
 * starts a headless JS task for it. Without a context, events go to a backlog that is limited in
 * size and age; remote commands are dropped, and browse refreshes share a single slot. A partial
 * wake lock is held until the latest deadline among running headless tasks, and a task ends either
 * through its completion token or through the task-context finish callback. The internal function
 * fields let tests swap the clock, the task starter and the wake lock calls, and resetForTesting
 * restores them.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import com.norrivo.trackplayer.extensions.writableMapOf
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.WritableMap
import com.facebook.react.common.LifecycleState
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.facebook.react.jstasks.HeadlessJsTaskEventListener
import com.facebook.react.modules.core.DeviceEventManagerModule
import java.lang.ref.WeakReference
import java.util.UUID
import java.util.WeakHashMap
import kotlin.collections.ArrayDeque

object EventBroker {
    /**
     * Bookkeeping kept for each HeadlessJsTaskContext. activeTaskDeadlines maps a task id to its
     * wake deadline on the monotonic clock. taskIdsByToken maps the token sent in the task data
     * back to that task id, so JS can complete a task by token alone.
     */
    class HeadlessTaskRecord : HeadlessJsTaskEventListener {
        val activeTaskDeadlines = mutableMapOf<Int, Long>()
        val taskIdsByToken = mutableMapOf<String, Int>()

        override fun onHeadlessJsTaskStart(taskId: Int) = Unit

        /**
         * Delegates to finishHeadlessTask, which clears this record's entries for the task and
         * recomputes the wake lock.
         */
        override fun onHeadlessJsTaskFinish(taskId: Int) {
            finishHeadlessTask(this, taskId)
        }
    }

    /**
     * sequence rises by one per submit and tags diagnostics and harness payloads. enqueuedAtMs
     * drives the backlog TTL. A non-null recipient binds the event to that exact context, and
     * rejected is invoked when it cannot be delivered there.
     */
    class PendingEvent(
        val event: EmitEvent,
        val enqueuedAtMs: Long,
        val sequence: Long,
        val recipient: WeakReference<ReactApplicationContext>?,
        val rejected: (() -> Unit)?,
    )

    const val TASK_NAME = "TrackPlayerServiceBridge"
    const val TASK_TIMEOUT_MS = 5_000L
    const val BROWSE_REFRESH_TASK_TIMEOUT_MS = 30_000L

    /**
     * At most 64 backlogged events, each kept no longer than five minutes (300_000 ms) on the
     * monotonic clock.
     */
    private const val BACKLOG_CAP = 64
    private const val BACKLOG_TTL_MS = 5 * 60 * 1_000L

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single Runnable instance, so drain() can cancel duplicate posts of it with
     * removeCallbacks.
     */
    private val drainTask = Runnable { drain() }

    private val queue = ArrayDeque<PendingEvent>()
    private val backlog = ArrayDeque<PendingEvent>()
    /**
     * Holds at most one browse refresh waiting for a context; it sits outside the backlog, so the
     * cap never evicts it.
     */
    private var pendingBrowseRefresh: PendingEvent? = null
    private var nextSequence = 1L
    private var attachedContext: WeakReference<ReactApplicationContext>? = null
    private var appContext: Context? = null
    private var instanceListener: ReactInstanceEventListener? = null
    private var instanceListenerHost: ReactHost? = null
    private var wakeLock: PowerManager.WakeLock? = null
    private var capEvictionCount = 0L
    private var ttlEvictionCount = 0L
    internal var monotonicClock: () -> Long = { SystemClock.elapsedRealtime() }
    /**
     * Weak keys, so a discarded task context and its record can be collected.
     */
    private val headlessTaskRecords = WeakHashMap<HeadlessJsTaskContext, HeadlessTaskRecord>()
    internal var headlessTaskStarter: (HeadlessJsTaskContext, HeadlessJsTaskConfig) -> Int = {
        taskContext,
        taskConfig,
        ->
        taskContext.startTask(taskConfig)
    }
    internal var wakeLockAcquirer: (PowerManager.WakeLock, Long) -> Unit = { lock, timeoutMs ->
        lock.acquire(timeoutMs)
    }
    internal var wakeLockReleaser: (PowerManager.WakeLock) -> Unit = { lock -> lock.release() }

    fun submit(
        context: Context,
        event: EmitEvent,
        recipient: ReactApplicationContext? = null,
        rejected: (() -> Unit)? = null,
    ) {
        // Every state change happens in this posted block, so callers on any thread never touch
        // the queues directly.
        mainHandler.post {
            appContext = context.applicationContext
            // Only the newest browse refresh request stays queued.
            if (event.type == EmitEventType.BROWSE_REFRESH_REQUESTED) {
                // Coalescing: an earlier queued browse refresh is removed and logged before the
                // new one is appended.
                queue.removeAll { pending ->
                    val coalesce = pending.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED
                    if (coalesce) logDrop(pending, "drop-coalesced")
                    coalesce
                }
            }
            val pending =
                PendingEvent(
                    event = event,
                    enqueuedAtMs = nowMs(),
                    sequence = nextSequence++,
                    recipient = recipient?.let(::WeakReference),
                    rejected = rejected,
                )
            queue.addLast(pending)
            logRoute(pending, "accepted")
            requestDrain()
        }
    }

    private fun drain() {
        // This run handles the whole queue, so any further queued drain posts are redundant.
        mainHandler.removeCallbacks(drainTask)
        while (true) {
            val react = currentReactContext()
            // When a context exists, the backlog goes ahead of newer queued events. For example,
            // backlog [A,B] and queue [C] give [A,B,C]. A pending refresh R is then put first,
            // giving [R,A,B,C], unless a newer refresh is already queued.
            if (react != null) {
                expireBacklog()
                queue.addAll(0, backlog)
                backlog.clear()
                pendingBrowseRefresh?.let { pending ->
                    if (queue.any { it.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED }) {
                        logDrop(pending, "drop-coalesced")
                    } else {
                        queue.addFirst(pending)
                    }
                }
                pendingBrowseRefresh = null
            }
            // The loop ends when the queue is empty; with no context, every event reaches deliver
            // with null and is backlogged there.
            val pending = queue.removeFirstOrNull() ?: return
            deliver(pending, react)
        }
    }

    private fun deliver(pending: PendingEvent, react: ReactApplicationContext?) {
        // Recipient-bound events are rejected, never backlogged, if their recipient was collected,
        // differs from the current context, or has no active instance.
        if (
            pending.recipient != null &&
            (
                pending.recipient.get() !== react ||
                    react == null ||
                    !react.hasActiveReactInstance()
                )
        ) {
            pending.rejected?.invoke()
            return
        }
        if (react == null) {
            toBacklog(pending)
            return
        }
        // Ordinary events in a resumed app go straight to the emitter; browse refreshes and remote
        // commands always run as headless tasks.
        if (
            react.lifecycleState == LifecycleState.RESUMED &&
            pending.event.type != EmitEventType.BROWSE_REFRESH_REQUESTED &&
            pending.event.type != EmitEventType.REMOTE_COMMAND
        ) {
            // Ordinary events in a resumed app go straight to the JS emitter; browse refreshes and
            // remote commands always run as headless tasks.
            logRoute(pending, "direct")
            emitDirect(react, pending)
        } else {
            logRoute(pending, "headless")
            startHeadlessTask(react, pending)
        }
    }

    private fun emitDirect(react: ReactContext, pending: PendingEvent) {
        react
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(pending.event.type.value, eventPayload(pending))
    }

    private fun startHeadlessTask(react: ReactContext, pending: PendingEvent) {
        // The random token goes into the task data as rntpTaskToken, so JS can pass it back to
        // completeHeadlessTask.
        val token = UUID.randomUUID().toString()
        val data =
            writableMapOf(
                "event" to pending.event.type.value,
                "payload" to eventPayload(pending),
                "rntpTaskToken" to token,
            )
        val taskTimeoutMs = taskTimeoutMs(pending.event)
        // Example: at now 10_000, an ordinary event gets 10_000 + 5_000 + 1_000 = 16_000, and a
        // browse refresh gets 41_000.
        val wakeDeadline = nowMs() + taskTimeoutMs + 1_000L
        // The lock is taken before the task starts, covering the whole budget plus one second.
        acquireWakeLock(wakeDeadline)
        try {
            val taskContext = HeadlessJsTaskContext.getInstance(react)
            // The record is created and registered as a listener only the first time a task
            // context is seen.
            val record =
                headlessTaskRecords[taskContext]
                    ?: HeadlessTaskRecord().also {
                        taskContext.addTaskEventListener(it)
                        headlessTaskRecords[taskContext] = it
                    }
            // The final true is HeadlessJsTaskConfig's allowedInForeground flag, so a task can
            // start even while the app is resumed.
            val taskId =
                headlessTaskStarter(
                    taskContext,
                    HeadlessJsTaskConfig(
                        TASK_NAME,
                        data,
                        taskTimeoutMs,
                        true,
                    ),
                )
            record.activeTaskDeadlines[taskId] = wakeDeadline
            record.taskIdsByToken[token] = taskId
            logRoute(pending, "task-start", target = "taskId=$taskId", wakeHeldUntilMs = wakeDeadline)
        } catch (_: IllegalStateException) {
            toBacklog(pending)
            releaseWakeLockIfIdle()
        }
    }

    fun completeHeadlessTask(
        react: ReactContext,
        token: String,
    ) {
        mainHandler.post {
            // Searches every record for the token. The token is removed even when its task is no
            // longer running, so a second completion with the same token reports "unknown".
            val entry = headlessTaskRecords.entries.firstOrNull { it.value.taskIdsByToken.containsKey(token) }
            val taskId = entry?.value?.taskIdsByToken?.remove(token)
            val completionOutcome =
                when {
                    entry == null || taskId == null -> "unknown"
                    entry.key.isTaskRunning(taskId) -> {
                        // The deadline entry is not cleared here; that happens in the record's
                        // onHeadlessJsTaskFinish path.
                        entry.key.finishTask(taskId)
                        "finished"
                    }
                    else -> "not-running"
                }
            NativePlaybackDiagnostics.event(
                appContext ?: react.applicationContext,
                ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
                0L,
                "complete-token",
                "token=$token outcome=$completionOutcome",
            )
        }
    }

    private fun taskTimeoutMs(event: EmitEvent): Long =
        when (event.type) {
            // Browse refreshes get a longer task budget than ordinary events.
            EmitEventType.BROWSE_REFRESH_REQUESTED -> BROWSE_REFRESH_TASK_TIMEOUT_MS
            else -> TASK_TIMEOUT_MS
        }

    /**
     * Remote commands (type values starting with "event.remote-") are rejected and dropped rather
     * than replayed later.
     */
    private fun toBacklog(pending: PendingEvent) {
        if (pending.event.type.value.startsWith("event.remote-")) {
            pending.rejected?.invoke()
            logDrop(pending, "drop-remote")
            Log.w(
                "TrackPlayer",
                "Dropping ${pending.event.type.value}: no React context; stale remote commands are never replayed.",
            )
            return
        }
        expireBacklog()
        if (pending.event.type == EmitEventType.BROWSE_REFRESH_REQUESTED) {
            pendingBrowseRefresh?.let { logDrop(it, "drop-coalesced") }
            pendingBrowseRefresh = pending
        } else {
            // Only the newest progress update is kept in the backlog.
            if (pending.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED) {
                backlog.removeAll { queued ->
                    val coalesce = queued.event.type == EmitEventType.PLAYBACK_PROGRESS_UPDATED
                    if (coalesce) logDrop(queued, "drop-coalesced")
                    coalesce
                }
            }
            backlog.addLast(pending)
            // Evicts oldest first: a 65th entry pushes out the head of the backlog.
            while (backlog.size > BACKLOG_CAP) {
                val dropped = backlog.removeFirst()
                logDrop(dropped, "drop-cap")
                capEvictionCount += 1
            }
        }
        logRoute(pending, "backlog")
        // Backlogging also starts watching for a React context and asks the boot coordinator to
        // ensure a runtime exists.
        listenForReactContext()
        appContext?.let(ReactRuntimeBootCoordinator::ensureRuntime)
    }

    private fun expireBacklog() {
        // Example: at now 400_000 the cutoff is 100_000. Entries are dropped only from the front,
        // stopping at the first one that is not older than the cutoff.
        val cutoff = nowMs() - BACKLOG_TTL_MS
        while (backlog.firstOrNull()?.let { it.enqueuedAtMs < cutoff } == true) {
            val dropped = backlog.removeFirst()
            logDrop(dropped, "drop-ttl")
            ttlEvictionCount += 1
        }
        pendingBrowseRefresh?.takeIf { it.enqueuedAtMs < cutoff }?.let { dropped ->
            logDrop(dropped, "drop-ttl")
            ttlEvictionCount += 1
            pendingBrowseRefresh = null
        }
    }

    /**
     * Registers at most one listener per host. If a context already exists after registering, it
     * is used at once and the listener is removed.
     */
    private fun listenForReactContext() {
        val context = appContext ?: return
        val host = ReactRuntimeCompat.reactHost(context) ?: return
        if (instanceListenerHost === host) return
        instanceListenerHost = host
        val listener =
            object : ReactInstanceEventListener {
                override fun onReactContextInitialized(context: ReactContext) {
                    // The callback may arrive off the main thread, so the work is moved onto it. A
                    // non-application context still ends the listening and triggers a drain.
                    onMain {
                        if (context is ReactApplicationContext) {
                            onReactContextAvailable(context)
                        } else {
                            stopListeningForReactContext(host, this)
                            requestDrain()
                        }
                    }
                }
            }
        instanceListener = listener
        host.addReactInstanceEventListener(listener)
        currentReactContext()?.let { react ->
            stopListeningForReactContext(host, listener)
            onReactContextAvailable(react)
        }
    }

    /**
     * Attaches the context, tells the boot coordinator about it, then drains; all of this runs on
     * the main looper.
     */
    fun onReactContextAvailable(context: ReactApplicationContext) {
        mainHandler.post {
            attachContext(context)
            ReactRuntimeBootCoordinator.onReactContextAvailable(context)
            requestDrain()
        }
    }

    /**
     * Same as onReactContextAvailable, except the boot coordinator is not notified.
     */
    internal fun onBootRuntimeReady(context: ReactApplicationContext) {
        mainHandler.post {
            attachContext(context)
            requestDrain()
        }
    }

    fun onReactContextDetached(context: ReactApplicationContext) {
        mainHandler.post {
            // The field is cleared only when it still holds this context, so a late detach cannot
            // undo a newer attach.
            if (attachedContext?.get() === context) attachedContext = null
        }
    }

    private fun attachContext(context: ReactApplicationContext) {
        // Once a context is attached, the instance listener is no longer needed and is removed.
        attachedContext = WeakReference(context)
        currentReactContext()?.let(ControllerOwner::onReactContextAvailable)
        instanceListenerHost?.let { host ->
            instanceListener?.let { listener -> stopListeningForReactContext(host, listener) }
        }
    }

    internal fun requestDrain() {
        mainHandler.post(drainTask)
    }

    /**
     * Runs inline on the main thread, so ordering can differ from posted work that is still
     * pending.
     */
    internal fun onMain(block: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            block()
        } else {
            mainHandler.post(block)
        }
    }

    internal fun stopListeningForReactContext(
        host: ReactHost,
        listener: ReactInstanceEventListener,
    ) {
        host.removeReactInstanceEventListener(listener)
        // The fields are cleared only when they hold this exact pair, so removing an older
        // listener leaves a newer registration intact.
        if (instanceListenerHost === host && instanceListener === listener) {
            instanceListenerHost = null
            instanceListener = null
        }
    }

    private fun acquireWakeLock(extendedUntilMs: Long? = null) {
        // The timeout is the latest deadline among active tasks and extendedUntilMs, minus now.
        // Example: deadlines 16_000 and 41_000 at now 10_000 give 31_000 ms. A result of zero or
        // less releases the lock instead.
        val activeDeadline =
            headlessTaskRecords.values
                .mapNotNull { it.activeTaskDeadlines.values.maxOrNull() }
                .maxOrNull()
        val deadline = maxOf(activeDeadline ?: 0L, extendedUntilMs ?: 0L)
        val timeout = deadline - nowMs()
        if (timeout <= 0) {
            releaseWakeLock()
            return
        }
        val context = appContext ?: return
        val lock =
            wakeLock
                ?: (context.getSystemService(Context.POWER_SERVICE) as PowerManager)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "trackplayer:EventBroker")
                    .also {
                        // Not reference-counted, so each acquire resets the timeout and a single
                        // release frees the lock.
                        it.setReferenceCounted(false)
                        wakeLock = it
                    }
        wakeLockAcquirer(lock, timeout)
        logRoute(null, "wakelock-acquire", wakeHeldUntilMs = timeout)
    }

    private fun releaseWakeLockIfIdle() {
        // While any task is still active, the lock is re-acquired for the remaining deadline,
        // which may be shorter than before; otherwise it is released.
        if (headlessTaskRecords.values.any { it.activeTaskDeadlines.isNotEmpty() }) {
            acquireWakeLock()
        } else {
            releaseWakeLock()
        }
    }

    private fun releaseWakeLock() {
        wakeLock?.takeIf { it.isHeld }?.let { lock ->
            wakeLockReleaser(lock)
            logRoute(null, "wakelock-release")
        }
    }

    private fun finishHeadlessTask(
        record: HeadlessTaskRecord,
        taskId: Int,
    ) {
        onMain {
            record.taskIdsByToken.entries.removeAll { it.value == taskId }
            // Logging and wake-lock recomputation happen only when the deadline existed, so
            // duplicate finish callbacks do nothing further.
            if (record.activeTaskDeadlines.remove(taskId) != null) {
                logRoute(null, "task-finish", "taskId=$taskId")
                releaseWakeLockIfIdle()
            }
        }
    }

    internal fun finishHeadlessTaskForTesting(
        context: HeadlessJsTaskContext,
        taskId: Int,
    ) {
        headlessTaskRecords[context]?.onHeadlessJsTaskFinish(taskId)
    }

    private fun currentReactContext(): ReactApplicationContext? =
        appContext?.let(::currentReactContext)

    internal fun currentReactContext(context: Context): ReactApplicationContext? {
        // Must run on the main looper; check throws IllegalStateException otherwise. The host's
        // context is preferred, then the attached one if its instance is still active.
        check(Looper.myLooper() == Looper.getMainLooper())
        ReactRuntimeCompat.currentReactContext(context)?.let { return it }
        return attachedContext?.get()?.takeIf { it.hasActiveReactInstance() }
    }

    internal fun hasUsableReactContext(context: Context) =
        currentReactContext(context.applicationContext) != null

    internal fun recordColdRemoteFallback(
        context: Context,
        event: EmitEvent,
    ) {
        onMain {
            appContext = context.applicationContext
            // Consumes a sequence number, so diagnostic sequences stay unique alongside submitted
            // events.
            NativePlaybackDiagnostics.event(
                appContext,
                ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
                nextSequence++,
                "native-fallback",
                event.type.value,
            )
        }
    }

    internal fun hasFreshBacklog(): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // Expired entries are dropped first, so only events that could still be delivered count.
        expireBacklog()
        return backlog.isNotEmpty() || pendingBrowseRefresh != null
    }

    private fun logRoute(
        pending: PendingEvent?,
        routeEvent: String,
        target: String = pending?.event?.type?.value ?: "-",
        wakeHeldUntilMs: Long? = null,
    ) {
        NativePlaybackDiagnostics.event(
            appContext,
            ReactRuntimeBootCoordinator.attemptNumberForDiagnostics(),
            pending?.sequence ?: 0L,
            routeEvent,
            target,
            wakeHeldUntilMs,
        )
    }

    private fun logDrop(
        pending: PendingEvent,
        reason: String,
    ) {
        logRoute(pending, reason)
    }

    private fun eventPayload(pending: PendingEvent): WritableMap {
        // The harness run id and sequence are added only when diagnostics report a run id.
        val runId = NativePlaybackDiagnostics.runId(appContext) ?: return writableMapOf(*pending.event.pairs())
        return writableMapOf(
            *pending.event.pairs(),
            "__rntpHarnessRunId" to runId,
            "__rntpHarnessSequence" to pending.sequence,
        )
    }

    private fun nowMs() = monotonicClock()

    internal fun evictionCountsForTesting() = capEvictionCount to ttlEvictionCount

    internal fun resetForTesting() {
        // Clears posted work, listeners, the wake lock, queues, counters and task records, and
        // restores the default hooks.
        mainHandler.removeCallbacksAndMessages(null)
        instanceListenerHost?.let { host ->
            instanceListener?.let { listener -> stopListeningForReactContext(host, listener) }
        }
        releaseWakeLock()
        queue.clear()
        backlog.clear()
        pendingBrowseRefresh = null
        nextSequence = 1L
        attachedContext = null
        appContext = null
        wakeLock = null
        capEvictionCount = 0L
        ttlEvictionCount = 0L
        headlessTaskRecords.clear()
        headlessTaskStarter = { taskContext, taskConfig -> taskContext.startTask(taskConfig) }
        wakeLockAcquirer = { lock, timeoutMs -> lock.acquire(timeoutMs) }
        wakeLockReleaser = { lock -> lock.release() }
        monotonicClock = { SystemClock.elapsedRealtime() }
    }
}
