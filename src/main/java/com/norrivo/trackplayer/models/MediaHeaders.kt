package com.norrivo.trackplayer.models

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-wide request headers by media url, filled as items are built and sent by the player's
 * data source.
 */
object MediaHeaders {
    private val headers = ConcurrentHashMap<String, Map<String, String>>()

    fun set(url: String, headers: Map<String, String>) {
        this.headers[url] = headers
    }

    fun get(url: String): Map<String, String> = headers[url] ?: emptyMap()

    fun clear() = headers.clear()
}
