package com.norrivo.trackplayer.models

/**
 * Emitted when the playing state changes.
 */
data class IsPlayingChangedEvent(val playing: Boolean) : EmitEvent {
    override val type = EmitEventType.IS_PLAYING_CHANGED

    /**
     * The payload carries one "playing" key, mirroring the constructor flag.
     */
    override fun pairs() = arrayOf(
        "playing" to playing
    )
}
