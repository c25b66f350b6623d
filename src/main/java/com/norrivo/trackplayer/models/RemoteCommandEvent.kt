/*
 * Builds a remote-command event from an id, a registration and a command, plus any extra argument
 * pairs.
 */
package com.norrivo.trackplayer.models

class RemoteCommandEvent(
    private val id: String,
    private val registration: String,
    private val command: String,
    private val arguments: Array<out Pair<String, Any>>
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.REMOTE_COMMAND
    override fun pairs(): Array<Pair<String, Any>> {
        // Extra arguments follow the three fixed pairs in their given order.
        return arrayOf(
            "id" to id,
            "registration" to registration,
            "command" to command,
            *arguments
        )
    }
}
