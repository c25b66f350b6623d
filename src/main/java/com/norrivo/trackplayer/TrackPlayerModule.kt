package com.norrivo.trackplayer

import android.content.Context
import android.util.Log

import androidx.media3.common.Player

import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReadableMap

/**
 * Runs [add] (a queue insert) and, if the queue was empty beforehand and [addingCount] is positive,
 * calls [Player.prepare] afterwards. Appends into a non-empty queue do not prepare.
 */
internal fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addingCount: Int,
    add: () -> Unit,
) {
    // Emptiness must be read before add() changes the count. Adding zero items to an empty queue
    // does not prepare.
    val wasEmpty = player.mediaItemCount == 0 && addingCount > 0
    add()
    if (wasEmpty) player.prepare()
}

/**
 * Returns the explicit preload uri from [resolveUri], or null when the track is marked `isLive`
 * (live items are not preloaded).
 */
internal fun resolveExplicitPreloadUri(track: ReadableMap, resolveUri: () -> String?): String? {
    // Both checks come before getBoolean, so a missing or null isLive counts as not live.
    if (track.hasKey("isLive") && !track.isNull("isLive") && track.getBoolean("isLive")) {
        Log.d("TrackPlayer", "Skipping preload for live item")
        return null
    }
    return resolveUri()
}

/**
 * Persists the setup config from [data], keeping the remote-control settings of the stored config,
 * logs the resulting capabilities, and returns the stored [PlayerConfig].
 */
internal fun storeSetupConfig(context: Context, data: ReadableMap): PlayerConfig {
    // Remote-control settings are taken from the stored config, so setup data never replaces them.
    val config = PlayerConfig.update(context) { existing ->
        PlayerConfig.fromReadableMap(data).withRemoteControlFrom(existing)
    }
    val webviewRunId = NativePlaybackDiagnostics.runId(context)
    Log.d(
        "TrackPlayer",
        "[RNTP-COMMANDS] runId=${webviewRunId ?: "-"} source=setup capabilities=${config.availableCommands.joinToString(",") { it.value }} ${remoteHandlingLogFields(config)}",
    )
    return config
}
