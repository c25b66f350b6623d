/*
 * Playback error event whose pairs always send both code and message.
 */
package com.norrivo.trackplayer.models

internal data class PlaybackErrorEvent(
    val code: String,
    val message: String,
) : EmitEvent {
    override val type = EmitEventType.PLAYBACK_ERROR
    override fun pairs() = arrayOf("code" to code, "message" to message)
}
