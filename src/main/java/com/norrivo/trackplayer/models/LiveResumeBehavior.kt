/*
 * Serializable choice between POSITION and LIVE_EDGE when resuming live playback.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class LiveResumeBehavior {
    POSITION,
    LIVE_EDGE,
}
