/*
 * Wraps each media source so it keeps the refresh token that LiveRefreshTokens held for its item.
 * The wrapper then refuses in-place updates for an item tagged with a different token. This makes
 * the player build a fresh source for the rebuilt item.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.ForwardingMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.WrappingMediaSource

class LiveRefreshMediaSourceFactory(
    factory: MediaSource.Factory,
) : ForwardingMediaSourceFactory(factory) {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource =
        TokenAwareMediaSource(super.createMediaSource(mediaItem), LiveRefreshTokens.consume(mediaItem))

    class TokenAwareMediaSource(
        source: MediaSource,
        private val token: Long?,
    ) : WrappingMediaSource(source) {
        // An update is allowed only when the item has no token, or has the token this source was
        // created with.
        override fun canUpdateMediaItem(mediaItem: MediaItem): Boolean =
            LiveRefreshTokens.peek(mediaItem).let { it == null || it == token } &&
                super.canUpdateMediaItem(mediaItem)
    }
}
