package com.norrivo.trackplayer

import androidx.media3.common.Player
import kotlin.math.max

/**
 * Tracks an active sleep timer: either pause after a duration (seconds) or once playback leaves a
 * target queue index, with an optional volume fade over the last `fadeOutSeconds`.
 *
 * The ticking ([tick]), fade and index-transition check ([handleItemTransition]) only mutate this
 * controller and call [player]; whatever drives them calls [tick] once per second and
 * [handleItemTransition] on item changes.
 */
class SleepTimerController(private val player: Player) {
    var sleepTimerType: String? = null
        private set
    var sleepTimerRemainingSeconds: Double = 0.0
        private set
    var sleepTimerFadeOutSeconds: Double = 0.0
        private set
    var sleepTimerTargetIndex: Int? = null
        private set
    var sleepTimerPreviousIndex: Int? = null
        private set
    /** Volume before a fade began; restored when the timer expires or is cancelled. */
    private var sleepTimerPreFadeVolume: Float? = null

    /** Called whenever the timer's state changes. */
    var onStateChanged: (() -> Unit)? = null

    /** Called with the timer type ("time" or "mediaItem") when the timer fires. */
    var onTriggered: ((String) -> Unit)? = null

    /** Pause after [remainingSeconds], optionally fading volume over the final [fadeOutSeconds]. */
    fun sleepAfterTime(remainingSeconds: Double, fadeOutSeconds: Double) {
        // A new timer replaces any running one and restores any volume a previous fade had
        // lowered.
        cancelInternal(restoreVolume = true)
        sleepTimerType = "time"
        sleepTimerRemainingSeconds = remainingSeconds
        // The fade window is clamped to the timer length: 10 seconds remaining with a 30-second
        // fade fades over all 10 seconds.
        sleepTimerFadeOutSeconds = fadeOutSeconds.coerceAtMost(remainingSeconds)
        onStateChanged?.invoke()
        // A zero or negative duration fires at once instead of waiting for a tick, after listeners
        // have seen the "time" state.
        if (remainingSeconds <= 0) {
            player.pause()
            onTriggered?.invoke("time")
            cancelInternal(restoreVolume = true)
        }
    }

    /** Fire once playback leaves the item at [index]. */
    fun sleepAfterMediaItemAtIndex(index: Int) {
        cancelInternal(restoreVolume = true)
        sleepTimerType = "mediaItem"
        sleepTimerTargetIndex = index
        // Records the starting index so leaving the target can be detected; if playback already
        // sits on the target, the next change away from it fires.
        sleepTimerPreviousIndex = player.currentMediaItemIndex
        onStateChanged?.invoke()
    }

    /** Cancel a running timer, restoring pre-fade volume. */
    fun cancel() = cancelInternal(restoreVolume = true)

    /** Current timer descriptor, or null when no timer is running. */
    val state: Map<String, Any>?
        get() {
            val type = sleepTimerType ?: return null
            return if (type == "time") {
                mapOf(
                    "type" to "time",
                    "remainingSeconds" to sleepTimerRemainingSeconds,
                    "fadeOutSeconds" to sleepTimerFadeOutSeconds
                )
            } else {
                mapOf("type" to "mediaItem", "index" to (sleepTimerTargetIndex ?: 0))
            }
        }

    /**
     * Transition logic for a media-item change. Returns true when the item-index timer fired.
     */
    fun handleItemTransition(newIndex: Int): Boolean {
        if (sleepTimerType == "mediaItem") {
            val target = sleepTimerTargetIndex
            // Fires only on a move out of the target. Target 2, previous 2, new 3 fires; previous
            // 1, new 2 only records 2.
            if (target != null && sleepTimerPreviousIndex == target && newIndex != target) {
                onTriggered?.invoke("mediaItem")
                cancelInternal(restoreVolume = false)
                // cancelInternal cleared the previous index, so it is set again afterwards to keep
                // tracking transitions.
                sleepTimerPreviousIndex = newIndex
                return true
            }
        }
        sleepTimerPreviousIndex = newIndex
        return false
    }

    /**
     * One-second tick of a running time timer: decrement, apply the volume fade near the end,
     * and fire when it reaches zero. No-op for item-index timers and when nothing is set.
     */
    fun tick() {
        if (sleepTimerType != "time") return
        sleepTimerRemainingSeconds -= 1
        onStateChanged?.invoke()

        val fadeOut = sleepTimerFadeOutSeconds
        if (fadeOut > 0 && sleepTimerRemainingSeconds < fadeOut) {
            // The volume is captured once, on the first faded tick, so later ticks scale from the
            // original level and do not compound.
            if (sleepTimerPreFadeVolume == null) sleepTimerPreFadeVolume = player.volume
            // Fade 10 with 4 remaining gives 0.4 times the pre-fade volume; the result is clamped
            // at 0 once remaining goes negative.
            val progress = max(0.0, sleepTimerRemainingSeconds / sleepTimerFadeOutSeconds)
            player.volume = ((sleepTimerPreFadeVolume ?: 1f) * progress.toFloat())
        }
        // Remaining is a Double, so a start of 2.5 reaches -0.5; it is zeroed before firing.
        if (sleepTimerRemainingSeconds <= 0) {
            sleepTimerRemainingSeconds = 0.0
            player.pause()
            onTriggered?.invoke("time")
            // The pre-fade volume is restored after the pause so later playback is not left
            // silent.
            cancelInternal(restoreVolume = true)
        }
    }

    /**
     * Clears every field and notifies once. With restoreVolume false, any faded volume stays as it
     * is.
     */
    fun cancelInternal(restoreVolume: Boolean) {
        if (restoreVolume) sleepTimerPreFadeVolume?.let { player.volume = it }
        sleepTimerPreFadeVolume = null
        sleepTimerType = null
        sleepTimerRemainingSeconds = 0.0
        sleepTimerFadeOutSeconds = 0.0
        sleepTimerTargetIndex = null
        sleepTimerPreviousIndex = null
        onStateChanged?.invoke()
    }
}
