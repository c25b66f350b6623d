/*
 * Checks sleep timers: through the module with real playback, and on SleepTimerController alone
 * with ticks driven by hand. A timer can fire after a time or after a given item, then pauses
 * playback, tells JS and clears itself. A fade lowers the volume step by step and restores it once
 * the timer fires.
 */
package com.norrivo.trackplayer

import androidx.media3.exoplayer.ExoPlayer
import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SleepTimerTest {
    @Test
    fun sleepTimersPausePlaybackAndTellJs() = Harness().use { h ->
        h.js.onHostResume(null)
        h.setup()
        h.module.setMediaItems(JavaOnlyArray.of(h.track("a", h.wav("a.wav", 8.0)), h.track("b", h.wav("b.wav", 8.0))), 0.0)
        h.module.setRepeatMode("one")
        h.module.play()
        h.until { h.module.isPlaying() }
        val triggered = { h.js.events("event.sleep-timer-triggered").map { it!!.getString("type") } }

        // Time 2 seconds with a 1-second fade, so the remaining time read back lies between 1 and
        // 2.
        h.module.sleepAfterTime(2.0, 1.0)
        h.until { h.module.getSleepTimer() != null }
        assertEquals("time", h.module.getSleepTimer()!!.getString("type"))
        assertTrue(h.module.getSleepTimer()!!.getDouble("remainingSeconds") in 1.0..2.0)
        h.until { triggered().isNotEmpty() }
        h.until { !h.module.isPlaying() }
        assertEquals(listOf("time"), triggered())
        assertNull(h.module.getSleepTimer())

        // The timer fires when playback leaves item 0, which skipToNext causes.
        h.module.sleepAfterMediaItemAtIndex(0.0)
        h.module.play()
        h.until { h.module.getSleepTimer()?.getString("type") == "mediaItem" && h.module.isPlaying() }
        h.module.skipToNext()
        h.until { triggered().size == 2 && !h.module.isPlaying() }
        assertEquals("mediaItem", triggered().last())

        h.module.sleepAfterMediaItemAtIndex(1.0)
        h.until { h.module.getSleepTimer() != null }
        // Cancelling clears the timer without firing it.
        h.module.cancelSleepTimer()
        h.until { h.module.getSleepTimer() == null }
    }

    @Test
    fun timerFadesClampsFiresAndRestoresVolume() {
        val player = ExoPlayer.Builder(RuntimeEnvironment.getApplication()).build()
        val timer = SleepTimerController(player)
        val fired = mutableListOf<String>()
        timer.onTriggered = { fired += it }
        player.volume = 0.8f

        // The 10-second fade is clamped to the 4-second timer.
        timer.sleepAfterTime(4.0, 10.0)
        assertEquals(4.0, timer.sleepTimerFadeOutSeconds, 0.0)
        timer.tick()
        // After one of four ticks, the volume is 0.8 × 3/4 = 0.6.
        assertEquals(0.6f, player.volume, 1e-4f)
        repeat(3) { timer.tick() }
        assertEquals(listOf("time"), fired)
        // Firing restores the volume to its level before the fade.
        assertEquals(0.8f, player.volume, 0f)
        assertNull(timer.state)

        // A zero time fires at once.
        timer.sleepAfterTime(0.0, 0.0)
        assertEquals(listOf("time", "time"), fired)

        timer.sleepAfterMediaItemAtIndex(2)
        // Transitions that stay on index 2 do not fire the timer; moving to 3 does.
        assertFalse(timer.handleItemTransition(2))
        assertFalse(timer.handleItemTransition(2))
        assertTrue(timer.handleItemTransition(3))
        assertEquals("mediaItem", fired.last())
        player.release()
    }
}
