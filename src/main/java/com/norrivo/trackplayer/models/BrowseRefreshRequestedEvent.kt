/*
 * Carries a BROWSE_REFRESH_REQUESTED emit event whose only payload is the source string, which
 * pairs() exposes under a single source key.
 */
package com.norrivo.trackplayer.models

internal data class BrowseRefreshRequestedEvent(
    /** Where the request originated. */
    val source: String,
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.BROWSE_REFRESH_REQUESTED

    override fun pairs(): Array<Pair<String, String>> =
        arrayOf(
            "source" to source,
        )
}
