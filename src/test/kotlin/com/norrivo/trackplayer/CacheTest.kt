/*
 * Checks three things. Preload fills the shared disk cache for a plain url but not for a live one.
 * Progress reports cached seconds only once the duration is known. clearCache brings the cached
 * amount back to zero.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
class CacheTest {
    @Test
    fun preloadFillsTheDiskCacheThatClearCacheEmpties() = Harness().use { h ->
        h.setup(JavaOnlyMap.of("cache", JavaOnlyMap.of("maxSizeBytes", 10_000_000.0)))
        val url = h.wav("a.wav", 2.0)
        val live = h.wav("live.wav", 1.0)
        val length = File(URI(url)).length()
        h.module.preload(JavaOnlyMap.of("url", url), 0.0)
        h.module.preload(JavaOnlyMap.of("url", live, "isLive", true), 0.0)
        val cache = TrackPlayerPlaybackService.sharedCache!!
        // Waits until every byte of the file, header included, is cached under its url key.
        h.until { cache.getCachedBytes(url, 0, length) == length }
        // The live preload leaves no cache key for its url.
        assertFalse(live in cache.keys)

        h.module.setMediaItem(h.track("a", url))
        // Cached bytes count for nothing while the duration is still unknown.
        assertEquals(0.0, h.module.getProgress()!!.getDouble("cached"), 0.0)
        h.module.play()
        h.until { h.module.getProgress()!!.getDouble("duration") > 0 }
        // The 2 s file is fully cached, so progress reports about 2 s cached.
        assertEquals(2.0, h.module.getProgress()!!.getDouble("cached"), 0.01)
        h.module.clearCache()
        // cached reaches 0 some time after clearCache, not at once, which is why the test waits.
        h.until { h.module.getProgress()!!.getDouble("cached") == 0.0 }
    }
}
