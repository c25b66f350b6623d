package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyArray
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlaybackServiceTest {
    @Test
    fun playsAndSkipsTheQueueThroughTheModule() = Harness().use { h ->
        h.setup()
        h.module.setMediaItems(JavaOnlyArray.of(h.track("a", h.wav("a.wav", 3.0)), h.track("b", h.wav("b.wav", 3.0))), 0.0)
        h.module.play()
        h.until { h.module.getPlaybackState() == "ready" && h.module.isPlaying() }
        val start = h.module.getProgress()!!.getDouble("position")
        h.until { h.module.getProgress()!!.getDouble("position") > start + 0.3 }
        h.module.skipToNext()
        h.until { h.module.getActiveMediaItemIndex() == 1.0 }
        val queue = h.module.getQueue()
        assertEquals(listOf("a", "b"), (0 until queue.size()).map { queue.getMap(it)!!.getString("mediaId") })
        h.module.skipToIndex(5.0)
        h.idle(0.3)
        assertEquals(1.0, h.module.getActiveMediaItemIndex())
    }
}
