/*
 * Emits a remote skip-forward request with its interval as the single payload pair.
 */
package com.norrivo.trackplayer.models

data class RemoteSkipForwardEvent(
    val interval: Double
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.REMOTE_SKIP_FORWARD
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("interval" to interval)
    }
}
