/*
 * Checks the item and player helpers against a real ExoPlayer under Robolectric.
 * TrackPlayerMediaItem is read from JS maps, given either a plain url or a uri with headers, and
 * round-trips through Media3 MediaItem. Adding to the player prepares it only when the queue
 * started empty, and LiveEdgeController reloads live items only.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModelsTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Each test builds its own player with the live-refresh source factory wrapped around the
     * default one, and releases it at the end.
     */
    private fun player() = ExoPlayer.Builder(app).setMediaSourceFactory(LiveRefreshMediaSourceFactory(DefaultMediaSourceFactory(app))).build()

    @Test
    fun mediaItemsReadBothUrlFormsAndRoundTrip() {
        val plain = TrackPlayerMediaItem.fromReadableMap(
            JavaOnlyMap.of("url", "https://x.invalid/a.mp3", "title", "A", "artist", "B", "duration", 3.0, "isLive", true, "extras", JavaOnlyMap.of("k", "v")),
        )
        val back = TrackPlayerMediaItem.fromMediaItem(plain.asMediaItem())
        // With no mediaId given, the url comes back as the mediaId. Extras are compared by key on
        // the next line instead of by equality.
        assertEquals(plain.copy(mediaId = "https://x.invalid/a.mp3", extras = null), back.copy(extras = null))
        assertEquals("v", back.extras!!.getString("k"))

        val withHeaders = TrackPlayerMediaItem.fromReadableMap(
            JavaOnlyMap.of("url", JavaOnlyMap.of("uri", "https://x.invalid/b.mp3", "headers", JavaOnlyMap.of("Authorization", "t"))),
        )
        assertEquals("https://x.invalid/b.mp3", withHeaders.url)
        // asMediaItem is called before the header lookup, and the lookup on the next line depends
        // on it.
        withHeaders.asMediaItem()
        assertEquals(mapOf("Authorization" to "t"), MediaHeaders.get("https://x.invalid/b.mp3"))
        // A plain string url gives no headers.
        assertNull(TrackPlayerMediaItem.fromReadableMap(JavaOnlyMap.of("url", "u")).headers)
    }

    @Test
    fun addingPreparesOnlyAnInitiallyEmptyQueue() {
        val item = MediaItem.fromUri("file:///none.wav")
        val empty = player()
        // With a count of 0 and nothing added, the player is not prepared and stays idle.
        addToPlayerAndPrepareIfInitiallyEmpty(empty, 0) {}
        assertEquals(Player.STATE_IDLE, empty.playbackState)
        // When the queue started empty, adding one item prepares the player, which moves to
        // buffering.
        addToPlayerAndPrepareIfInitiallyEmpty(empty, 1) { empty.addMediaItem(item) }
        assertEquals(Player.STATE_BUFFERING, empty.playbackState)
        val filled = player().apply { setMediaItem(item) }
        // When the queue already had an item, adding does not prepare, so the player stays idle.
        addToPlayerAndPrepareIfInitiallyEmpty(filled, 1) { filled.addMediaItem(item) }
        assertEquals(Player.STATE_IDLE, filled.playbackState)
        empty.release()
        filled.release()
    }

    @Test
    fun liveEdgeRefreshesALiveItemAndLeavesOthers() {
        val player = player()
        player.setMediaItem(TrackPlayerMediaItem(url = "file:///none.wav").asMediaItem())
        // A non-live item is left alone and the call returns false.
        assertFalse(LiveEdgeController.seekToLiveEdge(player, PlaybackRoute.LOCAL))
        val live = TrackPlayerMediaItem(url = "file:///live.wav", isLive = true).asMediaItem()
        player.setMediaItem(live)
        assertTrue(LiveEdgeController.seekToLiveEdge(player, PlaybackRoute.LOCAL))
        // The live item is replaced by an equal but distinct instance, and the player is
        // re-prepared into buffering.
        assertNotSame(live, player.getMediaItemAt(0))
        assertEquals(live, player.getMediaItemAt(0))
        assertEquals(Player.STATE_BUFFERING, player.playbackState)
        player.release()
    }
}
