/*
 * Drives TrackPlayerModule through the Harness as JS would. It plays a two-item queue, skips,
 * edits metadata, and checks that a failed controller connection reaches JS as a playback-error
 * event.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.google.common.util.concurrent.Futures
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @Test
    fun playsAndSkipsTheQueueThroughTheModule() = Harness().use { h ->
        h.setup()
        h.module.setMediaItems(JavaOnlyArray.of(h.track("a", h.wav("a.wav", 3.0)), h.track("b", h.wav("b.wav", 3.0))), 0.0)
        h.module.setRepeatMode("one")
        h.module.play()
        h.until { h.module.getPlaybackState() == "ready" && h.module.isPlaying() }
        val start = h.module.getProgress()!!.getDouble("position")
        // Position advancing past its start shows that playback really runs, not just that the
        // state reports it.
        h.until { h.module.getProgress()!!.getDouble("position") > start + 0.3 }
        h.module.skipToNext()
        h.until { h.module.getActiveMediaItemIndex() == 1.0 }
        val queue = h.module.getQueue()
        assertEquals(listOf("a", "b"), (0 until queue.size()).map { queue.getMap(it)!!.getString("mediaId") })
        // Index 5 is outside the two-item queue; the later check that the active index is still 1
        // shows the call changed nothing.
        h.module.skipToIndex(5.0)
        h.module.updateMetadata(0.0, JavaOnlyMap.of("title", "A2"))
        h.until { h.module.getQueue().getMap(0)!!.getString("title") == "A2" }
        // A metadata update changes the title but keeps the item's url.
        assertEquals(queue.getMap(0)!!.getString("url"), h.module.getQueue().getMap(0)!!.getString("url"))
        assertEquals(1.0, h.module.getActiveMediaItemIndex())
    }

    @Test
    fun aFailedControllerConnectionReachesJs() {
        val h = Harness()
        h.js.onHostResume(null)
        // The module gets a controller factory that fails at once, so setupPlayer cannot connect.
        val module = TrackPlayerModule(h.js) { _, _ -> Futures.immediateFailedFuture(IllegalStateException("boom")) }
        module.setupPlayer(JavaOnlyMap())
        // The host is resumed, so the error arrives as an emitted event.
        h.until { h.js.events("event.playback-error").isNotEmpty() }
        val error = h.js.events("event.playback-error").single()!!
        assertEquals("controller-connection-failed", error.getString("code"))
        assertTrue(error.getString("message")!!.startsWith("Controller connection failed"))
    }
}
