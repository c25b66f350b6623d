/*
 * Bundles the description strings for the skip backward, skip forward, previous and next buttons;
 * from resolves each one from media3's session resources through the given Context, so the text
 * follows that context's configured locale.
 */
package com.norrivo.trackplayer

import android.content.Context

import androidx.media3.session.R

internal data class MediaButtonLabels(
    val skipBackward: String,
    val skipForward: String,
    val previous: String,
    val next: String,
) {
    companion object {
        /**
         * Labels come from media3's own control descriptions.
         */
        fun from(context: Context) =
            MediaButtonLabels(
                skipBackward = context.getString(R.string.media3_controls_seek_back_description),
                skipForward = context.getString(R.string.media3_controls_seek_forward_description),
                previous = context.getString(R.string.media3_controls_seek_to_previous_description),
                next = context.getString(R.string.media3_controls_seek_to_next_description),
            )
    }
}
