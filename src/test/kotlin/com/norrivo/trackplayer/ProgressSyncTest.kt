/*
 * Checks progress sync end to end against a local HTTP server. Progress reaches JS as events and
 * is also posted as JSON with the configured headers. Headers updated at runtime are used for
 * later posts.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.JavaOnlyMap
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class ProgressSyncTest {
    @Test
    fun progressGoesToJsAndIsPostedWithTheCurrentHeaders() = Harness().use { h ->
        val posts = CopyOnWriteArrayList<Pair<JSONObject, String?>>()
        // Port 0 picks a free port; each request's JSON body and X-Token header are recorded, and
        // the reply is 204 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/sync") { exchange ->
                posts += JSONObject(exchange.requestBody.readBytes().decodeToString()) to exchange.requestHeaders.getFirst("X-Token")
                exchange.sendResponseHeaders(204, -1)
                exchange.close()
            }
            start()
        }
        try {
            h.js.onHostResume(null)
            val http = JavaOnlyMap.of("url", "http://127.0.0.1:${server.address.port}/sync", "headers", JavaOnlyMap.of("X-Token", "one"))
            // A 1-second interval keeps the wait for the first post short.
            h.setup(JavaOnlyMap.of("progressSync", JavaOnlyMap.of("intervalSeconds", 1.0, "http", http)))
            // A 30-second looping track keeps playing for as long as the test needs posts.
            h.module.setMediaItem(h.track("a", h.wav("a.wav", 30.0)))
            h.module.setRepeatMode("one")
            h.module.play()
            h.until { posts.isNotEmpty() }
            assertEquals("a", posts.first().first.getString("mediaId"))
            assertEquals("one", posts.first().second)
            assertTrue(h.js.events("event.playback-progress-updated").any { it!!.getString("mediaId") == "a" })
            h.module.updateProgressSyncHeaders(JavaOnlyMap.of("X-Token", "two"))
            // Only posts sent after the update carry the new token, so the test waits for the
            // latest post to show it.
            h.until { posts.last().second == "two" }
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0)
        }
    }
}
