package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import java.util.IdentityHashMap

/**
 * Refresh tokens of live items, keyed by the item instance: a marked copy equals its original
 * under MediaItem.equals, so only identity tells them apart.
 */
internal object LiveRefreshTokens {
    private val tokens = IdentityHashMap<MediaItem, Long>()

    fun mark(item: MediaItem, token: Long) = synchronized(tokens) { tokens[item] = token }

    fun peek(item: MediaItem): Long? = synchronized(tokens) { tokens[item] }

    fun consume(item: MediaItem): Long? = synchronized(tokens) { tokens.remove(item) }

    fun discard(item: MediaItem) {
        synchronized(tokens) { tokens.remove(item) }
    }
}
