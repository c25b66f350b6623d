package com.norrivo.trackplayer

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.TrackPlayerMediaItem

/**
 * Emits a queue-changed event only for playlist-changed timeline updates.
 */
internal fun emitQueueChangedForTimelineReason(
  reason: @JvmSuppressWildcards Int,
  callback: (QueueChangedEvent) -> Unit,
) {
  if (reason == Player.TIMELINE_CHANGE_REASON_PLAYLIST_CHANGED) {
    callback(QueueChangedEvent())
  }
}

/**
 * Unrecognised states fall back to "idle", not an error.
 */
internal fun playbackStateString(state: @JvmSuppressWildcards Int): String = when (state) {
  Player.STATE_IDLE -> "idle"
  Player.STATE_BUFFERING -> "buffering"
  Player.STATE_READY -> "ready"
  Player.STATE_ENDED -> "ended"
  else -> "idle"
}

internal fun mediaItemTransitionEvent(
  item: MediaItem?,
  index: @JvmSuppressWildcards Int,
  reason: @JvmSuppressWildcards Int,
): MediaItemTransitionEvent = MediaItemTransitionEvent(
  item = item?.let { TrackPlayerMediaItem.fromMediaItem(it).toWritableMap() },
  index = index,
  reason = when (reason) {
    Player.MEDIA_ITEM_TRANSITION_REASON_REPEAT -> "repeat"
    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO -> "auto"
    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> "seek"
    else -> "playlistChanged"
  }
)

/**
 * Maps a Media3 [PlaybackException] to a coarse error category, grouped by Media3 error code.
 */
internal fun classifyPlaybackError(e: PlaybackException): String = when (e.errorCode) {
  // Any code outside these listed ranges is reported as "unknown".
  1002,
  1003,
  in 2000..2002,
  -> "network"
  in 2003..2008,
  in 3001..3004,
  in 6000..6008,
  -> "source"
  in 4001..4006,
  in 5001..5004,
  -> "renderer"
  else -> "unknown"
}

internal fun seekByOffset(player: Player, offsetMs: Long) {
  // Clamps the target to [0, duration]. When duration is C.TIME_UNSET only the lower bound
  // applies. Example: position 55000, offset 15000, duration 60000 seeks to 60000; position 5000,
  // offset -10000 seeks to 0.
  val targetMs = (player.currentPosition + offsetMs).let { target ->
    val duration = player.duration
    if (duration != C.TIME_UNSET) target.coerceAtMost(duration) else target
  }.coerceAtLeast(0L)
  player.seekTo(targetMs)
}

internal fun remoteHandlingLogFields(
  config: PlayerConfig,
  policy: LegacyPolicy = LegacyPolicy(),
): String = buildString {
  append("handling=${policy.remoteControlHandling.name.lowercase()}")
  // Per-command handling is logged only in HYBRID mode. Sorting keeps the order of the entries the
  // same from one log line to the next.
  if (policy.remoteControlHandling == RemoteControlHandling.HYBRID) {
    append(" perCommand=${
      policy.perCommandHandling.toSortedMap().entries
        .joinToString(",") { (command, handling) -> "$command:${handling.name.lowercase()}" }
    }")
  }
  append(" seekBackMs=${config.seekBackIncrementMs}")
  append(" seekForwardMs=${config.seekForwardIncrementMs}")
}
