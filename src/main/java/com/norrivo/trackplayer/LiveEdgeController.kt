/*
 * Moves playback of a live item to its live edge. Cast routes and seekable local items just seek
 * to the default position. A non-seekable local item is refreshed instead: it is swapped for a
 * rebuilt copy tagged with a new generation through LiveRefreshTokens, then seeked and prepared. A
 * per-player RefreshState holds a snapshot of the playlist and a listener, and the listener ends
 * the refresh once playback settles, fails, or the playlist no longer matches the snapshot.
 * finishRefresh releases the tag and the listener.
 */
package com.norrivo.trackplayer

import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import com.norrivo.trackplayer.models.LiveResumeBehavior
import java.util.IdentityHashMap
import java.util.concurrent.atomic.AtomicLong

internal object LiveEdgeController {
    /**
     * Snapshot taken when a refresh starts. Its generation ties each listener callback to the
     * refresh that created it.
     */
    data class RefreshState(
        val generation: Long,
        val currentIndex: Int,
        val items: List<MediaItem>,
        val markedItem: MediaItem,
        val listener: Player.Listener,
    )

    /**
     * Keyed by identity, so each player object has its own entry. Every read and write happens
     * while synchronized on this map.
     */
    private val refreshStates = IdentityHashMap<Player, RefreshState>()
    /**
     * incrementAndGet starts generations at 1, so no refresh ever uses 0.
     */
    private val nextGeneration = AtomicLong()

    /**
     * Returns true only when the extras hold "isLive" as true. A missing item, metadata, extras or
     * key gives false.
     */
    fun isLive(player: Player): Boolean =
        player.currentMediaItem?.mediaMetadata?.extras?.getBoolean("isLive", false) == true

    fun seekToLiveEdge(player: Player, route: PlaybackRoute): Boolean {
        if (!isLive(player)) return false
        // Captured before seeking or preparing and restored on success, so the live jump keeps the
        // caller's play or pause intent.
        val playWhenReady = player.playWhenReady
        // The Cast route always takes the plain seek, even when the item is not seekable.
        if (route == PlaybackRoute.REMOTE_CAST || player.isCurrentMediaItemSeekable) {
            if (!player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION)) return false
            player.seekToDefaultPosition()
            // A local player left idle does not load anything until it is prepared again after the
            // seek.
            if (route == PlaybackRoute.LOCAL && player.playbackState == Player.STATE_IDLE &&
                player.isCommandAvailable(Player.COMMAND_PREPARE)
            ) {
                player.prepare()
            }
        } else if (!refreshLocalSource(player)) {
            return false
        }
        player.playWhenReady = playWhenReady
        return true
    }

    /**
     * Returns true when a refresh starts or is already running for this player. Returns false if a
     * required command is missing or the playlist is empty.
     */
    private fun refreshLocalSource(player: Player): Boolean {
        val canRefreshSource = player.isCommandAvailable(Player.COMMAND_CHANGE_MEDIA_ITEMS)
        if (!canRefreshSource ||
            !player.isCommandAvailable(Player.COMMAND_PREPARE) ||
            !player.isCommandAvailable(Player.COMMAND_SEEK_TO_DEFAULT_POSITION) ||
            player.mediaItemCount == 0
        ) {
            return false
        }
        synchronized(refreshStates) {
            // A refresh is already in flight for this player.
            if (refreshStates.containsKey(player)) return true
            val generation = nextGeneration.incrementAndGet()
            val items = List(player.mediaItemCount) { player.getMediaItemAt(it) }
            // Clamps the index into range. For example, with 3 items an index of 5 becomes 2.
            val currentIndex = player.currentMediaItemIndex.coerceIn(items.indices)
            // The rebuilt item is a new instance that equals the original, so snapshotMatches
            // still passes after the swap.
            val markedItem = items[currentIndex].buildUpon().build()
            // Ends the refresh once playback settles, fails, or the playlist changes under it.
            val listener = object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    if (playbackState == Player.STATE_IDLE ||
                        playbackState == Player.STATE_READY ||
                        playbackState == Player.STATE_ENDED
                    ) {
                        finishRefresh(player, generation)
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    finishRefresh(player, generation)
                }

                override fun onTimelineChanged(timeline: Timeline, reason: Int) {
                    if (!snapshotMatches(player, generation)) finishRefresh(player, generation)
                }

                override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                    if (!snapshotMatches(player, generation)) finishRefresh(player, generation)
                }
            }
            // The state and listener are registered before the replace, so the timeline and
            // transition callbacks it triggers are already seen.
            refreshStates[player] = RefreshState(generation, currentIndex, items, markedItem, listener)
            player.addListener(listener)
            LiveRefreshTokens.mark(markedItem, generation)
            // If the replace throws, the tag and state are undone before rethrowing, so later
            // calls do not treat a refresh as in flight.
            try {
                player.replaceMediaItem(currentIndex, markedItem)
            } catch (exception: RuntimeException) {
                LiveRefreshTokens.discard(markedItem)
                finishRefresh(player, generation)
                throw exception
            }
        }
        player.seekToDefaultPosition()
        player.prepare()
        return true
    }

    /**
     * Returns false when there is no state, the generation differs, or the index, count or any
     * item has changed.
     */
    internal fun snapshotMatches(player: Player, generation: Long): Boolean = synchronized(refreshStates) {
        val state = refreshStates[player] ?: return false
        state.generation == generation &&
            player.currentMediaItemIndex == state.currentIndex &&
            player.mediaItemCount == state.items.size &&
            state.items.indices.all { index -> player.getMediaItemAt(index) == state.items[index] }
    }

    /**
     * A callback from an older generation is ignored, so it can't end a newer refresh.
     */
    internal fun finishRefresh(player: Player, generation: Long) {
        synchronized(refreshStates) {
            val state = refreshStates[player] ?: return
            if (state.generation != generation) return
            refreshStates.remove(player)
            LiveRefreshTokens.discard(state.markedItem)
            player.removeListener(state.listener)
        }
    }

    fun play(player: Player, behavior: LiveResumeBehavior, route: PlaybackRoute) {
        // The seek result is ignored; play runs either way.
        if (behavior == LiveResumeBehavior.LIVE_EDGE) seekToLiveEdge(player, route)
        player.play()
    }
}
