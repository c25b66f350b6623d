/*
 * Carries player-specific metadata through a Cast queue item by storing it as JSON in the
 * MediaInfo customData. Writing lets the default converter build the queue item, then rebuilds its
 * MediaInfo with a copy of customData that holds the extra payload. Reading runs the default
 * converter first and then fills only the gaps from that JSON. Recursive companion helpers
 * translate between Bundles and JSON, including nested bundles and lists. No state is kept between
 * calls apart from the delegate converter instance.
 */
package com.norrivo.trackplayer.models

import android.net.Uri
import android.os.Bundle
import androidx.media3.cast.DefaultMediaItemConverter
import androidx.media3.cast.MediaItemConverter
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaQueueItem
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Custom MediaItemConverter for Cast that preserves the `customData.rntp` payload.
 *
 * Strategy:
 *  - On write: copy the customData the default converter produced, then add a
 *    "rntp" sub-object containing the fields we care about (artist, albumTitle,
 *    artworkUrl, duration, isLive) plus the "rntp.extras" Bundle converted to JSON.
 *  - On read: pop customData.rntp back out and merge it into the MediaItem metadata,
 *    only filling in values that are not already present.
 */
class TrackPlayerCastMediaItemConverter : MediaItemConverter {
    /**
     * All standard field mapping comes from this instance; this class only adds to its output or
     * reads from it.
     */
    private val delegate = DefaultMediaItemConverter()

    override fun toMediaQueueItem(mediaItem: MediaItem): MediaQueueItem {
        val queueItem = delegate.toMediaQueueItem(mediaItem)
        // A queue item without MediaInfo has no customData to write into, so it is returned
        // unchanged.
        val info = queueItem.media ?: return queueItem

        // The payload is written into a string round-trip copy, so the delegate's customData JSON
        // is never mutated. If nothing was encoded, the delegate's item is returned as is.
        val mergedCustomData = copyCustomData(info.customData)
        val added = encodeRntpPayload(mediaItem, mergedCustomData)
        if (!added) return queueItem

        // Only contentId, stream type, metadata, customData, content type and content URL go into
        // the rebuilt MediaInfo. A null contentId throws IllegalStateException through error().
        val newInfo = MediaInfo.Builder(
            info.contentId ?: error("Cast MediaInfo must have a contentId")
        )
            .setStreamType(info.streamType)
            .setMetadata(info.metadata)
            .setCustomData(mergedCustomData)
            .apply {
                info.contentType?.let { setContentType(it) }
                info.contentUrl?.let { setContentUrl(it) }
            }
            .build()
        // The queue item is built fresh around the new MediaInfo, so it carries only that media.
        return MediaQueueItem.Builder(newInfo).build()
    }

    override fun toMediaItem(mediaQueueItem: MediaQueueItem): MediaItem {
        val base = delegate.toMediaItem(mediaQueueItem)
        // A missing MediaInfo, customData or "rntp" object each falls back to the delegate's
        // result unchanged.
        val info = mediaQueueItem.media ?: return base
        val customData = info.customData ?: return base
        val rntp = customData.optJSONObject(KEY_RNTP) ?: return base
        return decodeRntpPayload(base, rntp)
    }

    /**
     * Returns true only when at least one field was written. The any flag keeps an empty "rntp"
     * object out of customData. Because the payload is put into customData only at the end, a
     * JSONException leaves customData untouched.
     */
    private fun encodeRntpPayload(mediaItem: MediaItem, customData: JSONObject): Boolean {
        val metadata = mediaItem.mediaMetadata
        val payload = JSONObject()
        var any = false
        try {
            metadata.artist?.let { payload.put(KEY_ARTIST, it.toString()); any = true }
            metadata.albumTitle?.let { payload.put(KEY_ALBUM_TITLE, it.toString()); any = true }
            metadata.artworkUri?.let { payload.put(KEY_ARTWORK_URL, it.toString()); any = true }
            val extras = metadata.extras
            if (extras != null) {
                // Type-specific Bundle getters are used. A duration stored as Double 215.5 is
                // written as 215.5, but one stored under another type reads as the default 0.0.
                if (extras.containsKey(KEY_DURATION)) {
                    payload.put(KEY_DURATION, extras.getDouble(KEY_DURATION))
                    any = true
                }
                if (extras.containsKey(KEY_IS_LIVE)) {
                    payload.put(KEY_IS_LIVE, extras.getBoolean(KEY_IS_LIVE))
                    any = true
                }
                // The nested bundle is serialized recursively by bundleToJson.
                val rntpBundle = extras.getBundle(MediaItemExtras.METADATA_KEY)
                if (rntpBundle != null) {
                    payload.put(KEY_EXTRAS, bundleToJson(rntpBundle))
                    any = true
                }
            }
        } catch (e: JSONException) {
            e.printStackTrace()
            return false
        }
        if (!any) return false
        customData.put(KEY_RNTP, payload)
        return true
    }

    /**
     * Values already on the delegate-built item win, and the payload only fills gaps. A null or
     * empty artist or album title counts as missing.
     */
    private fun decodeRntpPayload(base: MediaItem, rntp: JSONObject): MediaItem {
        val originalMeta = base.mediaMetadata
        val builder = originalMeta.buildUpon()
        if (originalMeta.artist.isNullOrEmpty() && rntp.has(KEY_ARTIST)) {
            builder.setArtist(rntp.getString(KEY_ARTIST))
        }
        if (originalMeta.albumTitle.isNullOrEmpty() && rntp.has(KEY_ALBUM_TITLE)) {
            builder.setAlbumTitle(rntp.getString(KEY_ALBUM_TITLE))
        }
        if (originalMeta.artworkUri == null && rntp.has(KEY_ARTWORK_URL)) {
            builder.setArtworkUri(Uri.parse(rntp.getString(KEY_ARTWORK_URL)))
        }
        // The result is a shallow copy, so adding keys does not alter the base item's extras
        // bundle.
        val extras = originalMeta.extras?.let { Bundle(it) } ?: Bundle()
        if (rntp.has(KEY_DURATION) && !extras.containsKey(KEY_DURATION)) {
            extras.putDouble(KEY_DURATION, rntp.getDouble(KEY_DURATION))
        }
        if (rntp.has(KEY_IS_LIVE) && !extras.containsKey(KEY_IS_LIVE)) {
            extras.putBoolean(KEY_IS_LIVE, rntp.getBoolean(KEY_IS_LIVE))
        }
        // The presence check uses METADATA_KEY, so an existing nested bundle is never replaced by
        // the decoded one.
        if (rntp.has(KEY_EXTRAS) && !extras.containsKey(MediaItemExtras.METADATA_KEY)) {
            MediaItemExtras.attachToMetadataExtras(extras, jsonToBundle(rntp.getJSONObject(KEY_EXTRAS)))
        }
        builder.setExtras(extras)
        // Only the metadata is swapped. The URI, media id and other fields from the delegate's
        // item are kept.
        return base.buildUpon().setMediaMetadata(builder.build()).build()
    }

    /**
     * A null source yields an empty object, so the payload can still be attached.
     */
    private fun copyCustomData(source: JSONObject?): JSONObject {
        if (source != null) {
            // Deep copy via a string round-trip.
            return JSONObject(source.toString())
        }
        return JSONObject()
    }

    private companion object {
        const val KEY_RNTP = "rntp"
        const val KEY_ARTIST = "artist"
        const val KEY_ALBUM_TITLE = "albumTitle"
        const val KEY_ARTWORK_URL = "artworkUrl"
        const val KEY_DURATION = "duration"
        const val KEY_IS_LIVE = "isLive"
        const val KEY_EXTRAS = "extras"

        @Throws(JSONException::class)
        fun bundleToJson(bundle: Bundle): JSONObject {
            val json = JSONObject()
            for (key in bundle.keySet()) {
                val value = bundle.get(key) ?: continue
                when (value) {
                    is Boolean -> json.put(key, value)
                    is Int -> json.put(key, value)
                    is Long -> json.put(key, value)
                    is Double -> json.put(key, value)
                    is Float -> json.put(key, value.toDouble())
                    is String -> json.put(key, value)
                    is Bundle -> json.put(key, bundleToJson(value))
                    is ArrayList<*> -> json.put(key, JSONArray(value.map { listValueToJson(it) }))
                    else -> json.put(key, value.toString())
                }
            }
            return json
        }

        @Throws(JSONException::class)
        private fun listValueToJson(v: Any?): Any = when (v) {
            null -> JSONObject.NULL
            is Boolean, is Int, is Long, is Double, is String -> v
            is Float -> v.toDouble()
            is Bundle -> bundleToJson(v)
            is ArrayList<*> -> JSONArray(v.map { listValueToJson(it) })
            else -> v.toString()
        }

        @Throws(JSONException::class)
        fun jsonToBundle(json: JSONObject): Bundle {
            val bundle = Bundle()
            val keys = json.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = json.get(key)
                when (value) {
                    JSONObject.NULL -> Unit
                    is Boolean -> bundle.putBoolean(key, value)
                    is Int -> bundle.putInt(key, value)
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    is String -> bundle.putString(key, value)
                    is JSONObject -> bundle.putBundle(key, jsonToBundle(value))
                    is JSONArray -> {
                        // Arrays come back as an ArrayList stored with putSerializable, so readers
                        // must fetch them as Serializable.
                        val list = ArrayList<Any?>()
                        for (i in 0 until value.length()) {
                            list.add(jsonArrayValueToKotlin(value.get(i)))
                        }
                        bundle.putSerializable(key, list)
                    }
                    else -> Unit
                }
            }
            return bundle
        }

        @Throws(JSONException::class)
        private fun jsonArrayValueToKotlin(v: Any?): Any? = when (v) {
            // Inside arrays, JSON null becomes a Kotlin null and keeps the list length, while
            // jsonToBundle drops null-valued keys at object level.
            JSONObject.NULL, null -> null
            is Boolean, is Int, is Long, is Double, is String -> v
            is JSONObject -> jsonToBundle(v)
            is JSONArray -> {
                val list = ArrayList<Any?>()
                for (i in 0 until v.length()) list.add(jsonArrayValueToKotlin(v.get(i)))
                list
            }
            else -> v.toString()
        }
    }
}
