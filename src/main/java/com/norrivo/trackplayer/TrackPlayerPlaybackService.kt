/*
 * Runs playback for the module as a Media3 library service. onCreate loads PlayerConfig and builds
 * an ExoPlayer whose data sources add per-URI headers and, when a size is configured, read through
 * a shared disk cache; the session sees that player through RemotePlayer. A connecting controller
 * whose hints yield a ControllerOwner becomes the owner and gets the trackplayer.* commands, which
 * onCustomCommand hands to onOwnerCommand; any other controller is external, and its presses go
 * through press, which applies the LegacyPolicy and may hand them to JS. PlayerEvents turns player
 * callbacks into emitted events and starts the progress ticks, sleep-timer checks and preloads,
 * with timers posted on one main-looper handler. When a Cast session starts or ends, switchTo
 * moves the queue between the ExoPlayer and the CastPlayer, and `current` follows the route.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media3.cast.CastPlayer
import androidx.media3.cast.SessionAvailabilityListener
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.ForwardingPlayer
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Metadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.CommandButton
import androidx.media3.session.DefaultMediaNotificationProvider
import androidx.media3.session.LibraryResult
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionCommands
import androidx.media3.session.SessionError
import androidx.media3.session.SessionResult
import com.google.android.gms.cast.framework.CastContext
import com.google.common.collect.ImmutableList
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.norrivo.trackplayer.extensions.emitEvent
import com.norrivo.trackplayer.models.BrowseRefreshRequestedEvent
import com.norrivo.trackplayer.models.EmitEvent
import com.norrivo.trackplayer.models.EmitEventType
import com.norrivo.trackplayer.models.IsPlayingChangedEvent
import com.norrivo.trackplayer.models.LegacyPolicy
import com.norrivo.trackplayer.models.MediaHeaders
import com.norrivo.trackplayer.models.MediaItemTransitionEvent
import com.norrivo.trackplayer.models.MediaMetadataChangedEvent
import com.norrivo.trackplayer.models.PlaybackErrorEvent
import com.norrivo.trackplayer.models.PlaybackProgressUpdatedEvent
import com.norrivo.trackplayer.models.PlaybackStateChangedEvent
import com.norrivo.trackplayer.models.PlayerCommand
import com.norrivo.trackplayer.models.PlayerConfig
import com.norrivo.trackplayer.models.QueueChangedEvent
import com.norrivo.trackplayer.models.RemoteControlHandling
import com.norrivo.trackplayer.models.RemoteSeekEvent
import com.norrivo.trackplayer.models.RemoteSkipBackwardEvent
import com.norrivo.trackplayer.models.RemoteSkipForwardEvent
import com.norrivo.trackplayer.models.SleepTimerTriggeredEvent
import com.norrivo.trackplayer.models.StreamMetadataExtractor
import com.norrivo.trackplayer.models.TaskRemovedBehavior
import com.norrivo.trackplayer.models.TrackPlayerCastMediaItemConverter
import com.norrivo.trackplayer.models.TrackPlayerMediaItem
import com.norrivo.trackplayer.models.WakeMode
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

/**
 * The Media3 library service behind TrackPlayerModule's MediaController: an ExoPlayer built from
 * the stored PlayerConfig, the module's trackplayer.* session commands, the events JS receives,
 * remote control by other controllers, the sleep timer, the disk cache and preloads, progress sync,
 * the media library, and Cast.
 */
class TrackPlayerPlaybackService : MediaLibraryService() {
    companion object {
        private const val TAG = "TrackPlayer"
        private const val CACHE_DIR = "trackplayer-cache"
        private const val SLEEP_TIMER_KEY = "sleep_timer_state"
        /**
         * Barrier command: its future completes only after the main handler runs a task posted
         * behind earlier work.
         */
        private const val AWAIT_PLAYER_COMMANDS = "com.norrivo.trackplayer.AWAIT_PLAYER_COMMANDS"
        private const val SKIP_FORWARD = "trackplayer.skip_forward"
        private const val SKIP_BACKWARD = "trackplayer.skip_backward"
        /**
         * Granted only to the owner controller in onConnect; an action added here without a branch
         * in onOwnerCommand is answered with ERROR_NOT_SUPPORTED.
         */
        private val OWNER_COMMANDS = listOf(
            "trackplayer.update_commands", "trackplayer.play", "trackplayer.seek_to_live_edge", "trackplayer.pause",
            "trackplayer.stop", "trackplayer.seek_to", "trackplayer.seek_by", "trackplayer.seek_to_next",
            "trackplayer.seek_to_previous", AWAIT_PLAYER_COMMANDS, "trackplayer.sleep_after_time",
            "trackplayer.sleep_after_media_item", "trackplayer.cancel_sleep_timer", "trackplayer.preload",
            "trackplayer.cancel_preload", "trackplayer.update_progress_sync_headers",
        )
        // Transport commands that external controllers get only as config.availableCommands allows.
        private val TRANSPORT_COMMANDS = intArrayOf(
            Player.COMMAND_PLAY_PAUSE, Player.COMMAND_SEEK_TO_NEXT, Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM,
            Player.COMMAND_SEEK_TO_PREVIOUS, Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM,
            Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, Player.COMMAND_SEEK_BACK, Player.COMMAND_SEEK_FORWARD,
            Player.COMMAND_STOP,
        )
        /**
         * Process-wide counter: each service instance takes a distinct value as its epoch, which
         * onConnect passes to router.bind.
         */
        private val nextEpoch = AtomicLong()

        /** The disk cache of the running service, when its config has one. */
        @Volatile
        var sharedCache: Cache? = null
            private set

        /** Empties the disk cache, whether or not a player runs. */
        fun clearCache(context: Context) {
            // Read once into a local, so the null check and the use see the same instance even if
            // onDestroy clears the field in between.
            val cache = sharedCache
            if (cache != null) {
                // A running cache is emptied key by key through its own instance; the directory is
                // deleted outright only when no service holds a cache.
                cache.keys.forEach(cache::removeResource)
            } else {
                SimpleCache.delete(File(context.cacheDir, CACHE_DIR), StandaloneDatabaseProvider(context))
            }
        }
    }

    /**
     * Sleep ticks, progress ticks and the await barrier are all posted here, so they run in order
     * on the main looper.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Runs preload CacheWriters and progress-sync POSTs off the main thread; shut down in
     * onDestroy.
     */
    private val executor = Executors.newCachedThreadPool()
    private val epoch = nextEpoch.incrementAndGet()
    private lateinit var player: ExoPlayer
    private var castPlayer: CastPlayer? = null
    /**
     * Chooses between player and castPlayer in current; only switchTo changes it.
     */
    private var route = PlaybackRoute.LOCAL
    private lateinit var session: MediaLibrarySession
    private lateinit var sleepTimer: SleepTimerController
    private lateinit var cacheDataSourceFactory: CacheDataSource.Factory
    /**
     * Reloaded from storage on update_commands and update_progress_sync_headers, but only
     * update_commands also reapplies it to the player and controllers.
     */
    private var config = PlayerConfig()
    /**
     * Replaced from the owner's update_commands bundle; press reads it to choose native or JS
     * handling for each command.
     */
    private var policy = LegacyPolicy()
    /**
     * owner and ownerController are set together in onConnect and cleared together when that same
     * controller disconnects.
     */
    private var owner: ControllerOwner? = null
    private var ownerController: MediaSession.ControllerInfo? = null
    /**
     * In-flight preload writers keyed by URI, so one URI is written at most once at a time and
     * cancel_preload can find its writer.
     */
    private val preloads = ConcurrentHashMap<String, CacheWriter>()

    /** The player that plays now: the ExoPlayer, or the Cast player while a cast session runs. */
    private val current: Player get() = castPlayer?.takeIf { route == PlaybackRoute.REMOTE_CAST } ?: player

    // A press that carries nothing but the command itself.
    private val plainPress = object : EmitEvent {
        override val type = EmitEventType.REMOTE_COMMAND

        override fun pairs() = arrayOf<Pair<String, Any>>()
    }

    /**
     * Order matters: config must load before the cache size and applyConfig are read, and the
     * player must exist before the sleep timer, the session and the Cast handover.
     */
    override fun onCreate() {
        super.onCreate()
        config = PlayerConfig().load(this)
        // Each DataSpec is resolved just before it opens, picking up the headers MediaHeaders
        // holds for its URI at that moment.
        val upstream = ResolvingDataSource.Factory(DefaultDataSource.Factory(this, DefaultHttpDataSource.Factory())) { spec ->
            spec.withAdditionalHeaders(MediaHeaders.get(spec.uri.toString()))
        }
        var dataSourceFactory: DataSource.Factory = upstream
        // Without a configured size, cacheDataSourceFactory is never assigned and the player reads
        // straight from upstream.
        config.cacheMaxSizeBytes?.let { maxBytes ->
            val cache = SimpleCache(File(cacheDir, CACHE_DIR), LeastRecentlyUsedCacheEvictor(maxBytes), StandaloneDatabaseProvider(this))
            sharedCache = cache
            cacheDataSourceFactory = CacheDataSource.Factory().setCache(cache).setUpstreamDataSourceFactory(upstream)
            dataSourceFactory = cacheDataSourceFactory
        }
        player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(LiveRefreshMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory)))
            .build()
        player.addListener(PlayerEvents())
        // Runs before session exists; applyConfig skips the controller part through its
        // isInitialized check.
        applyConfig()
        // The timer itself pauses nothing; onMediaItemTransition pauses the ExoPlayer when
        // handleItemTransition returns true.
        sleepTimer = SleepTimerController(player).apply {
            onTriggered = { type -> emitEvent(SleepTimerTriggeredEvent(type)) }
            // Persists the timer state as JSON in the module's preferences, and removes the key
            // once the state becomes null.
            onStateChanged = {
                val prefs = getSharedPreferences(TrackPlayerModule.PLAYER_PREFS_NAME, Context.MODE_PRIVATE).edit()
                val state = state
                if (state == null) prefs.remove(SLEEP_TIMER_KEY) else prefs.putString(SLEEP_TIMER_KEY, JSONObject(state).toString())
                prefs.apply()
            }
        }
        // The session sees RemotePlayer, so presses from external controllers pass through press
        // before they reach the ExoPlayer.
        session = MediaLibrarySession.Builder(this, RemotePlayer(player), LibraryCallback())
            .setBitmapLoader(TrackPlayerBitmapLoader(this))
            .build()
        setMediaNotificationProvider(notificationProvider())
        // Publishes the session for BrowseTreeRepository; onDestroy clears it only if it still
        // points at this session.
        BrowseTreeRepository.session = session
        // Cast starts only when a receiver app id is configured.
        if (config.castReceiverAppId != null) startCast()
    }

    private fun startCast() {
        // If the shared CastContext cannot be obtained, castPlayer stays null and current keeps
        // returning the ExoPlayer.
        val castContext = try {
            @Suppress("DEPRECATION")
            CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            Log.w(TAG, "Cast is not available (${e.message}); playing on the local player")
            return
        }
        @Suppress("DEPRECATION")
        castPlayer = CastPlayer(castContext, TrackPlayerCastMediaItemConverter()).apply {
            // A separate PlayerEvents instance listens to the CastPlayer, so events still reach JS
            // while casting.
            addListener(PlayerEvents())
            setSessionAvailabilityListener(object : SessionAvailabilityListener {
                // this@apply is the CastPlayer being built.
                override fun onCastSessionAvailable() = switchTo(this@apply, PlaybackRoute.REMOTE_CAST)

                override fun onCastSessionUnavailable() = switchTo(player, PlaybackRoute.LOCAL)
            })
        }
    }

    /** Moves the queue, position and play state over to [target] and makes it the session's player. */
    private fun switchTo(target: Player, newRoute: PlaybackRoute) {
        val previous = current
        // The identity check turns a repeated availability callback for the route already in use
        // into a no-op.
        if (previous === target) return
        // Copies the queue, index and position, e.g. item 2 at 45000 ms resumes on the target at
        // item 2, 45000 ms.
        target.setMediaItems(List(previous.mediaItemCount) { previous.getMediaItemAt(it) }, previous.currentMediaItemIndex, previous.currentPosition)
        target.playWhenReady = previous.playWhenReady
        target.prepare()
        // The previous player is stopped only after the target is loaded and prepared, so the
        // handover does not leave both playing.
        previous.stop()
        route = newRoute
        // A fresh RemotePlayer wrapper keeps external presses going through press on the new
        // player.
        session.player = RemotePlayer(target)
    }

    /**
     * Every controller shares this one session.
     */
    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession = session

    override fun onTaskRemoved(rootIntent: Intent?) {
        // STOP halts whichever player is current and the service when the app's task is removed;
        // any other behaviour leaves it to Media3's default handling.
        if (config.taskRemovedBehavior == TaskRemovedBehavior.STOP) {
            current.stop()
            stopSelf()
        } else {
            super.onTaskRemoved(rootIntent)
        }
    }

    override fun onDestroy() {
        // Pending ticks are removed first so none runs against released players; releases follow
        // the order router, preloads, executor, session, players, then cache.
        handler.removeCallbacksAndMessages(null)
        owner?.let { it.router.cancel(it) }
        preloads.values.forEach(CacheWriter::cancel)
        executor.shutdown()
        if (BrowseTreeRepository.session === session) BrowseTreeRepository.session = null
        session.release()
        castPlayer?.release()
        player.release()
        // The cache is released after the player, which reads through it.
        sharedCache?.release()
        sharedCache = null
        super.onDestroy()
    }

    private fun notificationProvider(): DefaultMediaNotificationProvider {
        val builder = DefaultMediaNotificationProvider.Builder(this)
        // Without a configured channel id, the provider keeps its default channel.
        config.notificationChannelId?.let { channelId ->
            builder.setChannelId(channelId)
            // The provider names channels from a string resource only: a channel made first under
            // the configured name is the one it then uses.
            config.notificationChannelName?.let { name ->
                NotificationManagerCompat.from(this).createNotificationChannel(
                    NotificationChannelCompat.Builder(channelId, NotificationManagerCompat.IMPORTANCE_LOW).setName(name).build(),
                )
            }
        }
        return builder.build().apply {
            // getIdentifier returns 0 for an unknown drawable name, so a wrong name leaves the
            // provider's default icon.
            val icon = config.notificationSmallIcon?.let { resources.getIdentifier(it, "drawable", packageName) } ?: 0
            if (icon != 0) setSmallIcon(icon)
        }
    }

    /** Puts [config] into force: the player's audio settings and what other controllers may do. */
    private fun applyConfig() {
        // Any other contentType string, including null, maps to UNKNOWN.
        val contentType = when (config.contentType) {
            "music" -> C.AUDIO_CONTENT_TYPE_MUSIC
            "speech" -> C.AUDIO_CONTENT_TYPE_SPEECH
            "movie" -> C.AUDIO_CONTENT_TYPE_MOVIE
            "sonification" -> C.AUDIO_CONTENT_TYPE_SONIFICATION
            else -> C.AUDIO_CONTENT_TYPE_UNKNOWN
        }
        // The second argument turns on audio-focus handling only when audioMixing is "exclusive".
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(contentType).build(),
            config.audioMixing == "exclusive",
        )
        player.setHandleAudioBecomingNoisy(config.handleAudioBecomingNoisy)
        player.setWakeMode(
            when (config.wakeMode) {
                WakeMode.NONE -> C.WAKE_MODE_NONE
                WakeMode.LOCAL -> C.WAKE_MODE_LOCAL
                WakeMode.NETWORK -> C.WAKE_MODE_NETWORK
            },
        )
        player.skipSilenceEnabled = config.skipSilenceEnabled
        // Guard for the first call from onCreate, made before session exists.
        if (::session.isInitialized) {
            session.setMediaButtonPreferences(remoteButtons())
            // Only external controllers are updated; the owner keeps the commands it was given in
            // onConnect.
            session.connectedControllers.filter(::isExternal).forEach {
                session.setAvailableCommands(it, remoteSessionCommands(), remotePlayerCommands())
            }
        }
    }

    private fun isExternal(controller: MediaSession.ControllerInfo) = ControllerOwner.from(controller.connectionHints) == null

    /**
     * Strips every transport command from the defaults, then adds back those that
     * availableCommands allows; e.g. {PLAY_PAUSE, NEXT} yields play/pause plus both seek-to-next
     * commands. COMMAND_SEEK_BACK and COMMAND_SEEK_FORWARD are never added back here, since
     * skipping reaches controllers as custom buttons.
     */
    private fun remotePlayerCommands(): Player.Commands {
        val allowed = config.availableCommands
        return MediaSession.ConnectionResult.DEFAULT_PLAYER_COMMANDS.buildUpon()
            .removeAll(*TRANSPORT_COMMANDS)
            .addIf(Player.COMMAND_PLAY_PAUSE, PlayerCommand.PLAY_PAUSE in allowed)
            .addIf(Player.COMMAND_SEEK_TO_NEXT, PlayerCommand.NEXT in allowed)
            .addIf(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM, PlayerCommand.NEXT in allowed)
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS, PlayerCommand.PREVIOUS in allowed)
            .addIf(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM, PlayerCommand.PREVIOUS in allowed)
            .addIf(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM, PlayerCommand.SEEK in allowed)
            .addIf(Player.COMMAND_STOP, PlayerCommand.STOP in allowed)
            .build()
    }

    /**
     * An external controller may send only the skip commands whose buttons
     * config.availableCommands allows.
     */
    private fun remoteSessionCommands(): SessionCommands =
        MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply {
            remoteButtons().forEach { button -> button.sessionCommand?.let(::add) }
        }.build()

    /** Skip buttons for the notification and other controllers, as config.availableCommands allows. */
    private fun remoteButtons(): List<CommandButton> {
        val labels = MediaButtonLabels.from(this)
        return listOfNotNull(
            CommandButton.Builder(CommandButton.ICON_SKIP_BACK)
                .setDisplayName(labels.skipBackward)
                .setSessionCommand(SessionCommand(SKIP_BACKWARD, Bundle.EMPTY))
                .build()
                .takeIf { PlayerCommand.SKIP_BACKWARD in config.availableCommands },
            CommandButton.Builder(CommandButton.ICON_SKIP_FORWARD)
                .setDisplayName(labels.skipForward)
                .setSessionCommand(SessionCommand(SKIP_FORWARD, Bundle.EMPTY))
                .build()
                .takeIf { PlayerCommand.SKIP_FORWARD in config.availableCommands },
        )
    }

    /**
     * A press from a controller other than the module's: NATIVE runs [action]; JS routes it through
     * the owner's RemoteCommandRouter, with [action] as its guarded default. A press that finds no
     * usable JS side runs natively.
     */
    private fun press(caller: MediaSession.ControllerInfo?, command: PlayerCommand, event: EmitEvent?, action: () -> Unit) {
        // A null caller (a call outside any controller request), the owner controller, or a NATIVE
        // policy for this command all run the action directly.
        if (caller == null || !isExternal(caller) || policy.handlingFor(command) == RemoteControlHandling.NATIVE) {
            return action()
        }
        val owner = owner
        // With no owner, or an owner that isUsable rejects, the press runs natively and the event
        // is recorded with EventBroker as a cold fallback.
        if (owner == null || !owner.isUsable(this)) {
            action()
            EventBroker.recordColdRemoteFallback(this, event ?: plainPress)
            return
        }
        // The router receives the guarded default; if route returns false, the action runs here
        // instead.
        val guarded = owner.router.guardDefault { action(); true }
        if (!owner.router.route(command.value, event ?: plainPress, guarded)) action()
    }

    private fun ok(): ListenableFuture<SessionResult> = Futures.immediateFuture(SessionResult(SessionResult.RESULT_SUCCESS))

    private fun onOwnerCommand(action: String, args: Bundle): ListenableFuture<SessionResult> {
        when (action) {
            "trackplayer.update_commands" -> {
                // Order: the policy, then the reloaded config, then applyConfig pushes new
                // commands to external controllers, then the router's pending presses are
                // invalidated.
                policy = LegacyPolicy.fromBundle(args)
                config = PlayerConfig().load(this)
                applyConfig()
                owner?.router?.invalidatePresses()
                // Logs the capabilities plus the handling fields built by remoteHandlingLogFields.
                Log.d(TAG, "[RNTP-COMMANDS] source=service capabilities=${config.availableCommands.joinToString(",") { it.value }} ${remoteHandlingLogFields(config, policy)}")
            }
            "trackplayer.play" -> LiveEdgeController.play(current, config.liveResumeBehavior, route)
            "trackplayer.seek_to_live_edge" -> LiveEdgeController.seekToLiveEdge(current, route)
            "trackplayer.pause" -> current.pause()
            "trackplayer.stop" -> current.stop()
            "trackplayer.seek_to" -> current.seekTo(args.getLong("positionMs"))
            "trackplayer.seek_by" -> seekByOffset(current, (args.getDouble("offsetSeconds") * 1000).toLong())
            "trackplayer.seek_to_next" -> current.seekToNext()
            "trackplayer.seek_to_previous" -> current.seekToPrevious()
            AWAIT_PLAYER_COMMANDS -> {
                // Player commands sent before the barrier are already queued on this thread.
                val result = SettableFuture.create<SessionResult>()
                // Completes from the main looper, so it resolves only after player commands posted
                // earlier have run.
                handler.post { result.set(SessionResult(SessionResult.RESULT_SUCCESS)) }
                return result
            }
            "trackplayer.sleep_after_time" -> {
                // The old tick chain is removed before the timer is reset, so at most one chain
                // runs.
                handler.removeCallbacks(sleepTick)
                sleepTimer.sleepAfterTime(args.getDouble("seconds"), args.getDouble("fadeOutSeconds"))
                // Only a time-based timer needs ticks; it ticks once per second.
                if (sleepTimer.sleepTimerType == "time") handler.postDelayed(sleepTick, 1000L)
            }
            "trackplayer.sleep_after_media_item" -> {
                handler.removeCallbacks(sleepTick)
                // An item-based timer needs no ticks: onMediaItemTransition checks it on each
                // transition.
                sleepTimer.sleepAfterMediaItemAtIndex(args.getInt("index"))
            }
            "trackplayer.cancel_sleep_timer" -> {
                handler.removeCallbacks(sleepTick)
                sleepTimer.cancel()
            }
            "trackplayer.preload" -> args.getString("uri")?.let(::preload)
            "trackplayer.cancel_preload" -> args.getString("uri")?.let { preloads.remove(it)?.cancel() }
            "trackplayer.update_progress_sync_headers" -> config = PlayerConfig().load(this)
            else -> return Futures.immediateFuture(SessionResult(SessionError.ERROR_NOT_SUPPORTED))
        }
        return ok()
    }

    /**
     * Reposts itself each second; the chain ends once sleepTimerType is no longer "time".
     */
    private val sleepTick = object : Runnable {
        override fun run() {
            sleepTimer.tick()
            if (sleepTimer.sleepTimerType == "time") handler.postDelayed(this, 1000L)
        }
    }

    /** Writes [uri] into the disk cache in the background; without a cache nothing is preloaded. */
    private fun preload(uri: String) {
        // The sharedCache check also keeps cacheDataSourceFactory from being read when no cache
        // was configured; a URI already in flight is skipped.
        if (sharedCache == null || preloads.containsKey(uri)) return
        val writer = CacheWriter(cacheDataSourceFactory.createDataSource(), DataSpec(Uri.parse(uri)), null, null)
        // Registered before the task starts, so a cancel_preload arriving meanwhile finds the
        // writer.
        preloads[uri] = writer
        executor.execute {
            try {
                writer.cache()
            } catch (e: Exception) {
                // A cancelled or failed write ends here and is only logged.
                Log.d(TAG, "Preload of $uri ended: ${e.message}")
            } finally {
                // Removes only this writer, so a newer writer for the same URI added after a
                // cancel stays in the map.
                preloads.remove(uri, writer)
            }
        }
    }

    private val progressTick = object : Runnable {
        override fun run() {
            syncProgress()
            // Reads the interval on each run, so a reloaded interval applies from the next tick.
            handler.postDelayed(this, (config.progressSyncIntervalSeconds * 1000).toLong())
        }
    }

    private fun syncProgress() {
        // Reads the ExoPlayer, not current, and emits nothing when no item is loaded.
        val item = player.currentMediaItem ?: return
        val duration = player.duration
        // Milliseconds become seconds: a position of 83500 ms is sent as 83.5, and an unknown
        // duration as 0.0.
        val event = PlaybackProgressUpdatedEvent(
            mediaId = item.mediaId,
            position = player.currentPosition / 1000.0,
            duration = if (duration == C.TIME_UNSET) 0.0 else duration / 1000.0,
            timestamp = System.currentTimeMillis(),
        )
        // The event reaches JS first; the HTTP POST happens only when a sync URL is configured.
        emitEvent(event)
        val url = config.progressSyncHttpUrl ?: return
        val headers = config.progressSyncHttpHeaders.orEmpty()
        executor.execute {
            try {
                val connection = URL(url).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                headers.forEach(connection::setRequestProperty)
                // The POST body is the same pairs as the emitted event, as a JSON object.
                connection.outputStream.use { it.write(JSONObject(event.pairs().toMap()).toString().toByteArray()) }
                // A non-2xx reply is only logged; nothing retries.
                if (connection.responseCode !in 200..299) Log.w(TAG, "Progress sync answered ${connection.responseCode}")
                connection.disconnect()
            } catch (e: IOException) {
                Log.w(TAG, "Progress sync failed", e)
            }
        }
    }

    /** The session's player: presses from controllers other than the module's go through [press]. */
    private inner class RemotePlayer(player: Player) : ForwardingPlayer(player) {
        /**
         * The controller whose request is being handled, or null outside a controller request.
         */
        private val caller get() = session.controllerForCurrentRequest

        override fun play() = press(caller, PlayerCommand.PLAY_PAUSE, null) { super.play() }

        override fun pause() = press(caller, PlayerCommand.PLAY_PAUSE, null) { super.pause() }

        override fun stop() = press(caller, PlayerCommand.STOP, null) { super.stop() }

        /**
         * E.g. a seek to 90000 ms carries 90.0 seconds in RemoteSeekEvent.
         */
        override fun seekTo(positionMs: Long) =
            press(caller, PlayerCommand.SEEK, RemoteSeekEvent(positionMs / 1000.0)) { super.seekTo(positionMs) }

        override fun seekToNext() = press(caller, PlayerCommand.NEXT, null) { super.seekToNext() }

        override fun seekToNextMediaItem() = press(caller, PlayerCommand.NEXT, null) { super.seekToNextMediaItem() }

        override fun seekToPrevious() = press(caller, PlayerCommand.PREVIOUS, null) { super.seekToPrevious() }

        override fun seekToPreviousMediaItem() = press(caller, PlayerCommand.PREVIOUS, null) { super.seekToPreviousMediaItem() }
    }

    private inner class PlayerEvents : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) =
            emitEvent(PlaybackStateChangedEvent(playbackStateString(playbackState)))

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            emitEvent(IsPlayingChangedEvent(isPlaying))
            // Removing first keeps one progress chain; the first sync comes one interval after
            // playback starts, not at once.
            handler.removeCallbacks(progressTick)
            if (isPlaying && config.progressSyncIntervalSeconds > 0) {
                handler.postDelayed(progressTick, (config.progressSyncIntervalSeconds * 1000).toLong())
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // The index comes from current, so it follows whichever route is playing.
            val index = current.currentMediaItemIndex
            emitEvent(mediaItemTransitionEvent(mediaItem, index, reason))
            if (sleepTimer.handleItemTransition(index)) player.pause()
            // The next items of the preload window go to the disk cache; live items never do.
            for (next in index + 1..minOf(index + config.preloadWindow, player.mediaItemCount - 1)) {
                val item = player.getMediaItemAt(next)
                // Items without a local configuration have no URI and are skipped.
                if (item.mediaMetadata.extras?.getBoolean("isLive") != true) item.localConfiguration?.let { preload(it.uri.toString()) }
            }
        }

        /**
         * Only playlist changes emit a queue-changed event.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) =
            emitQueueChangedForTimelineReason(reason) { emitEvent(it) }

        override fun onMediaMetadataChanged(mediaMetadata: MediaMetadata) = emitEvent(
            MediaMetadataChangedEvent(
                title = mediaMetadata.title?.toString(),
                artist = mediaMetadata.artist?.toString(),
                albumTitle = mediaMetadata.albumTitle?.toString(),
                artworkUri = mediaMetadata.artworkUri?.toString(),
                genre = mediaMetadata.genre?.toString(),
            ),
        )

        override fun onMetadata(metadata: Metadata) {
            // Stream metadata is forwarded only when autoUpdateMetadataFromStream is set and the
            // extractor returns an event.
            if (config.autoUpdateMetadataFromStream) StreamMetadataExtractor.extract(metadata)?.let { emitEvent(it) }
        }

        override fun onPlayerError(error: PlaybackException) =
            emitEvent(PlaybackErrorEvent(classifyPlaybackError(error), error.message ?: error.errorCodeName))
    }

    private inner class LibraryCallback : MediaLibrarySession.Callback {
        private val context: Context get() = this@TrackPlayerPlaybackService

        /**
         * Folders are browsable but not playable.
         */
        private fun folder(mediaId: String, title: String?) = MediaItem.Builder()
            .setMediaId(mediaId)
            .setMediaMetadata(
                MediaMetadata.Builder().setTitle(title).setIsBrowsable(true).setIsPlayable(false)
                    .setMediaType(MediaMetadata.MEDIA_TYPE_FOLDER_MIXED).build(),
            )
            .build()

        override fun onGetLibraryRoot(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // A browser at the root may start the JS side, which fills an empty tree.
            ReactRuntimeBootCoordinator.requestLibraryRootRuntime(context)
            if (BrowseTreeRepository.info(context).isEmpty) emitEvent(BrowseRefreshRequestedEvent("library-root"))
            // The root is returned at once, even when the tree is still empty.
            return Futures.immediateFuture(LibraryResult.ofItem(folder(BrowseTreeRepository.ROOT_ID, null), params))
        }

        override fun onGetChildren(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            parentId: String,
            page: Int,
            pageSize: Int,
            params: LibraryParams?,
        ): ListenableFuture<LibraryResult<ImmutableList<MediaItem>>> {
            val tree = BrowseTreeRepository.warmUp(context)
            // Root children are the categories as folders; any other id gives a category's items
            // or an item's children, and null when neither exists becomes ERROR_BAD_VALUE.
            val children = if (parentId == BrowseTreeRepository.ROOT_ID) {
                tree.categories.map { folder(it.mediaId, it.title) }
            } else {
                (tree.findCategory(parentId)?.items ?: tree.findItem(parentId)?.children)?.map { it.toMediaItem(context) }
            }
            return Futures.immediateFuture(
                if (children == null) {
                    LibraryResult.ofError(SessionError.ERROR_BAD_VALUE)
                } else {
                    // E.g. page 2 with pageSize 10 returns children 20 to 29; a page past the end
                    // gives an empty list, not an error.
                    LibraryResult.ofItemList(children.drop(page * pageSize).take(pageSize), params)
                },
            )
        }

        override fun onGetItem(
            session: MediaLibrarySession,
            browser: MediaSession.ControllerInfo,
            mediaId: String,
        ): ListenableFuture<LibraryResult<MediaItem>> {
            // Categories are items of the library too: a browser subscribes to them by id.
            val tree = BrowseTreeRepository.warmUp(context)
            // Categories are looked up before items, so an id used by both resolves to the
            // category.
            val item = tree.findCategory(mediaId)?.let { folder(it.mediaId, it.title) } ?: tree.findItem(mediaId)?.toMediaItem(context)
            return Futures.immediateFuture(item?.let { LibraryResult.ofItem(it, null) } ?: LibraryResult.ofError(SessionError.ERROR_BAD_VALUE))
        }

        /** An item asked for by id alone plays with its playable siblings. */
        override fun onSetMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: MutableList<MediaItem>,
            startIndex: Int,
            startPositionMs: Long,
        ): ListenableFuture<MediaSession.MediaItemsWithStartPosition> {
            // Only a single item with no local configuration, known by id alone, is expanded;
            // siblings.first becomes the queue and siblings.second the start index. Anything else,
            // or an id with no playable siblings, gets default handling.
            val siblings = mediaItems.singleOrNull()?.takeIf { it.localConfiguration == null }
                ?.let { BrowseTreeRepository.warmUp(context).findPlayableSiblings(it.mediaId) }
                ?: return super.onSetMediaItems(mediaSession, controller, mediaItems, startIndex, startPositionMs)
            return Futures.immediateFuture(
                MediaSession.MediaItemsWithStartPosition(siblings.first.map { it.toMediaItem(context) }, siblings.second, startPositionMs),
            )
        }

        override fun onConnect(session: MediaSession, controller: MediaSession.ControllerInfo): MediaSession.ConnectionResult {
            // A controller without owner hints gets the restricted commands and buttons built from
            // config.
            val connecting = ControllerOwner.from(controller.connectionHints)
                ?: return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                    .setAvailablePlayerCommands(remotePlayerCommands())
                    .setAvailableSessionCommands(remoteSessionCommands())
                    .setMediaButtonPreferences(remoteButtons())
                    .build()
            // A new owner connection replaces the stored owner and controller.
            owner = connecting
            ownerController = controller
            connecting.router.bind(connecting, this@TrackPlayerPlaybackService, epoch)
            // The owner gets the default player commands, unrestricted by config, plus every
            // OWNER_COMMANDS action.
            return MediaSession.ConnectionResult.AcceptedResultBuilder(session)
                .setAvailableSessionCommands(
                    MediaSession.ConnectionResult.DEFAULT_SESSION_AND_LIBRARY_COMMANDS.buildUpon().apply {
                        OWNER_COMMANDS.forEach { add(SessionCommand(it, Bundle.EMPTY)) }
                    }.build(),
                )
                .build()
        }

        override fun onDisconnected(session: MediaSession, controller: MediaSession.ControllerInfo) {
            // Disconnects of external controllers leave the owner in place.
            if (controller != ownerController) return
            owner?.let { it.router.cancel(it) }
            owner = null
            ownerController = null
        }

        override fun onCustomCommand(
            session: MediaSession,
            controller: MediaSession.ControllerInfo,
            customCommand: SessionCommand,
            args: Bundle,
        ): ListenableFuture<SessionResult> = when (customCommand.customAction) {
            // The press runs synchronously; the success result is returned whether it was handled
            // natively or by JS.
            SKIP_FORWARD -> ok().also {
                val ms = config.seekForwardIncrementMs
                // E.g. an increment of 15000 ms emits RemoteSkipForwardEvent(15.0).
                press(controller, PlayerCommand.SKIP_FORWARD, RemoteSkipForwardEvent(ms / 1000.0)) { seekByOffset(current, ms) }
            }
            SKIP_BACKWARD -> ok().also {
                val ms = config.seekBackIncrementMs
                press(controller, PlayerCommand.SKIP_BACKWARD, RemoteSkipBackwardEvent(ms / 1000.0)) { seekByOffset(current, -ms) }
            }
            else -> onOwnerCommand(customCommand.customAction, args)
        }
    }
}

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
 * Any unrecognised state is reported as "idle".
 */
internal fun playbackStateString(state: @JvmSuppressWildcards Int): String = when (state) {
  Player.STATE_IDLE -> "idle"
  Player.STATE_BUFFERING -> "buffering"
  Player.STATE_READY -> "ready"
  Player.STATE_ENDED -> "ended"
  else -> "idle"
}

/**
 * A null item gives a null map; PLAYLIST_CHANGED and any other reason map to "playlistChanged".
 */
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
  // Any code outside the listed values and ranges maps to "unknown".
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

/**
 * E.g. position 10000 ms with offset -15000 gives -5000, clamped to 0; position 170000 ms with
 * offset +15000 and duration 180000 stops at 180000. An unknown duration sets no upper bound.
 */
internal fun seekByOffset(player: Player, offsetMs: Long) {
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
  // Per-command handling is logged only for HYBRID, sorted by command so the order is stable, e.g.
  // "perCommand=next:js,seek:native".
  if (policy.remoteControlHandling == RemoteControlHandling.HYBRID) {
    append(" perCommand=${
      policy.perCommandHandling.toSortedMap().entries
        .joinToString(",") { (command, handling) -> "$command:${handling.name.lowercase()}" }
    }")
  }
  append(" seekBackMs=${config.seekBackIncrementMs}")
  append(" seekForwardMs=${config.seekForwardIncrementMs}")
}
