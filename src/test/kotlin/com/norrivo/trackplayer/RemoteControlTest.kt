/*
 * Checks how remote presses from other controllers, such as the notification's, are handled. In js
 * handling, a press becomes a headless task that JS can claim and then run natively. In native
 * handling, the press acts on the player directly. RemoteCommandRouter is tested for claim,
 * decline, expiry, its pending cap and draining on re-registration. Also tested: per-command
 * LegacyPolicy and artwork decoding from Fresco's disk cache on another thread.
 */
package com.norrivo.trackplayer

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.session.CommandButton
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.RemoteSeekEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.JsStandInContext
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RemoteControlTest {
    /**
     * Collects the payloads of remote-command headless tasks, ignoring any other task.
     */
    private fun JsStandInContext.presses(): List<ReadableMap> = headlessTasks().map { it.args[2] as ReadableMap }
        .filter { it.getString("event") == "event.remote-command" }.map { it.getMap("payload")!! }

    private fun JsStandInContext.lastPress(): ReadableMap = presses().last()

    @Test
    fun pressesFromOtherControllersGoToJsOrPlayNatively() = Harness().use { h ->
        h.setup()
        h.module.setCommands(JavaOnlyMap.of("capabilities", JavaOnlyArray.of("playPause", "skipForward"), "forwardInterval", 1.0, "handling", "js"))
        // Registers JS handlers for playPause only.
        h.module.setRemoteHandlers("handlers", JavaOnlyArray.of("playPause"))
        h.module.setMediaItem(h.track("a", h.wav("a.wav", 30.0)))
        h.module.setRepeatMode("one")
        h.module.play()
        h.until { h.module.isPlaying() }
        val notification = h.controller()

        notification.pause()
        h.until { h.js.presses().isNotEmpty() }
        val press = h.js.lastPress()
        assertEquals("playPause", press.getString("command"))
        h.idle(0.2)
        // JS has not answered yet, so the pause press has not paused the player.
        assertTrue(h.module.isPlaying())
        assertTrue(h.module.acceptRemoteCommand(press.getString("id")!!, "handlers", true))
        // After JS claims the press, performRemoteDefault runs the native pause.
        h.module.performRemoteDefault(press.getString("id")!!)
        h.until { !h.module.isPlaying() }

        // Only handling changes here; the skip interval of 1 second set earlier stays in force.
        h.module.setCommands(JavaOnlyMap.of("handling", "native"))
        h.module.play()
        h.until { h.module.isPlaying() }
        notification.pause()
        h.until { !h.module.isPlaying() }

        val position = h.module.getProgress()!!.getDouble("position")
        val skip = notification.mediaButtonPreferences.first { it.icon == CommandButton.ICON_SKIP_FORWARD }
        notification.sendCustomCommand(skip.sessionCommand!!, Bundle.EMPTY)
        h.until { h.module.getProgress()!!.getDouble("position") >= position + 0.99 }
        // The skip-forward button moves the position by the 1-second interval, within 0.05.
        assertEquals(position + 1.0, h.module.getProgress()!!.getDouble("position"), 0.05)
        notification.release()
    }

    @Test
    fun routerClaimsDeclinesExpiresCapsAndDrainsPresses() {
        val app = RuntimeEnvironment.getApplication()
        val main = shadowOf(Looper.getMainLooper())
        val js = JsStandInContext(app)
        EventBroker.resetForTesting()
        EventBroker.onReactContextAvailable(js)
        main.idle()
        var now = 0L
        // The router reads the injected clock, so the test can expire presses by moving now.
        val router = RemoteCommandRouter(js) { now }
        router.bind(ControllerOwner(js, router).apply { isReady = true }, Robolectric.buildService(TrackPlayerPlaybackService::class.java).get(), 1L)
        router.setRegistration("r", setOf("seek"))
        val ran = mutableListOf<Int>()
        // route returns true when it takes the press; the lambda is the native default, which
        // records n in ran when it runs.
        fun press(n: Int): String {
            assertTrue(router.route("seek", RemoteSeekEvent(n.toDouble())) { ran += n; true })
            main.idle()
            return js.lastPress().getString("id")!!
        }

        val claimed = press(1)
        assertTrue(router.accept(claimed, "r", true))
        // A claimed press runs its default only when performDefault is called.
        router.performDefault(claimed) { it() }
        // Declining a press runs its default.
        router.decline(press(2))
        main.idle()
        assertEquals(listOf(1, 2), ran)

        val late = press(3)
        now += 5_000L
        // After 5 seconds the press can no longer be claimed, and its default has not run by the
        // next check.
        assertFalse(router.accept(late, "r", true))
        main.idle()
        assertEquals(listOf(1, 2), ran)

        repeat(32) { press(4 + it) }
        // With the 32 presses before it still pending, this press runs its default at once inside
        // route, without idling the looper.
        assertTrue(router.route("seek", RemoteSeekEvent(0.0)) { ran += 36; true })
        assertEquals(listOf(1, 2, 36), ran)
        router.setRegistration("r2", setOf("seek"))
        main.idle()
        // Registering again drains every pending press through its default, in an order the test
        // does not fix.
        assertEquals((4..35).toList(), ran.drop(3).sorted())
    }

    @Test
    fun legacyPolicyDecidesPerCommandAndSurvivesItsBundle() {
        val hybrid = LegacyPolicy().withCommands(
            JavaOnlyMap.of("handling", "hybrid", "perCommandHandling", JavaOnlyMap.of("next", "js", "seek", "bogus")),
        )
        assertEquals(RemoteControlHandling.JS, hybrid.handlingFor(PlayerCommand.NEXT))
        // The unknown per-command value for seek falls back to native, as does playPause, which
        // has no entry.
        assertEquals(RemoteControlHandling.NATIVE, hybrid.handlingFor(PlayerCommand.SEEK))
        assertEquals(RemoteControlHandling.NATIVE, hybrid.handlingFor(PlayerCommand.PLAY_PAUSE))
        // The policy survives a round trip through its Bundle.
        assertEquals(hybrid, LegacyPolicy.fromBundle(hybrid.toBundle()))
        val js = hybrid.withCommands(JavaOnlyMap.of("handling", "js"))
        // A plain "js" handling makes seek JS as well.
        assertEquals(RemoteControlHandling.JS, js.handlingFor(PlayerCommand.SEEK))
        // The unknown value "loud" leaves the handling at JS.
        assertEquals(RemoteControlHandling.JS, js.withCommands(JavaOnlyMap.of("handling", "loud")).remoteControlHandling)
    }

    @Test
    fun artworkInFrescosDiskCacheIsDecodedOffTheCallersThread() {
        val app = RuntimeEnvironment.getApplication()
        Fresco.initialize(app, null, null, false)
        val uri = Uri.parse("https://example.invalid/art.png")
        val cache = ImagePipelineFactory.getInstance().diskCachesStoreSupplier.get().mainFileCache
        // A 4×4 PNG is put into Fresco's main disk cache under the key Fresco uses for this uri.
        cache.insert(DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(ImageRequest.fromUri(uri)!!, app)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // While this thread holds the cache's lock, a lookup on this thread goes ahead and one on another waits.
        val lock = cache.javaClass.getDeclaredField("mLock").apply { isAccessible = true }.get(cache)
        // While this thread holds the lock, the future is not done, so the lookup must be running
        // on another thread.
        val artwork = synchronized(lock) { TrackPlayerBitmapLoader(app).loadBitmap(uri).also { assertFalse(it.isDone) } }
        assertEquals(4, artwork.get(5, TimeUnit.SECONDS).width)
        // Shutting Fresco down stops its singleton from carrying over into other tests.
        Fresco.shutDown()
    }
}
