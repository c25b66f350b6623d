package com.norrivo.trackplayer

import android.content.Context

import androidx.media3.session.R

import java.util.Objects

internal data class MediaButtonLabels(
    val skipBackward: String,
    val skipForward: String,
    val previous: String,
    val next: String,
) {
    companion object {
        /**
         * Labels come from media3's own control descriptions; requireNonNull asserts the
         * platform-typed results before they reach non-null fields.
         */
        fun from(context: Context) =
            MediaButtonLabels(
                skipBackward = Objects.requireNonNull(context.getString(R.string.media3_controls_seek_back_description)),
                skipForward = Objects.requireNonNull(context.getString(R.string.media3_controls_seek_forward_description)),
                previous = Objects.requireNonNull(context.getString(R.string.media3_controls_seek_to_previous_description)),
                next = Objects.requireNonNull(context.getString(R.string.media3_controls_seek_to_next_description)),
            )
    }
}
