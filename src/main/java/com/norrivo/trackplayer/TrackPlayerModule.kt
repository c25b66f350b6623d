/*
 * Bridges JavaScript calls to a Media3 MediaController that is connected to
 * TrackPlayerPlaybackService. setupPlayer stores the config, waits for any previous connection to
 * be torn down, then connects a new controller with hints from a fresh ControllerOwner. Writes go
 * through controller.enqueue, either as custom session commands whose arguments travel in a
 * Bundle, or, with playerCommand = true, as direct Player calls. Blocking getters go through sync
 * and return fixed defaults when no controller is connected. Settings that must survive are
 * written to PlayerConfig before the matching command is queued. The invalidated flag stops setup
 * and handler registration once the React context is torn down.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.util.Log

import androidx.media3.common.Player

import com.norrivo.trackplayer.models.PlayerConfig
import com.facebook.react.bridge.ReadableMap
import android.content.ComponentName
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.norrivo.trackplayer.models.BrowseTree
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.google.common.util.concurrent.ListenableFuture
import java.util.LinkedHashMap
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Runs [add] (a queue insert) and, if the queue was empty beforehand and [addingCount] is positive,
 * calls [Player.prepare] afterwards. Appends into a non-empty queue do not prepare.
 */
internal fun addToPlayerAndPrepareIfInitiallyEmpty(
    player: Player,
    addingCount: Int,
    add: () -> Unit,
) {
    // The emptiness check must come before add(), because afterwards the count is no longer zero.
    // For example, an empty queue plus 3 items prepares, an empty queue plus 0 items does not, and
    // 2 existing items plus 1 more does not.
    val wasEmpty = player.mediaItemCount == 0 && addingCount > 0
    add()
    if (wasEmpty) player.prepare()
}

/**
 * Returns the explicit preload uri from [resolveUri], or null when the track is marked `isLive`
 * (live items are not preloaded).
 */
internal fun resolveExplicitPreloadUri(track: ReadableMap, resolveUri: () -> String?): String? {
    // hasKey and isNull are checked first so that getBoolean only reads a key that holds a value.
    // resolveUri is a lambda so that URL extraction is skipped entirely for live items.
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
    // The lambda receives the stored config and returns the new one. Everything comes from data
    // except the remote-control settings, which are copied from existing. The returned value is
    // what was stored.
    val config = PlayerConfig.update(context) { existing ->
        PlayerConfig.fromReadableMap(data).withRemoteControlFrom(existing)
    }
    val runId = NativePlaybackDiagnostics.runId(context)
    // The runId is printed as "-" when none exists, and capabilities are joined by their value
    // strings.
    Log.d(
        "TrackPlayer",
        "[RNTP-COMMANDS] runId=${runId ?: "-"} source=setup capabilities=${config.availableCommands.joinToString(",") { it.value }} ${remoteHandlingLogFields(config)}",
    )
    return config
}

/**
 * connector can be replaced through the constructor. The default builds a controller for the
 * playback service's session token, attaching the given connection hints and listener.
 */
class TrackPlayerModule(
    private val context: ReactApplicationContext,
    private val connector: (Bundle, MediaController.Listener) -> ListenableFuture<MediaController> =
        { hints, listener ->
            MediaController.Builder(
                context,
                SessionToken(context, ComponentName(context, TrackPlayerPlaybackService::class.java)),
            )
                .setConnectionHints(hints)
                .setListener(listener)
                .buildAsync()
        },
) : TrackPlayerSpec(context) {
    companion object {
        const val NAME = "TrackPlayer"
        const val PLAYER_PREFS_NAME = "TrackPlayerPrefs"
    }

    // Written in invalidate and read both on the calling thread and inside controller callbacks,
    // so the write must be visible across threads.
    @Volatile
    private var invalidated: Boolean = false

    // Connection failures do not throw back to JS; they are posted through EventBroker as a
    // "controller-connection-failed" error event.
    private val controller: MainThreadMediaController =
        MainThreadMediaController(onConnectionFailure = { error ->
            EventBroker.submit(context, PlaybackErrorEvent("controller-connection-failed", error))
        })

    // Rebuilt on each setup, changed by setCommands, and sent to the session by updateCommands.
    private var legacyPolicy: LegacyPolicy = LegacyPolicy()

    private val remoteCommands: RemoteCommandRouter = RemoteCommandRouter(context)

    override fun getName(): String = NAME

    override fun initialize() {
        super.initialize()
        // Loads the stored config, warms the browse tree, then tells EventBroker a React context
        // exists.
        PlayerConfig().load(context)
        BrowseTreeRepository.warmUp(context)
        EventBroker.onReactContextAvailable(context)
    }

    @ReactMethod
    override fun setupPlayer(config: ReadableMap) {
        // invalidated is checked here before anything is persisted, and again inside the callback,
        // because invalidate can run while the previous connection is still being destroyed.
        if (invalidated) return
        storeSetupConfig(context, config)
        controller.runAfterDestroy {
            if (invalidated) return@runAfterDestroy
            // The policy is reset on every setup, so commands set through setCommands before setup
            // are dropped here.
            legacyPolicy = LegacyPolicy()
            // Each connection gets its own owner. Its hints go to the connector, it is marked
            // ready once connected, and it is revoked on disconnect.
            val owner = ControllerOwner(context, remoteCommands)
            controller.connect(
                connect = { listener -> connector(owner.hints, listener) },
                configure = ::updateCommands,
                connected = { owner.isReady = true },
                disconnected = owner::revoke,
            )
        }
    }

    // Sends the current legacyPolicy as the custom command's arguments. It runs as the configure
    // step of each connection and again from setCommands.
    private fun updateCommands(controller: MediaController): ListenableFuture<SessionResult> =
        controller.sendCustomCommand(
            SessionCommand("trackplayer.update_commands", Bundle.EMPTY),
            legacyPolicy.toBundle(),
        )

    @ReactMethod
    override fun play() {
        // Transport actions such as this one are sent as custom session commands rather than
        // direct Player calls, so the session decides how to carry them out.
        controller.enqueue("play") { c -> c.sendCustomCommand(SessionCommand("trackplayer.play", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekToLiveEdge() {
        controller.enqueue("seekToLiveEdge") { c ->
            c.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_live_edge", Bundle.EMPTY),
                Bundle.EMPTY,
            )
        }
    }

    @ReactMethod
    override fun pause() {
        controller.enqueue("pause") { c -> c.sendCustomCommand(SessionCommand("trackplayer.pause", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun stop() {
        controller.enqueue("stop") { c -> c.sendCustomCommand(SessionCommand("trackplayer.stop", Bundle.EMPTY), Bundle.EMPTY) }
    }

    @ReactMethod
    override fun seekTo(position: Double) {
        controller.enqueue("seekTo") { c ->
            val extras =
                Bundle().apply {
                    // Converts seconds to whole milliseconds, truncating. For example, 12.3456 s
                    // becomes 12345.6, which is stored as 12345 ms.
                    putLong("positionMs", (position * 1000.0).toLong())
                }
            c.sendCustomCommand(SessionCommand("trackplayer.seek_to", Bundle.EMPTY), extras)
        }
    }

    @ReactMethod
    override fun seekBy(offset: Double) {
        controller.enqueue("seekBy") { c ->
            val extras =
                Bundle().apply {
                    // Unlike seekTo, the offset is sent as raw seconds with no unit conversion.
                    putDouble("offsetSeconds", offset)
                }
            c.sendCustomCommand(SessionCommand("trackplayer.seek_by", Bundle.EMPTY), extras)
        }
    }

    @ReactMethod
    override fun skipToNext() {
        controller.enqueue("skipToNext") { c ->
            c.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_next", Bundle.EMPTY),
                Bundle.EMPTY,
            )
        }
    }

    @ReactMethod
    override fun skipToPrevious() {
        controller.enqueue("skipToPrevious") { c ->
            c.sendCustomCommand(
                SessionCommand("trackplayer.seek_to_previous", Bundle.EMPTY),
                Bundle.EMPTY,
            )
        }
    }

    @ReactMethod
    override fun skipToIndex(index: Double) {
        // The fractional part is dropped, and an index outside the queue is ignored without error.
        // For example, 2.7 becomes 2, and with 2 items in the queue nothing happens.
        controller.enqueue("skipToIndex", playerCommand = true) { c ->
            val i = index.toInt()
            if (i in 0 until c.mediaItemCount) c.seekTo(i, 0L)
        }
    }

    @ReactMethod
    override fun retry() {
        // prepare() is the whole retry.
        controller.enqueue("retry", playerCommand = true) { it.prepare() }
    }

    @ReactMethod
    override fun clearCache() {
        // Runs on its own named thread and does not touch the controller, so it works even before
        // setup. Nothing reports when it finishes.
        Thread({ TrackPlayerPlaybackService.clearCache(context) }, "trackplayer-clear-cache").start()
    }

    @ReactMethod
    override fun setPlaybackSpeed(speed: Double) {
        controller.enqueue("setPlaybackSpeed", playerCommand = true) { it.setPlaybackSpeed(speed.toFloat()) }
    }

    @ReactMethod
    override fun setVolume(volume: Double) {
        // The value is clamped to Media3's 0 to 1 range. For example, 1.5 becomes 1.0 and -0.2
        // becomes 0.0.
        controller.enqueue("setVolume", playerCommand = true) { it.setVolume(volume.toFloat().coerceIn(0f, 1f)) }
    }

    @ReactMethod
    override fun setMediaItem(mediaItem: ReadableMap) {
        // The ReadableMap is parsed on the calling thread, so the queued lambda captures a plain
        // model rather than the bridge map.
        val item = TrackPlayerMediaItem.fromReadableMap(mediaItem)
        controller.enqueue("setMediaItem", playerCommand = true) { c ->
            c.setMediaItem(item.asMediaItem(context))
            // setMediaItem replaces the whole queue, so prepare is always called here, unlike the
            // add paths.
            c.prepare()
        }
    }

    @ReactMethod
    override fun setMediaItems(
        mediaItems: ReadableArray,
        initialIndex: Double,
    ) {
        // Null entries are skipped during conversion, so initialIndex refers to positions in the
        // filtered list.
        val items = mediaItems.toMediaItems()
        controller.enqueue("setMediaItems", playerCommand = true) { c ->
            c.setMediaItems(items, initialIndex.toInt(), 0L)
            c.prepare()
        }
    }

    @ReactMethod
    override fun addMediaItem(mediaItem: ReadableMap) {
        val item = TrackPlayerMediaItem.fromReadableMap(mediaItem).asMediaItem(context)
        controller.enqueue("addMediaItem", playerCommand = true) { c ->
            addToPlayerAndPrepareIfInitiallyEmpty(c, 1) { c.addMediaItem(item) }
        }
    }

    @ReactMethod
    override fun addMediaItems(mediaItems: ReadableArray) {
        val items = mediaItems.toMediaItems()
        controller.enqueue("addMediaItems", playerCommand = true) { c ->
            addToPlayerAndPrepareIfInitiallyEmpty(c, items.size) { c.addMediaItems(items) }
        }
    }

    @ReactMethod
    override fun insertMediaItem(
        index: Double,
        mediaItem: ReadableMap,
    ) {
        val item = TrackPlayerMediaItem.fromReadableMap(mediaItem).asMediaItem(context)
        controller.enqueue("insertMediaItem", playerCommand = true) { c ->
            addToPlayerAndPrepareIfInitiallyEmpty(c, 1) { c.addMediaItem(index.toInt(), item) }
        }
    }

    @ReactMethod
    override fun insertMediaItems(
        index: Double,
        mediaItems: ReadableArray,
    ) {
        val items = mediaItems.toMediaItems()
        controller.enqueue("insertMediaItems", playerCommand = true) { c ->
            addToPlayerAndPrepareIfInitiallyEmpty(c, items.size) { c.addMediaItems(index.toInt(), items) }
        }
    }

    @ReactMethod
    override fun removeMediaItem(index: Double) {
        controller.enqueue("removeMediaItem", playerCommand = true) { it.removeMediaItem(index.toInt()) }
    }

    @ReactMethod
    override fun removeMediaItems(
        fromIndex: Double,
        toIndex: Double,
    ) {
        // toIndex is exclusive under the Player API. For example, 1 and 3 remove the items at
        // indexes 1 and 2.
        controller.enqueue("removeMediaItems", playerCommand = true) { it.removeMediaItems(fromIndex.toInt(), toIndex.toInt()) }
    }

    @ReactMethod
    override fun clear() {
        controller.enqueue("clear", playerCommand = true) { it.clearMediaItems() }
    }

    @ReactMethod
    override fun replaceMediaItem(
        index: Double,
        mediaItem: ReadableMap,
    ) {
        val item = TrackPlayerMediaItem.fromReadableMap(mediaItem).asMediaItem(context)
        controller.enqueue("replaceMediaItem", playerCommand = true) { it.replaceMediaItem(index.toInt(), item) }
    }

    @ReactMethod
    override fun moveMediaItem(
        fromIndex: Double,
        toIndex: Double,
    ) {
        controller.enqueue("moveMediaItem", playerCommand = true) { it.moveMediaItem(fromIndex.toInt(), toIndex.toInt()) }
    }

    @ReactMethod
    override fun updateMetadata(
        index: Double,
        metadata: ReadableMap,
    ) {
        controller.enqueue("updateMetadata", playerCommand = true) { c ->
            val i = index.toInt()
            // An out-of-range index leaves the queue unchanged.
            if (i !in 0 until c.mediaItemCount) return@enqueue
            val current = c.getMediaItemAt(i)
            // populate copies the existing metadata, so only keys present in the map are
            // overwritten. A present key whose value reads as null passes null to the setter.
            val updatedMetadata =
                MediaMetadata
                    .Builder()
                    .populate(current.mediaMetadata)
                    .apply {
                        if (metadata.hasKey("title")) setTitle(metadata.getString("title"))
                        if (metadata.hasKey("artist")) setArtist(metadata.getString("artist"))
                        if (metadata.hasKey("albumTitle")) setAlbumTitle(metadata.getString("albumTitle"))
                        if (metadata.hasKey("artworkUrl")) setArtworkUri(metadata.getString("artworkUrl")?.let { Uri.parse(it) })
                    }.build()
            // buildUpon keeps the item's URI and other settings, so only the metadata changes.
            c.replaceMediaItem(i, current.buildUpon().setMediaMetadata(updatedMetadata).build())
        }
    }

    // Off the main thread, waits up to 100 ms for the native modules queue to drain before reading controller state.
    private fun <T> sync(block: (MediaController?) -> T): T {
        // This wait only happens off the main thread and off the native modules thread. An empty
        // task is posted to that queue, and the method waits up to 100 ms for it, so module calls
        // queued earlier run before state is read. A timeout is ignored, and if the post is
        // rejected there is no wait.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            context.nativeModulesMessageQueueThread?.let { thread ->
                if (!thread.isOnThread()) {
                    FutureTask {}.apply {
                        if (thread.runOnQueue(this)) {
                            try {
                                get(100, TimeUnit.MILLISECONDS)
                            } catch (_: TimeoutException) {
                            }
                        }
                    }
                }
            }
        }
        return controller.sync(block)
    }

    // With no controller, and for STATE_IDLE, the result is "idle".
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackState(): String =
        sync { c ->
            when (c?.playbackState) {
                Player.STATE_BUFFERING -> "buffering"
                Player.STATE_READY -> "ready"
                Player.STATE_ENDED -> "ended"
                else -> "idle"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isPlaying(): Boolean = sync { c -> c?.isPlaying ?: false }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getProgress(): WritableMap? =
        sync { c ->
            Arguments.createMap().apply {
                if (c == null) {
                    putDouble("position", 0.0)
                    putDouble("duration", 0.0)
                    putDouble("buffered", 0.0)
                    putDouble("cached", 0.0)
                    return@apply
                }
                // The raw duration is reported as is. Only the cached estimate below checks it for
                // positive values.
                val durationMs = c.duration
                putDouble("position", c.currentPosition / 1000.0)
                putDouble("duration", durationMs / 1000.0)
                putDouble("buffered", c.bufferedPosition / 1000.0)
                // Seconds of the current item on disk, estimated from the cached share of its bytes.
                val cache = TrackPlayerPlaybackService.sharedCache
                val url = c.currentMediaItem?.localConfiguration?.uri?.toString()
                if (cache == null || url == null || durationMs <= 0L) {
                    putDouble("cached", 0.0)
                    return@apply
                }
                // An unknown length in the cache metadata is not positive, so it yields 0 cached
                // seconds.
                val contentLength = ContentMetadata.getContentLength(cache.getContentMetadata(url))
                if (contentLength <= 0L) {
                    putDouble("cached", 0.0)
                    return@apply
                }
                val cachedBytes = cache.getCachedBytes(url, 0L, contentLength)
                // This assumes bytes are spread evenly over time. For example, 3 MB cached of 6 MB
                // over 240 s gives 0.5 × 240 = 120 s.
                val cachedSeconds = cachedBytes.toDouble() / contentLength.toDouble() * (durationMs / 1000.0)
                putDouble("cached", cachedSeconds)
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getPlaybackSpeed(): Double = sync { c -> c?.playbackParameters?.speed?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getVolume(): Double = sync { c -> c?.volume?.toDouble() ?: 1.0 }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItem(): WritableMap? =
        sync { c ->
            c?.currentMediaItem?.let(TrackPlayerMediaItem::fromMediaItem)?.toWritableMap()
        }

    // Returns null both when there is no controller and when the queue is empty, so index 0 always
    // means a real item.
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getActiveMediaItemIndex(): Double? = sync { c -> if (c == null || c.mediaItemCount == 0) null else c.currentMediaItemIndex.toDouble() }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getQueue(): WritableArray =
        sync { c ->
            Arguments.createArray().apply {
                // With no controller the bound is 0, so the c!! inside is only reached when c is
                // not null.
                for (i in 0 until (c?.mediaItemCount ?: 0)) {
                    pushMap(TrackPlayerMediaItem.fromMediaItem(c!!.getMediaItemAt(i)).toWritableMap())
                }
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getRepeatMode(): String =
        sync { c ->
            when (c?.repeatMode) {
                Player.REPEAT_MODE_ONE -> "one"
                Player.REPEAT_MODE_ALL -> "all"
                else -> "off"
            }
        }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun isShuffleEnabled(): Boolean = sync { c -> c?.shuffleModeEnabled ?: false }

    @ReactMethod
    override fun setRemoteHandlers(
        handlerKey: String,
        commands: ReadableArray,
    ) {
        if (invalidated) return
        // Collecting into a set drops duplicate and null command names before they are registered.
        val names = (0 until commands.size()).mapNotNullTo(mutableSetOf()) { commands.getString(it) }
        remoteCommands.setRegistration(handlerKey, names)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun acceptRemoteCommand(
        command: String,
        args: String,
        hasPostArgs: Boolean,
    ): Boolean = remoteCommands.accept(command, args, hasPostArgs)

    @ReactMethod
    override fun performRemoteDefault(command: String) {
        // The router hands back its default action, which runs on the controller queue like any
        // other write.
        remoteCommands.performDefault(command) { action ->
            controller.enqueue("performRemoteDefault") { action() }
        }
    }

    @ReactMethod
    override fun consumeRemoteCommand(token: String) {
        remoteCommands.consume(token)
    }

    @ReactMethod
    override fun setCommands(config: ReadableMap) {
        // The command settings are persisted first. legacyPolicy is updated inside the callback
        // before updateCommands reads it, and the session is only told when the callback receives
        // a controller.
        PlayerConfig.update(context) { it.withCommands(config) }
        controller.runAfterDestroy {
            legacyPolicy = legacyPolicy.withCommands(config)
            if (it != null) {
                controller.enqueue("setCommands") { updateCommands(it) }
            }
        }
    }

    @ReactMethod
    override fun setRepeatMode(mode: String) {
        controller.enqueue("setRepeatMode", playerCommand = true) {
            // Any mode other than "one" or "all" turns repeat off.
            it.repeatMode =
                when (mode) {
                    "one" -> Player.REPEAT_MODE_ONE
                    "all" -> Player.REPEAT_MODE_ALL
                    else -> Player.REPEAT_MODE_OFF
                }
        }
    }

    @ReactMethod
    override fun setShuffleEnabled(shuffleEnabled: Boolean) {
        controller.enqueue("setShuffleEnabled", playerCommand = true) { it.shuffleModeEnabled = shuffleEnabled }
    }

    @ReactMethod
    override fun completeHeadlessTask(token: String) {
        // Forwards the token to EventBroker so the matching headless task can be finished.
        EventBroker.completeHeadlessTask(context, token)
    }

    @ReactMethod
    override fun setBrowseTree(tree: ReadableArray) {
        val browseTree = BrowseTree.fromReadableArray(tree)
        // The tree is parsed from the JS array and stored in the repository; no controller is
        // involved.
        BrowseTreeRepository.update(context, browseTree)
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getBrowseTreeInfo(): WritableMap {
        val info = BrowseTreeRepository.info(context)
        return Arguments.createMap().apply {
            putBoolean("isEmpty", info.isEmpty)
            // The revision is sent as a double because JS numbers are doubles.
            putDouble("revision", info.revision.toDouble())
        }
    }

    @ReactMethod
    override fun updateProgressSyncHeaders(headers: ReadableMap) {
        // A LinkedHashMap keeps header order, and keys whose string value is null are skipped.
        val stringHeaders = LinkedHashMap<String, String>()
        val iterator = headers.keySetIterator()
        while (iterator.hasNextKey()) {
            val key = iterator.nextKey()
            headers.getString(key)?.let { stringHeaders[key] = it }
        }
        // The command below carries no headers; they reach the session only through this stored
        // config, so the update must come before the enqueue.
        PlayerConfig.update(context) { it.copy(progressSyncHttpHeaders = stringHeaders) }
        controller.enqueue("updateProgressSyncHeaders") { c ->
            c.sendCustomCommand(
                SessionCommand("trackplayer.update_progress_sync_headers", Bundle.EMPTY),
                Bundle.EMPTY,
            )
        }
    }

    @ReactMethod
    override fun sleepAfterTime(
        timeInSeconds: Double,
        fadeOutSeconds: Double,
    ) {
        controller.enqueue("sleepAfterTime") { c ->
            val extras =
                Bundle().apply {
                    // Both values are sent in seconds, without conversion.
                    putDouble("seconds", timeInSeconds)
                    putDouble("fadeOutSeconds", fadeOutSeconds)
                }
            c.sendCustomCommand(SessionCommand("trackplayer.sleep_after_time", Bundle.EMPTY), extras)
        }
    }

    @ReactMethod
    override fun sleepAfterMediaItemAtIndex(mediaItemIndex: Double) {
        controller.enqueue("sleepAfterMediaItemAtIndex") { c ->
            val extras =
                Bundle().apply {
                    // The index is truncated, not rounded.
                    putInt("index", mediaItemIndex.toInt())
                }
            c.sendCustomCommand(
                SessionCommand("trackplayer.sleep_after_media_item", Bundle.EMPTY),
                extras,
            )
        }
    }

    // Synchronously read the persisted sleep timer state from prefs,
    // without going through the controller.
    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun getSleepTimer(): WritableMap? {
        val prefs = context.getSharedPreferences(PLAYER_PREFS_NAME, Context.MODE_PRIVATE)
        // Returns null when nothing is stored. Malformed JSON or a missing field is caught below
        // and also gives null. Any type other than "time" is read as an item-index timer.
        val raw = prefs.getString("sleep_timer_state", null) ?: return null
        return try {
            val obj = org.json.JSONObject(raw)
            val type = obj.getString("type")
            Arguments.createMap().apply {
                putString("type", type)
                if (type == "time") {
                    putDouble("remainingSeconds", obj.getDouble("remainingSeconds"))
                    putDouble("fadeOutSeconds", obj.getDouble("fadeOutSeconds"))
                } else {
                    putInt("index", obj.getInt("index"))
                }
            }
        } catch (_: Exception) {
            null
        }
    }

    @ReactMethod
    override fun cancelSleepTimer() {
        controller.enqueue("cancelSleepTimer") { c ->
            c.sendCustomCommand(
                SessionCommand("trackplayer.cancel_sleep_timer", Bundle.EMPTY),
                Bundle.EMPTY,
            )
        }
    }

    @ReactMethod
    override fun preload(
        item: ReadableMap,
        @Suppress("UNUSED_PARAMETER") priority: Double,
    ) {
        // Live items and items without a usable URL return before anything is queued.
        val uri = resolveExplicitPreloadUri(item) { extractUrl(item) } ?: return
        controller.enqueue("preload") { c ->
            val extras = Bundle().apply { putString("uri", uri) }
            c.sendCustomCommand(SessionCommand("trackplayer.preload", Bundle.EMPTY), extras)
        }
    }

    @ReactMethod
    override fun cancelPreload(item: ReadableMap) {
        // Unlike preload, this does not check isLive, so a live item with a URL still sends a
        // cancel.
        val uri = extractUrl(item) ?: return
        controller.enqueue("cancelPreload") { c ->
            val extras = Bundle().apply { putString("uri", uri) }
            c.sendCustomCommand(SessionCommand("trackplayer.cancel_preload", Bundle.EMPTY), extras)
        }
    }

    // Resolves a queue item's url (string or { uri }) to a playable URI, routing asset references through resolveAssetUrl.
    private fun extractUrl(item: ReadableMap): String? {
        // A string url is used directly, a map uses its "uri" entry, and any other type gives
        // null. Every result is passed through resolveAssetUrl.
        if (!item.hasKey("url")) return null
        val url: String? =
            when (item.getDynamic("url").type) {
                ReadableType.String -> item.getDynamic("url").asString()
                ReadableType.Map -> item.getMap("url")?.getString("uri")
                else -> null
            }
        return url?.let { TrackPlayerMediaItem.resolveAssetUrl(context, it) }
    }

    @ReactMethod
    override fun destroy() {
        // Unlike invalidate, this leaves invalidated false, so a later setupPlayer can connect
        // again.
        remoteCommands.cancel()
        controller.destroy()
        MediaHeaders.clear()
    }

    override fun invalidate() {
        // The flag is set first so that setup callbacks still waiting in the queue bail out.
        // Registrations are cleared with an empty key, and the release, policy reset and detach
        // all run through controller.run before the base invalidate is called.
        invalidated = true
        remoteCommands.cancel()
        remoteCommands.setRegistration("", emptySet())
        controller.run {
            controller.release()
            legacyPolicy = LegacyPolicy()
            EventBroker.onReactContextDetached(context)
        }
        super.invalidate()
    }

    // Event listener bookkeeping is left to the React Native side; these overrides are no-ops.
    override fun addListener(eventName: String) {
        // Required by RN
    }

    override fun removeListeners(count: Double) {
        // Required by RN
    }

    // Null entries are skipped, and each map is converted to a MediaItem on the calling thread
    // before anything is queued.
    private fun ReadableArray.toMediaItems(): MutableList<MediaItem> {
        val result: MutableList<MediaItem> = mutableListOf()
        for (i in 0 until size()) {
            getMap(i)?.let { result.add(TrackPlayerMediaItem.fromReadableMap(it).asMediaItem(context)) }
        }
        return result
    }
}
