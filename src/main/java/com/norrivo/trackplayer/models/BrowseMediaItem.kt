/*
 * Holds one node of a browse tree as serializable data and converts it into a media3 MediaItem.
 * Playability and browsability come from which of url and children are set. toMediaItem copies
 * those flags, the text fields and the artwork into MediaMetadata, puts duration, the live flag
 * and the JSON extras into the metadata extras bundle, and sets the url as the item URI.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
@Suppress("ConstructorParameterNaming")
data class BrowseMediaItem(
    val mediaId: String,
    val url: String? = null,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val duration: Double? = null,
    val isLive: Boolean? = null,
    val extras: JsonObject? = null,
    val children: List<BrowseMediaItem>? = null,
) {
    val isPlayable: Boolean
        get() = url != null
    /**
     * A node with both url and children counts as playable only, so it is tagged MEDIA_TYPE_MUSIC.
     * An empty children list with no url still makes a browsable folder.
     */
    val isBrowsable: Boolean
        get() = children != null && url == null

    // Asset URLs are resolved only when a context is given; otherwise the raw URL is kept.
    fun toMediaItem(context: Context? = null): MediaItem =
        MediaItem
            .Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(
                MediaMetadata
                    .Builder()
                    .setTitle(title)
                    .setArtist(artist)
                    .setAlbumTitle(albumTitle)
                    .setArtworkUri(
                        artworkUrl
                            ?.let { artwork ->
                                context?.let { TrackPlayerMediaItem.resolveAssetUrl(it, artwork) } ?: artwork
                            }?.let { Uri.parse(it) },
                    )
                    .setIsBrowsable(isBrowsable)
                    .setIsPlayable(isPlayable)
                    .setMediaType(if (isBrowsable) MediaMetadata.MEDIA_TYPE_FOLDER_MIXED else MediaMetadata.MEDIA_TYPE_MUSIC)
                    .setExtras(
                        Bundle()
                            .apply {
                                // Each key is written only when its value is non-null, so a
                                // missing key means the value was not given.
                                duration?.let { putDouble("duration", it) }
                                isLive?.let { putBoolean("isLive", it) }
                                extras?.let { extras ->
                                    MediaItemExtras.attachToMetadataExtras(this, MediaItemExtras.jsonToBundle(extras))
                                }
                            },
                    ).build(),
            ).let { builder ->
                val uri = url?.let { raw -> context?.let { TrackPlayerMediaItem.resolveAssetUrl(it, raw) } ?: raw }
                // A folder with no url gets no URI, and a live item also gets a default
                // LiveConfiguration in the next step.
                if (uri != null) builder.setUri(uri)
                else builder
            }
            .let { builder ->
                if (isLive == true) builder.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
                else builder
            }
            .build()
}
