/*
 * Checks how player events reach JS and what happens around that path. While the host is resumed,
 * events arrive as emitted device events. While it is paused, they arrive as headless tasks that
 * keep running until JS hands back their token. The tests also cover how EventBroker keeps events
 * before any context attaches, how ReactRuntimeBootCoordinator retries a failed boot, how ICY
 * stream titles are split, and how playback errors are classified. EventBroker and
 * ReactRuntimeBootCoordinator are shared objects, so they are reset before every test.
 */
package com.norrivo.trackplayer

import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.extractor.metadata.icy.IcyInfo
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.jstasks.HeadlessJsTaskContext
import com.norrivo.trackplayer.models.BrowseRefreshRequestedEvent
import com.norrivo.trackplayer.models.IsPlayingChangedEvent
import com.norrivo.trackplayer.models.PlaybackProgressUpdatedEvent
import com.norrivo.trackplayer.models.RemoteCommandEvent
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.os.Looper
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.JsStandInContext
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class EventsTest {
    @Test
    fun playerEventsReachJsDirectlyWhileResumedElseAsHeadlessTasks() = Harness().use { h ->
        h.js.onHostResume(null)
        h.setup()
        h.module.setMediaItem(h.track("a", h.wav("a.wav", 3.0)))
        // Repeating the single 3-second tone keeps it from ending and stopping playback while the
        // test waits.
        h.module.setRepeatMode("one")
        h.module.play()
        // until runs the main looper in real time, because the player works on its own threads and
        // events only appear as it progresses.
        h.until { h.js.events("event.is-playing-changed").any { it!!.getBoolean("playing") } }
        assertTrue(h.js.events("event.playback-state-changed").any { it!!.getString("state") == "ready" })
        assertEquals("a", h.js.events("event.media-item-transition").first()!!.getMap("item")!!.getString("mediaId"))
        assertTrue(h.js.headlessTasks().isEmpty())

        // After onHostPause, the is-playing-changed event caused by pause must take the
        // headless-task route instead.
        h.js.onHostPause()
        h.module.pause()
        h.until { h.js.headlessTasks().isNotEmpty() }
        // Each recorded headless task has the arguments (task id, task name, data), in the order
        // JsStandInContext records them.
        val (taskId, name, data) = h.js.headlessTasks().first().args
        assertEquals("TrackPlayerServiceBridge", name)
        assertEquals("event.is-playing-changed", (data as ReadableMap).getString("event"))
        val tasks = HeadlessJsTaskContext.getInstance(h.js)
        // The task stays running until JS completes it with the token carried in its data.
        assertTrue(tasks.isTaskRunning(taskId as Int))
        h.module.completeHeadlessTask(data.getString("rntpTaskToken")!!)
        // The task is only seen as finished after the main looper has run.
        h.main.idle()
        assertFalse(tasks.isTaskRunning(taskId))
    }

    private val app = RuntimeEnvironment.getApplication()
    private val main = shadowOf(Looper.getMainLooper())

    /**
     * Both objects hold process-wide state such as the backlog, the clock and the providers, which
     * would otherwise carry over from one test to the next.
     */
    @Before
    fun reset() {
        EventBroker.resetForTesting()
        ReactRuntimeBootCoordinator.resetForTesting()
    }

    @Test
    fun backlogKeepsEventsUntilAContextAttachesWithinItsRules() {
        val js = JsStandInContext(app)
        var now = 0L
        // An injected clock lets the test step time across the backlog's expiry without waiting.
        EventBroker.monotonicClock = { now }
        // No context is attached yet, so this event goes into the backlog.
        EventBroker.submit(app, IsPlayingChangedEvent(true))
        main.idle()
        // The clock jumps just past 300 seconds after the first submit, so that first event
        // expires.
        now = 300_001L
        repeat(66) { EventBroker.submit(app, IsPlayingChangedEvent(false)) }
        // Two progress updates arrive at JS as one, the later one (position 1.0), as the assertion
        // on progress shows.
        repeat(2) { EventBroker.submit(app, PlaybackProgressUpdatedEvent("a", it.toDouble(), 9.0, 0L)) }
        // Of these two refresh requests, only test1 reaches JS.
        repeat(2) { EventBroker.submit(app, BrowseRefreshRequestedEvent("test$it")) }
        var remoteRejected = false
        // A remote command sent with no context is rejected through its callback and is not kept.
        EventBroker.submit(app, RemoteCommandEvent("id", "r", "playPause", arrayOf())) { remoteRejected = true }
        var boundRejected = false
        // An event bound to a context other than the one that later attaches is rejected in the
        // same way.
        EventBroker.submit(app, IsPlayingChangedEvent(true), JsStandInContext(app)) { boundRejected = true }
        main.idle()
        assertTrue(remoteRejected)
        assertTrue(boundRejected)
        // 66 + 1 progress update make 67: the cap of 64 drops 3; the first event outlived the TTL.
        assertEquals(3L to 1L, EventBroker.evictionCountsForTesting())

        js.onHostResume(null)
        // Attaching a resumed context flushes the backlog; idling the main looper then delivers
        // it.
        EventBroker.onReactContextAvailable(js)
        main.idle()
        val progress = js.events("event.playback-progress-updated")
        assertEquals(listOf(1.0), progress.map { it!!.getDouble("position") })
        // 66 false events minus the 3 dropped by the cap leave 63; the expired true event is not
        // among them.
        assertEquals(63, js.events("event.is-playing-changed").size)
        // Browse refreshes are delivered as headless tasks even with the host resumed.
        val refreshes = js.headlessTasks().map { (it.args[2] as ReadableMap).getMap("payload")!!.getString("source") }
        assertEquals(listOf("test1"), refreshes)
    }

    @Test
    fun runtimeBootRetriesOnceAfterTheCooldownThenOnlyForTheLibraryRoot() {
        var starts = 0
        // Opt-in, a fresh backlog and no existing context together make ensureRuntime try to boot.
        ReactRuntimeBootCoordinator.optInProvider = { true }
        ReactRuntimeBootCoordinator.freshBacklogProvider = { true }
        ReactRuntimeBootCoordinator.contextProvider = { null }
        // The driver counts its starts and fails every one of them at once.
        ReactRuntimeBootCoordinator.bootDriver = object : RuntimeBootDriver {
            override fun isSupported(context: android.content.Context) = true

            override fun start(context: android.content.Context, onResult: (RuntimeBootResult) -> Unit) {
                starts++
                onResult(RuntimeBootResult.Faulted(IllegalStateException("no runtime")))
            }
        }
        ReactRuntimeBootCoordinator.ensureRuntime(app)
        // A second call right after the failure starts nothing.
        ReactRuntimeBootCoordinator.ensureRuntime(app)
        assertEquals(1, starts)
        // Once the cooldown passes, a retry starts without any further call.
        main.idleFor(Duration.ofMillis(ReactRuntimeBootCoordinator.COOLDOWN_MS))
        assertEquals(2, starts)
        // After the retry fails, neither kind of request starts a boot within the new cooldown.
        ReactRuntimeBootCoordinator.ensureRuntime(app)
        ReactRuntimeBootCoordinator.requestLibraryRootRuntime(app)
        main.idle()
        assertEquals(2, starts)
        main.idleFor(Duration.ofMillis(ReactRuntimeBootCoordinator.COOLDOWN_MS))
        // After another cooldown, a library-root request starts a third boot.
        ReactRuntimeBootCoordinator.requestLibraryRootRuntime(app)
        main.idle()
        assertEquals(3, starts)
    }

    @Test
    fun streamMetadataSplitsArtistAndTitleAndRemapsC1Characters() {
        val event = StreamMetadataExtractor.extract(Metadata(IcyInfo(ByteArray(0), "Band \u0096 X - Song", null)))!!
        assertEquals("Song", event.title)
        assertEquals("Band \u2013 X", event.artist)
        assertEquals("\u0081", StreamMetadataExtractor.normalizeIcyText("\u0081"))
    }

    @Test
    fun playbackErrorsAreClassifiedByCodeRange() {
        // The expected categories show that the classification is not by thousands alone: 2001 is
        // network while 2003 is source, and 6008 is source.
        val categories = listOf(1001, 1002, 2001, 2003, 3004, 4001, 5004, 6008, 7000).map {
            classifyPlaybackError(PlaybackException(null, null, it))
        }
        assertEquals(listOf("unknown", "network", "network", "source", "source", "renderer", "renderer", "source", "unknown"), categories)
    }
}
