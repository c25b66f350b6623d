/*
 * Emits a remote seek request with the target position as its only pair.
 */
package com.norrivo.trackplayer.models

data class RemoteSeekEvent(
    val position: Double
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.REMOTE_SEEK
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("position" to position)
    }
}
