package com.norrivo.trackplayer

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaController
import androidx.media3.session.MediaSessionService
import androidx.media3.session.SessionToken
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import example.writeWav
import stubs.JsStandInContext
import java.io.File
import java.time.Duration

/**
 * The parts as the app joins them: the JS stand-in, TrackPlayerModule from TrackPlayerPackage, and
 * TrackPlayerPlaybackService bound the way Android binds it.
 */
class Harness : AutoCloseable {
    val app: Application = RuntimeEnvironment.getApplication()
    val js = JsStandInContext(app)
    val module = TrackPlayerPackage().getModule("TrackPlayer", js) as TrackPlayerModule
    val component = ComponentName(app, TrackPlayerPlaybackService::class.java)
    val main = shadowOf(Looper.getMainLooper())
    private var service: ServiceController<TrackPlayerPlaybackService>? = null

    init {
        EventBroker.resetForTesting()
        ReactRuntimeBootCoordinator.resetForTesting()
        BrowseTreeRepository.resetForTesting()
        js.modules["TrackPlayer"] = module
        module.initialize()
    }

    /**
     * setupPlayer, with the service made first from the config setupPlayer stores (Android makes it
     * on the bind, after the config is stored; Robolectric wants it before the bind).
     */
    fun setup(options: ReadableMap = JavaOnlyMap()): Harness {
        storeSetupConfig(app, options)
        service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create().also {
            shadowOf(app).setComponentNameAndServiceForBindService(component, it.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)))
        }
        module.setupPlayer(options)
        return this
    }

    /** Another controller of the service, such as the notification's. */
    fun controller(): MediaController {
        val future = MediaController.Builder(app, SessionToken(app, component)).buildAsync()
        until { future.isDone }
        return future.get()
    }

    /** Runs the main looper, with real time for the player's threads, until [condition] holds. */
    fun until(seconds: Long = 20, condition: () -> Boolean) {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (!condition()) {
            check(System.nanoTime() < end) { "condition not met in $seconds s" }
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    fun idle(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        until { System.nanoTime() >= end }
    }

    /** A short WAV tone in the cache dir; its file:// url. */
    fun wav(name: String, seconds: Double): String = writeWav(File(app.cacheDir, name), seconds)

    fun track(id: String, url: String): JavaOnlyMap = JavaOnlyMap.of("mediaId", id, "url", url, "title", id)

    override fun close() {
        module.invalidate()
        main.idle()
        service?.destroy()
        main.idle()
    }
}
