package com.norrivo.trackplayer

/**
 * Where the session's player plays: the local ExoPlayer, or a Cast receiver.
 */
internal enum class PlaybackRoute {
    LOCAL,
    REMOTE_CAST,
}
