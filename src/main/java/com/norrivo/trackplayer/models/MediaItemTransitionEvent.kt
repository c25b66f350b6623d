/*
 * Event payload for a change of media item. index and reason are always sent, and item only when
 * it is non-null.
 */
package com.norrivo.trackplayer.models

internal data class MediaItemTransitionEvent(
    val item: Any?,
    val index: Int,
    val reason: String,
) : EmitEvent {
    override val type = EmitEventType.MEDIA_ITEM_TRANSITION
    override fun pairs() = buildList {
        add("index" to index)
        add("reason" to reason)
        if (item != null) add("item" to item)
    }.toTypedArray()
}
