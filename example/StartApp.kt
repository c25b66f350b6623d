/*
 * Starts the app as the README says: under Robolectric, MainActivity through MainApplication with
 * the stand-ins of stubs/, and TrackPlayerPlaybackService bound as Android binds it; then the JS
 * side's part: TrackPlayer, taken from the host's context, plays two short WAV files, and what JS
 * received is printed.
 */
package example

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.evvevel.MainActivity
import com.evvevel.MainApplication
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.norrivo.trackplayer.TrackPlayerModule
import com.norrivo.trackplayer.TrackPlayerPlaybackService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.JsStandInContext
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.PI
import kotlin.math.sin

/** Writes a mono PCM16 WAV tone of [seconds] to [file]; its file:// url. */
fun writeWav(file: File, seconds: Double, rate: Int = 8000): String {
    val frames = (seconds * rate).toInt()
    val out = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
    out.put("RIFF".toByteArray()).putInt(36 + frames * 2).put("WAVE".toByteArray())
    out.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2).putShort(2).putShort(16)
    out.put("data".toByteArray()).putInt(frames * 2)
    for (i in 0 until frames) out.putShort((sin(2 * PI * 440 * i / rate) * 8000).toInt().toShort())
    file.writeBytes(out.array())
    return Uri.fromFile(file).toString()
}

@RunWith(RobolectricTestRunner::class)
class StartApp {
    private val main = shadowOf(Looper.getMainLooper())

    /** Runs the main looper for [seconds] of real time, which the player's threads need. */
    private fun run(seconds: Double) {
        val end = System.nanoTime() + (seconds * 1e9).toLong()
        while (System.nanoTime() < end) {
            main.idleFor(Duration.ofMillis(10))
            Thread.sleep(2)
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val app = activity.application as MainApplication
        val service = Robolectric.buildService(TrackPlayerPlaybackService::class.java).create()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TrackPlayerPlaybackService::class.java),
            service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE)),
        )

        // The JS side's part.
        val js = app.reactHost!!.currentReactContext as JsStandInContext
        val player = js.getNativeModule("TrackPlayer") as TrackPlayerModule
        fun track(title: String) = JavaOnlyMap.of("title", title, "url", writeWav(File(app.cacheDir, "$title.wav"), 20.0))
        player.setupPlayer(JavaOnlyMap())
        player.setMediaItems(JavaOnlyArray.of(track("one"), track("two")), 0.0)
        player.play()
        fun show() = println("state=${player.getPlaybackState()} progress=${player.getProgress()} item=${player.getActiveMediaItem()?.getString("title")}")
        repeat(4) { run(0.3); show() }
        player.skipToNext()
        run(0.3)
        show()
        player.pause()
        run(0.3)
        show()
        println("JS received:")
        js.calls.forEach { println("  ${it.module}.${it.method} ${it.args}") }
        activity.finish()
        service.destroy()
    }
}
