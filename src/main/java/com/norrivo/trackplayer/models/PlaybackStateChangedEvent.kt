/*
 * Reports a new playback state string as an event with a single state pair.
 */
package com.norrivo.trackplayer.models

data class PlaybackStateChangedEvent(
    val state: String
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.PLAYBACK_STATE_CHANGED
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("state" to state)
    }
}
