/*
 * Emits a remote skip-backward request with its interval as the only payload pair.
 */
package com.norrivo.trackplayer.models

data class RemoteSkipBackwardEvent(
    val interval: Double
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.REMOTE_SKIP_BACKWARD
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("interval" to interval)
    }
}
