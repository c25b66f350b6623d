package com.norrivo.trackplayer.models

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.facebook.binaryresource.FileBinaryResource
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory
import com.facebook.imagepipeline.core.ImagePipelineFactory
import com.facebook.imagepipeline.request.ImageRequest
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableMap
import com.facebook.react.views.imagehelper.ResourceDrawableIdHelper
import java.io.File

/**
 * Parsed representation of a media item coming from JS.
 *
 * Supports both shapes:
 *   { url: "https://...", ... }
 *   { url: { uri: "https://...", headers: { ... } }, ... }
 */
data class TrackPlayerMediaItem(
    val mediaId: String? = null,
    val url: String,
    val title: String? = null,
    val artist: String? = null,
    val albumTitle: String? = null,
    val artworkUrl: String? = null,
    val duration: Double? = null,
    val isLive: Boolean? = null,
    val mimeType: String? = null,
    val headers: Map<String, String>? = null,
    val extras: Bundle? = null
) {
    /**
     * Convert to Media3 [MediaItem], resolving `asset://name` URIs to
     * `android.resource://pkg/type/name` using [context].
     */
    fun asMediaItem(context: Context? = null): MediaItem {
        val resolvedUrl = if (context != null) resolveAssetUrl(context, url) else url
        val resolvedArtwork = artworkUrl?.let { if (context != null) resolveAssetUrl(context, it) else it }

        // The keys "duration" and "isLive" are the ones fromMediaItem reads back, so renaming them
        // on one side loses the values on a round trip.
        val metaExtras = Bundle().apply {
            duration?.let { putDouble("duration", it) }
            isLive?.let { putBoolean("isLive", it) }
            extras?.let { MediaItemExtras.attachToMetadataExtras(this, it) }
        }
        // Bytes are tried only when both a context and an artwork URL exist. A null result just
        // leaves no embedded data, and the artwork URI is still set.
        val artworkBytes = context?.let { ctx -> resolvedArtwork?.let { loadImageBytes(ctx, it) } }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist(artist)
            .setAlbumTitle(albumTitle)
            .setArtworkUri(resolvedArtwork?.let { Uri.parse(it) })
            .setExtras(metaExtras)
            .apply {
                if (artworkBytes != null) {
                    // Embedded artwork is tagged as the front cover.
                    setArtworkData(artworkBytes, MediaMetadata.PICTURE_TYPE_FRONT_COVER)
                }
            }
            .build()

        // With no headers this Bundle stays empty but is still attached as the request extras.
        val requestMetaExtras = Bundle().apply {
            headers?.let { h ->
                putBundle("headers", Bundle().apply {
                    h.forEach { (k, v) -> putString(k, v) }
                })
            }
        }

        val mediaUri = Uri.parse(resolvedUrl)
        // The request's media URI is only set for HTTP(S) URLs; the headers
        // extras are always attached.
        val requestMetadata = MediaItem.RequestMetadata.Builder()
            .setExtras(requestMetaExtras)
            .apply {
                if (mediaUri.scheme == "http" || mediaUri.scheme == "https") {
                    setMediaUri(mediaUri)
                }
            }
            .build()

        // mediaId falls back to the resolved URL, so two items with the same URL and no mediaId
        // get the same id.
        val builder = MediaItem.Builder()
            .setUri(resolvedUrl)
            .setMediaId(mediaId ?: resolvedUrl)
            .setMediaMetadata(metadata)
            .setRequestMetadata(requestMetadata)

        mimeType?.let { builder.setMimeType(it) }
        // Default live configuration when isLive is requested.
        if (isLive == true) {
            builder.setLiveConfiguration(MediaItem.LiveConfiguration.Builder().build())
        }

        // Headers are also registered in a process-wide store keyed by the
        // resolved URL.
        val item = builder.build()
        headers?.let { MediaHeaders.set(resolvedUrl, it) }
        return item
    }

    fun toWritableMap(): WritableMap {
        val map = Arguments.createMap()
        map.putString("mediaId", mediaId ?: url)
        map.putString("url", url)
        title?.let { map.putString("title", it) }
        artist?.let { map.putString("artist", it) }
        albumTitle?.let { map.putString("albumTitle", it) }
        artworkUrl?.let { map.putString("artworkUrl", it) }
        duration?.let { map.putDouble("duration", it) }
        isLive?.let { map.putBoolean("isLive", it) }
        // mimeType and headers are not written, so they do not come back through this map.
        extras?.let { map.putMap("extras", Arguments.fromBundle(it)) }
        return map
    }

    companion object {
        /**
         * Reads `url` from the JS object. Accepts:
         *   - string
         *   - { uri: "string" } (or { url: "string" }) with optional nested { headers: {...} }
         */
        private fun parseUrl(map: ReadableMap): Pair<String, Map<String, String>?> {
            // A missing url gives an empty string and no headers rather than an error.
            if (!map.hasKey("url")) return "" to null
            return when (map.getType("url")) {
                ReadableType.Map -> {
                    val urlMap = map.getMap("url")!!
                    // Inside the nested map "uri" wins over "url". If neither is present the
                    // result is an empty string.
                    val uri = urlMap.getString("uri") ?: urlMap.getString("url") ?: ""
                    val headers = mutableMapOf<String, String>()
                    urlMap.getMap("headers")?.let { h ->
                        val it = h.keySetIterator()
                        while (it.hasNextKey()) {
                            val k = it.nextKey()
                            // Header values are read with getString, and entries whose value is
                            // null are dropped.
                            h.getString(k)?.let { v -> headers[k] = v }
                        }
                    }
                    // An absent or empty headers map becomes null, so callers never see an empty
                    // map.
                    uri to headers.takeIf { it.isNotEmpty() }
                }
                else -> (map.getString("url") ?: "") to null
            }
        }

        fun fromReadableMap(map: ReadableMap): TrackPlayerMediaItem {
            val (url, headers) = parseUrl(map)
            // Extras are parsed by MediaItemExtras from the whole top-level map, not from the url
            // map.
            val extras = MediaItemExtras.parseBundle(map)

            // Each optional field is read only when its key is present; a missing key leaves the
            // field null.
            return TrackPlayerMediaItem(
                mediaId = if (map.hasKey("mediaId")) map.getString("mediaId") else null,
                url = url,
                title = if (map.hasKey("title")) map.getString("title") else null,
                artist = if (map.hasKey("artist")) map.getString("artist") else null,
                albumTitle = if (map.hasKey("albumTitle")) map.getString("albumTitle") else null,
                artworkUrl = if (map.hasKey("artworkUrl")) map.getString("artworkUrl") else null,
                duration = if (map.hasKey("duration")) map.getDouble("duration") else null,
                isLive = if (map.hasKey("isLive")) map.getBoolean("isLive") else null,
                mimeType = if (map.hasKey("mimeType")) map.getString("mimeType") else null,
                headers = headers,
                extras = extras
            )
        }

        /**
         * Construct from an existing Media3 MediaItem.
         */
        fun fromMediaItem(item: MediaItem): TrackPlayerMediaItem {
            val meta = item.mediaMetadata
            val ex = meta.extras
            // url falls back to mediaId when the item has no local configuration. mimeType and
            // headers are not recovered, so this yields fewer fields than fromReadableMap.
            return TrackPlayerMediaItem(
                mediaId = item.mediaId,
                url = item.localConfiguration?.uri?.toString() ?: item.mediaId,
                title = meta.title?.toString(),
                artist = meta.artist?.toString(),
                albumTitle = meta.albumTitle?.toString(),
                artworkUrl = meta.artworkUri?.toString(),
                duration = ex?.let { if (it.containsKey("duration")) it.getDouble("duration") else null },
                isLive = ex?.let { if (it.containsKey("isLive")) it.getBoolean("isLive") else null },
                extras = ex?.getBundle(MediaItemExtras.METADATA_KEY)
            )
        }

        /**
         * If [url] uses the `asset://` scheme, resolve to the canonical
         * `android.resource://pkg/type/name` URI. Resolution order:
         *   1. drawable
         *   2. raw
         *   3. bare resource id via [ResourceDrawableIdHelper]
         */
        fun resolveAssetUrl(context: Context, url: String): String {
            if (!url.startsWith("asset://")) return url
            val key = url.removePrefix("asset://")
            if (key.isEmpty()) return url

            val rawName = key.substringBeforeLast('.').lowercase().replace("-", "_")
            val res = context.resources
            val pkg = context.packageName

            var resId = res.getIdentifier(rawName, "drawable", pkg)
            if (resId == 0) resId = res.getIdentifier(rawName, "raw", pkg)
            // The helper gets the original key, not the normalized rawName.
            if (resId == 0) resId = ResourceDrawableIdHelper.getResourceDrawableId(context, key)
            if (resId == 0) return url

            return Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(res.getResourcePackageName(resId))
                .appendPath(res.getResourceTypeName(resId))
                .appendPath(res.getResourceEntryName(resId))
                .build()
                .toString()
        }

        /**
         * Resolve artwork bytes for embedding in Media3 `MediaMetadata`.
         *
         * Handles `file://`, `http://`, and `https://` URLs. HTTP/HTTPS is only
         * read from Fresco's main disk cache; nothing is fetched from the
         * network.
         *
         * Returns `null` on any failure — caller should treat missing bytes as
         * "no artwork" rather than as an error.
         */
        private fun loadImageBytes(context: Context, url: String): ByteArray? = runCatching {
            // runCatching turns any exception into null. The early returns inside the block exit
            // the whole function with null.
            val uri = Uri.parse(url)
            // The scheme is lowercased, so "FILE" or "HTTPS" match too.
            when (uri.scheme?.lowercase()) {
                ContentResolver.SCHEME_FILE -> {
                    // A file URI without a path, or one pointing to a missing file, yields null.
                    val path = uri.path ?: return null
                    val f = File(path)
                    if (f.exists()) f.readBytes() else null
                }
                "http", "https" -> {
                    // ImagePipelineFactory.getInstance is only reached after Fresco is
                    // initialized; before that the function returns null.
                    if (!Fresco.hasBeenInitialized()) return null
                    val request = ImageRequest.fromUri(uri) ?: return null
                    // The cache lookup hits only if the image was stored under this same encoded
                    // key; a miss or a non-file resource yields null.
                    val cacheKey = DefaultCacheKeyFactory
                        .getInstance().getEncodedCacheKey(request, context)
                    // `mainFileCache` returns a [BinaryResource] that narrows to
                    // [FileBinaryResource] for on-disk entries.
                    val resource = ImagePipelineFactory
                        .getInstance().diskCachesStoreSupplier.get().mainFileCache.getResource(cacheKey) ?: return null
                    (resource as? FileBinaryResource)?.file?.let { file ->
                        if (file.exists()) file.readBytes() else null
                    }
                }
                else -> null
            }
        }.getOrNull()
    }
}
