package com.norrivo.trackplayer.models

/**
 * The queue changed; JS reads the new queue with getQueue, so the payload is empty.
 */
internal class QueueChangedEvent : EmitEvent {
    override val type = EmitEventType.QUEUE_CHANGED

    override fun pairs() = arrayOf<Pair<String, Any>>()
}
