package com.norrivo.trackplayer.models

import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.extractor.metadata.icy.IcyInfo

/**
 * Extracts stream/ICY metadata from a media3 [Metadata] snapshot into a [MetadataReceivedEvent].
 */
object StreamMetadataExtractor {

    // Windows-1252 at 0x80..0x9F; the positions it leaves undefined stand for themselves.
    private val WINDOWS_1252_C1 = charArrayOf(
        '\u20AC', '\u0081', '\u201A', '\u0192', '\u201E', '\u2026', '\u2020', '\u2021',
        '\u02C6', '\u2030', '\u0160', '\u2039', '\u0152', '\u008D', '\u017D', '\u008F',
        '\u0090', '\u2018', '\u2019', '\u201C', '\u201D', '\u2022', '\u2013', '\u2014',
        '\u02DC', '\u2122', '\u0161', '\u203A', '\u0153', '\u009D', '\u017E', '\u0178',
    )

    /**
     * Returns a [MetadataReceivedEvent] built from the title/artist/album/artwork/genre
     * found in [metadata], or null if none were present. A non-empty ICY url is used when no artwork is set.
     * If no artist is present but a title is, artist and title are split on the first " - ".
     */
    fun extract(metadata: Metadata): MetadataReceivedEvent? {
        val mediaMetadataBuilder = MediaMetadata.Builder()
        var icyUrl: String? = null
        for (i in 0 until metadata.length()) {
            val entry = metadata[i]
            entry.populateMediaMetadata(mediaMetadataBuilder)
            if (entry is IcyInfo) {
                entry.title?.let { mediaMetadataBuilder.setTitle(normalizeIcyText(it)) }
                entry.url?.takeIf { it.isNotEmpty() }?.let { icyUrl = it }
            }
        }
        val mediaMetadata = mediaMetadataBuilder.build()
        var title = mediaMetadata.title?.toString()
        var artist = mediaMetadata.artist?.toString()
        if (artist == null && title != null) {
            val split = parseStreamTitle(title)
            title = split.first
            artist = split.second
        }
        val album = mediaMetadata.albumTitle?.toString()
        val artworkUri = mediaMetadata.artworkUri?.toString() ?: icyUrl
        val genre = mediaMetadata.genre?.toString()
        if (title == null && artist == null && album == null && artworkUri == null && genre == null) return null
        return MetadataReceivedEvent(title, artist, album, artworkUri, genre)
    }

    fun parseStreamTitle(raw: String): Pair<String?, String?> {
        val text = raw.trim()
        if (text.isEmpty()) return Pair(null, null)
        val sepIndex = text.indexOf(" - ")
        return if (sepIndex >= 0) {
            val left = text.substring(0, sepIndex).trim()
            val right = text.substring(sepIndex + 3).trim()
            Pair(right.ifEmpty { null }, left.ifEmpty { null })
        } else {
            Pair(text, null)
        }
    }

    /**
     * Broken servers sometimes send raw Windows-1252 bytes as C1 chars; these are remapped through [WINDOWS_1252_C1].
     */
    fun normalizeIcyText(s: String): String {
        if (s.none { it.code in 0x80..0x9F }) return s
        return buildString(s.length) {
            for (ch in s) {
                val c = ch.code
                append(
                    when (c) {
                        in 0x80..0x9F -> WINDOWS_1252_C1.getOrElse(c - 0x80) { ch }
                        else -> ch
                    }
                )
            }
        }
    }
}
