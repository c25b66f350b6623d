/*
 * Declares the "TrackPlayer" TurboModule contract that TrackPlayerModule implements. It covers
 * setup, transport, queue edits, state reads, remote command handling, the browse tree, the sleep
 * timer, preload and listener bookkeeping. JS numbers, including indexes and counts, arrive as
 * Double, so implementations have to convert them to whole numbers where needed.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.turbomodule.core.interfaces.TurboModule

/**
 * The "TrackPlayer" TurboModule spec: every method JS calls on the module.
 */
abstract class TrackPlayerSpec(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), TurboModule {
    /**
     * The tests call this before queue and playback calls, with maps such as {cache:
     * {maxSizeBytes}} or {android: {cast}}.
     */
    abstract fun setupPlayer(config: ReadableMap)
    abstract fun play()
    abstract fun seekToLiveEdge()
    abstract fun pause()
    abstract fun stop()
    abstract fun seekTo(position: Double)
    abstract fun seekBy(offset: Double)
    abstract fun skipToNext()
    abstract fun skipToPrevious()
    /**
     * The index arrives as a Double, for example 1.0 for the second item.
     */
    abstract fun skipToIndex(index: Double)
    abstract fun retry()
    abstract fun clearCache()
    abstract fun setPlaybackSpeed(speed: Double)
    abstract fun setVolume(volume: Double)
    abstract fun setMediaItem(mediaItem: ReadableMap)
    /**
     * initialIndex picks the item that becomes active first; 0.0 makes the first item active.
     */
    abstract fun setMediaItems(mediaItems: ReadableArray, initialIndex: Double)
    abstract fun addMediaItem(mediaItem: ReadableMap)
    abstract fun addMediaItems(mediaItems: ReadableArray)
    abstract fun insertMediaItem(index: Double, mediaItem: ReadableMap)
    abstract fun insertMediaItems(index: Double, mediaItems: ReadableArray)
    abstract fun removeMediaItem(index: Double)
    abstract fun removeMediaItems(fromIndex: Double, toIndex: Double)
    abstract fun clear()
    abstract fun replaceMediaItem(index: Double, mediaItem: ReadableMap)
    abstract fun moveMediaItem(fromIndex: Double, toIndex: Double)
    abstract fun updateMetadata(index: Double, metadata: ReadableMap)
    abstract fun getPlaybackState(): String
    abstract fun isPlaying(): Boolean
    /**
     * Returns null or a map with position, duration and cached, all in seconds. cached stays 0
     * until the duration is known.
     */
    abstract fun getProgress(): WritableMap?
    abstract fun getPlaybackSpeed(): Double
    abstract fun getVolume(): Double
    /**
     * Returns null when nothing is active. Otherwise the map carries the item's fields, such as
     * mediaId and title.
     */
    abstract fun getActiveMediaItem(): WritableMap?
    abstract fun getActiveMediaItemIndex(): Double?
    abstract fun getQueue(): WritableArray
    abstract fun getRepeatMode(): String
    abstract fun isShuffleEnabled(): Boolean
    abstract fun setRemoteHandlers(handlerKey: String, commands: ReadableArray)
    abstract fun acceptRemoteCommand(command: String, args: String, hasPostArgs: Boolean): Boolean
    abstract fun performRemoteDefault(command: String)
    abstract fun consumeRemoteCommand(token: String)
    abstract fun setCommands(config: ReadableMap)
    abstract fun setRepeatMode(mode: String)
    abstract fun setShuffleEnabled(shuffleEnabled: Boolean)
    abstract fun completeHeadlessTask(token: String)
    /**
     * Takes an array of categories. Each category has a mediaId, a title and items, and folders
     * nest through "children". Entries without an id, and categories without a title, are dropped.
     */
    abstract fun setBrowseTree(tree: ReadableArray)
    /**
     * Returns isEmpty and revision. The revision comes back as a double that rises by one with
     * each setBrowseTree call.
     */
    abstract fun getBrowseTreeInfo(): WritableMap
    abstract fun updateProgressSyncHeaders(headers: ReadableMap)
    /**
     * Both arguments are in seconds.
     */
    abstract fun sleepAfterTime(timeInSeconds: Double, fadeOutSeconds: Double)
    abstract fun sleepAfterMediaItemAtIndex(mediaItemIndex: Double)
    abstract fun getSleepTimer(): WritableMap?
    abstract fun cancelSleepTimer()
    abstract fun preload(item: ReadableMap, priority: Double)
    abstract fun cancelPreload(item: ReadableMap)
    abstract fun destroy()
    abstract fun addListener(eventName: String)
    /**
     * addListener and removeListeners are the event emitter hooks, and count arrives as a Double.
     */
    abstract fun removeListeners(count: Double)
}
