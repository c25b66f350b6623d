package com.norrivo.trackplayer.models

/**
 * An event for JS: [type] names it, [pairs] is its payload.
 */
interface EmitEvent {
    val type: EmitEventType

    fun pairs(): Array<out Pair<String, Any>>
}
