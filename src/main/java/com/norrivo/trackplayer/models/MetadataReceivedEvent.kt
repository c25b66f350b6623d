/*
 * Event for received metadata that builds the same optional pairs as MediaMetadataChangedEvent,
 * under the METADATA_RECEIVED type.
 */
package com.norrivo.trackplayer.models

data class MetadataReceivedEvent(
    val title: String?,
    val artist: String?,
    val albumTitle: String? = null,
    val artworkUri: String? = null,
    val genre: String? = null,
) : EmitEvent {
    override val type = EmitEventType.METADATA_RECEIVED
    override fun pairs() = buildList {
        if (title != null) add("title" to title)
        if (artist != null) add("artist" to artist)
        if (albumTitle != null) add("albumTitle" to albumTitle)
        // As in the other metadata event, the artworkUri value is sent under the key artworkUrl.
        if (artworkUri != null) add("artworkUrl" to artworkUri)
        if (genre != null) add("genre" to genre)
    }.toTypedArray()
}
