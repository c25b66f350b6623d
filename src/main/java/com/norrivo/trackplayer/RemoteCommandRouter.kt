/*
 * Routes remote playback commands, on the main thread, either to an event listener or to a
 * fallback action. A bound Target and the registered command set decide whether a command is
 * routed. Each routed command becomes a Press, stored under a random id with a five-second
 * deadline and submitted as a RemoteCommandEvent through EventBroker. The listener then calls
 * accept to claim or decline it. A claimed press ends in performDefault or consume, while
 * declined, failed or drained presses have their action posted to the main looper. Rebinding,
 * cancelling or re-registering clears the pending map, and every fallback re-checks that its
 * target is still bound and unexpired before it runs.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.RemoteCommandEvent
import com.facebook.react.bridge.ReactApplicationContext
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Deadlines are both computed and compared with clock, so any replacement must use one time base
 * for both.
 */
internal class RemoteCommandRouter(
    context: ReactApplicationContext,
    private val clock: () -> Long = SystemClock::elapsedRealtime,
) {
    class Target(
        val owner: ControllerOwner,
        val service: TrackPlayerPlaybackService,
        val epoch: Long,
    )

    /**
     * registration and revision capture the registration in force when the press was made;
     * performDefault runs a claimed press only if both still match.
     */
    class Press(
        val target: Target,
        val registration: String,
        val revision: Long,
        val expiresAt: Long,
        val action: () -> Boolean,
        var claimed: Boolean = false,
    )

    companion object {
        /**
         * A press routed at clock 10_000 expires at 15_000; accept, runDefault and the purge in
         * route all treat clock() >= expiresAt as expired.
         */
        private const val TIMEOUT_MS = 5_000L
        /**
         * Once 32 presses are pending, a further routed command skips delivery and runs its
         * default at once.
         */
        private const val MAX_PRESSES = 32
    }

    private val contextRef = WeakReference(context)
    private val main = Handler(Looper.getMainLooper())
    private val lock = Any()
    private val presses = LinkedHashMap<String, Press>()
    private var target: Target? = null
    /**
     * bind refuses any owner whose generation is at or below this, so a cancelled owner cannot
     * bind again.
     */
    private var cancelledGeneration = 0L
    private var registration = ""
    private var revision = 0L
    private var commands = emptySet<String>()

    fun setRegistration(id: String, events: Set<String>) {
        // Presses nobody has claimed yet fall back to their default action.
        val drained = synchronized(lock) {
            // Claimed presses are discarded with no fallback; a later performDefault or consume
            // for them finds nothing.
            val drained = presses.values.filterNot(Press::claimed)
            presses.clear()
            registration = id
            revision += 1
            commands = events.toSet()
            drained
        }
        // Posted outside the lock; each still runs only if its target is bound and its deadline
        // has not passed.
        drained.forEach(::scheduleDefault)
    }

    fun bind(owner: ControllerOwner, service: TrackPlayerPlaybackService, epoch: Long) {
        synchronized(lock) {
            if (owner.generation <= cancelledGeneration) return
            val current = target
            // Rebinding the identical target keeps pending presses; any change drops them without
            // running their defaults.
            if (
                current != null && current.owner === owner && current.service === service && current.epoch == epoch
            ) {
                return
            }
            presses.clear()
            target = Target(owner, service, epoch)
        }
    }

    fun cancel(owner: ControllerOwner? = null) {
        synchronized(lock) {
            // With an owner, only that owner's own binding is cancelled; with null, whatever is
            // bound is cancelled.
            if (owner != null && target?.owner !== owner) return
            // maxOf keeps the recorded generation from ever decreasing.
            cancelledGeneration = maxOf(cancelledGeneration, target?.owner?.generation ?: 0)
            target = null
            presses.clear()
        }
    }

    fun invalidatePresses() = synchronized(lock) {
        presses.clear()
    }

    fun route(command: String, event: EmitEvent, action: () -> Boolean): Boolean {
        // Must be on the main thread because the over-cap path calls runDefault directly, which
        // asserts the same.
        check(Looper.myLooper() == Looper.getMainLooper())
        val context = contextRef.get() ?: return false
        val target = synchronized(lock) { target } ?: return false
        if (!isCurrent(target)) return false

        val id = UUID.randomUUID().toString()
        val shouldDeliver: Boolean
        val press = synchronized(lock) {
            // Re-checked under the lock because target or commands may have changed while
            // isCurrent ran unlocked.
            if (this.target !== target || command !in commands) return false
            // Expired entries are purged first so they do not count toward MAX_PRESSES.
            presses.entries.removeAll { clock() >= it.value.expiresAt }
            Press(
                target = target,
                registration = registration,
                revision = revision,
                expiresAt = clock() + TIMEOUT_MS,
                action = action,
            )
                .also {
                    // Over the cap the press is built but not stored, so no id can reach it later.
                    shouldDeliver = presses.size < MAX_PRESSES
                    if (shouldDeliver) presses[id] = it
                }
        }

        // Too many pending presses: run the default action right away.
        if (!shouldDeliver) {
            // Still reports true, since the command was handled locally.
            runDefault(press)
            return true
        }

        // The trailing callback declines the id, which posts the default if the press is still
        // unclaimed.
        EventBroker.submit(
            context.applicationContext,
            RemoteCommandEvent(
                id = id,
                registration = press.registration,
                command = command,
                arguments = event.pairs(),
            ),
            context,
            ) { decline(id) }
        return true
    }

    fun handles(command: String): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        // True only when a target is bound, the command is registered and the target passes
        // isCurrent.
        return synchronized(lock) { target?.takeIf { command in commands } }?.let(::isCurrent) ?: false
    }

    /**
     * Wraps action in an unstored press tied to the current target with a five-second window from
     * now; the closure returns false once that target is replaced or the window passes, and always
     * false if nothing was bound.
     */
    fun guardDefault(action: () -> Boolean): () -> Boolean {
        val press = synchronized(lock) {
            val current = target ?: return { false }
            Press(current, registration, revision, clock() + TIMEOUT_MS, action)
        }
        return { runDefault(press) }
    }

    /**
     * Returns true only for a successful claim. Unknown, mismatched, already claimed or expired
     * ids return false with no default, and a non-claiming call removes the press and posts its
     * default.
     */
    fun accept(id: String, registration: String, claim: Boolean): Boolean {
        val declined = synchronized(lock) {
            val press = presses[id]
            if (press == null || press.registration != registration || press.claimed) return false
            if (clock() >= press.expiresAt) {
                presses.remove(id)
                return false
            }
            if (claim) {
                press.claimed = true
                return true
            }
            presses.remove(id)
        }
        if (declined != null) scheduleDefault(declined)
        return false
    }

    fun decline(id: String) {
        val press = synchronized(lock) {
            // Claimed presses are left for performDefault or consume.
            val value = presses[id] ?: return
            if (value.claimed) return
            presses.remove(id, value)
            value
        }
        scheduleDefault(press)
    }

    /**
     * Injectable post; the default posts to the main looper, which runDefault requires.
     */
    fun performDefault(id: String, post: (() -> Unit) -> Unit = { main.post(it) }) {
        val press = synchronized(lock) {
            val value = presses[id] ?: return
            // A revision mismatch means setRegistration ran after this press was made.
            if (!value.claimed || value.registration != registration || value.revision != revision) return
            presses.remove(id, value)
            value
        }
        post { runDefault(press) }
    }

    /**
     * Removes a claimed press without running its action; unclaimed presses stay for accept or
     * decline.
     */
    fun consume(id: String) = synchronized(lock) {
        val press = presses[id]
        if (press?.claimed == true) presses.remove(id, press)
    }

    private fun scheduleDefault(press: Press) {
        // accept, decline and setRegistration do not check their thread, while runDefault asserts
        // the main looper.
        main.post { runDefault(press) }
    }

    // Runs the press's action only while its target is still bound and the press has not expired.
    private fun runDefault(press: Press): Boolean {
        check(Looper.myLooper() == Looper.getMainLooper())
        val active = synchronized(lock) {
            press.target === target && clock() < press.expiresAt
        }
        if (!active || !isCurrent(press.target)) return false
        return press.action()
    }

    private fun isCurrent(target: Target): Boolean {
        return target.owner.isUsable(target.service.applicationContext)
    }
}
