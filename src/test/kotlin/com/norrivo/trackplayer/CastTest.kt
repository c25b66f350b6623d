/*
 * Covers the Cast side. A Cast receiver id in the config still leaves the local player playing,
 * the queue converter round-trips track fields, and the Cast button view ends up tied to the
 * activity.
 */
package com.norrivo.trackplayer

import android.content.ContextWrapper
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.uimanager.ThemedReactContext
import com.norrivo.trackplayer.models.TrackPlayerCastMediaItemConverter
import com.evvevel.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.JsStandInContext

@RunWith(RobolectricTestRunner::class)
class CastTest {
    @Test
    fun withACastIdButNoPlayServicesTheLocalPlayerPlays() = Harness().use { h ->
        h.setup(JavaOnlyMap.of("android", JavaOnlyMap.of("cast", "CC1AD845")))
        h.module.setMediaItem(h.track("a", h.wav("a.wav", 3.0)))
        h.module.setRepeatMode("one")
        h.module.play()
        // With repeat one on a 3 s file, a position past 0.2 s shows that the local player really
        // advanced.
        h.until { h.module.isPlaying() && h.module.getProgress()!!.getDouble("position") > 0.2 }
    }

    @Test
    fun castQueueItemsKeepTheTrackFieldsFillingOnlyWhatIsMissing() {
        // These extras must survive the round trip with their values and types: duration, isLive
        // and the nested user extras under "rntp.extras".
        val extras = Bundle().apply {
            putDouble("duration", 12.5)
            putBoolean("isLive", true)
            putBundle("rntp.extras", Bundle().apply { putString("k", "v") })
        }
        val item = MediaItem.Builder().setUri("https://example.invalid/a.mp3").setMimeType("audio/mpeg").setMediaId("a")
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle("T").setArtist("Ar").setAlbumTitle("Al")
                    .setArtworkUri(Uri.parse("https://example.invalid/a.png")).setExtras(extras).build(),
            ).build()
        val converter = TrackPlayerCastMediaItemConverter()
        val queueItem = converter.toMediaQueueItem(item)
        // The test overwrites artist in the "rntp" custom data, yet it still comes back as "Ar",
        // so the converter keeps the field it already has and fills only missing ones.
        queueItem.media!!.customData!!.getJSONObject("rntp").put("artist", "Other")
        val back = converter.toMediaItem(queueItem).mediaMetadata
        assertEquals("Ar", back.artist.toString())
        assertEquals("Al", back.albumTitle.toString())
        assertEquals("https://example.invalid/a.png", back.artworkUri.toString())
        assertEquals(12.5, back.extras!!.getDouble("duration"), 0.0)
        assertEquals(true, back.extras!!.getBoolean("isLive"))
        assertEquals("v", back.extras!!.getBundle("rntp.extras")!!.getString("k"))
    }

    @Test
    fun castButtonIsMadeInAnActivity() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The React context wraps the application, not the activity.
        val react = JsStandInContext(activity.application)
        // Cast setup errors are caught and logged, so the view is made either way.
        val button = CastButtonManager(react).createView(1, ThemedReactContext(react, activity, null, 1), null, null, null)
        // Walks the ContextWrapper chain from the button's context. The activity appears in it
        // whether the button got currentActivity or the themed context that wraps the activity.
        assertTrue(activity in generateSequence(button.context) { (it as? ContextWrapper)?.baseContext })
    }
}
