/*
 * Wraps one item's playback progress as an emitted event and flattens its fields into named pairs.
 */
package com.norrivo.trackplayer.models

data class PlaybackProgressUpdatedEvent(
    val mediaId: String,
    val position: Double,
    val duration: Double,
    val timestamp: Long
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.PLAYBACK_PROGRESS_UPDATED
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf(
            "mediaId" to mediaId,
            "position" to position,
            "duration" to duration,
            "timestamp" to timestamp.toDouble()
        )
    }
}
