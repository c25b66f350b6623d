/*
 * Holds the player's settings as a serializable data class that can be built from a React Native
 * options map, saved as JSON in SharedPreferences, and partly overlaid with remote-control
 * options. fromReadableMap builds a whole config from setup options and fills in a default for
 * each missing key. withCommands and withRemoteControlFrom replace only the command list and the
 * two skip intervals. load, store and update share one lock, and update reads, transforms and
 * writes under it so two update calls cannot interleave. load also removes two obsolete keys from
 * storage and returns defaults when nothing is stored or the stored data cannot be parsed.
 */
package com.norrivo.trackplayer.models

import android.content.Context
import com.facebook.react.bridge.ReadableMap
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * load returns these constructor defaults on failure. fromReadableMap never sets availableCommands
 * or the intervals, so they keep their defaults until withCommands or withRemoteControlFrom
 * changes them.
 */
@Serializable
data class PlayerConfig(
    val contentType: String = "music",
    val handleAudioBecomingNoisy: Boolean = true,
    val autoUpdateMetadataFromStream: Boolean = true,
    val liveResumeBehavior: LiveResumeBehavior = LiveResumeBehavior.POSITION,
    val audioMixing: String = "exclusive",
    val wakeMode: WakeMode = WakeMode.NONE,
    val skipSilenceEnabled: Boolean = false,
    val taskRemovedBehavior: TaskRemovedBehavior = TaskRemovedBehavior.CONTINUE,
    val autoStartJs: Boolean = false,
    val availableCommands: List<PlayerCommand> = listOf(PlayerCommand.PLAY_PAUSE),
    val forwardInterval: Long = DEFAULT_SKIP_INTERVAL_SECONDS,
    val backwardInterval: Long = DEFAULT_SKIP_INTERVAL_SECONDS,
    val notificationChannelId: String? = null,
    val notificationChannelName: String? = null,
    val notificationSmallIcon: String? = null,
    val cacheMaxSizeBytes: Long? = null,
    val preloadWindow: Int = 0,
    val castReceiverAppId: String? = null,
    val progressSyncIntervalSeconds: Double = 0.0,
    val progressSyncHttpUrl: String? = null,
    val progressSyncHttpHeaders: Map<String, String>? = null,
) : Loadable {
    /**
     * The intervals are in seconds, and these getters turn them into milliseconds through
     * skipIncrementMs.
     */
    val seekForwardIncrementMs: Long get() = skipIncrementMs(forwardInterval)
    val seekBackIncrementMs: Long get() = skipIncrementMs(backwardInterval)

    companion object {
        private const val DEFAULT_SKIP_INTERVAL_SECONDS = 15L
        private const val PLAYER_CONFIG_KEY = "player_config"
        // This single lock guards every read and write of the stored config. Kotlin's synchronized
        // is reentrant, so update can call load and store while it already holds the lock without
        // deadlocking.
        private val storageLock = Any()
        // ignoreUnknownKeys lets stored JSON with fields this class no longer declares still
        // decode instead of throwing.
        private val lenientJson = Json { ignoreUnknownKeys = true }

        /** Atomically loads the config, applies the transform, and writes it back. */
        fun update(context: Context, transform: (PlayerConfig) -> PlayerConfig): PlayerConfig {
            synchronized(storageLock) {
                // PlayerConfig() only serves as the receiver here, because load ignores its own
                // fields and reads storage.
                val updated = transform(PlayerConfig().load(context))
                updated.store(context)
                return updated
            }
        }

        // A non-positive interval falls back to the default, so forwardInterval 0 gives 15000 ms
        // and 30 gives 30000 ms.
        private fun skipIncrementMs(intervalSeconds: Long): Long =
            (if (intervalSeconds <= 0L) DEFAULT_SKIP_INTERVAL_SECONDS else intervalSeconds) * 1000L

        fun fromReadableMap(options: ReadableMap): PlayerConfig {
            // These nested maps are treated as nullable. When android is null, every Android-only
            // field below takes its default.
            val android = options.getMap("android")
            val androidNotification = android?.getMap("notification")
            val cache = options.getMap("cache")

            val contentType = options.getString("contentType") ?: "music"
            // hasKey guards this read because getBoolean returns a primitive and cannot report
            // that the key is absent.
            val handleAudioBecomingNoisy = if (options.hasKey("handleAudioBecomingNoisy")) {
                options.getBoolean("handleAudioBecomingNoisy")
            } else {
                true
            }
            val autoUpdateMetadataFromStream = if (options.hasKey("autoUpdateMetadataFromStream")) {
                options.getBoolean("autoUpdateMetadataFromStream")
            } else {
                true
            }
            // Any value other than "live-edge", including an absent key, gives POSITION.
            val liveResumeBehavior =
                when (options.getString("liveResumeBehavior")) {
                    "live-edge" -> LiveResumeBehavior.LIVE_EDGE
                    else -> LiveResumeBehavior.POSITION
                }
            val audioMixing = options.getString("audioMixing") ?: "exclusive"
            // An unrecognized wakeMode string gives NONE, the same result as "none".
            val wakeMode = when (android?.getString("wakeMode")) {
                "none" -> WakeMode.NONE
                "local" -> WakeMode.LOCAL
                "network" -> WakeMode.NETWORK
                else -> WakeMode.NONE
            }
            val skipSilenceEnabled = android?.let {
                if (it.hasKey("skipSilenceEnabled")) it.getBoolean("skipSilenceEnabled") else false
            } ?: false
            val taskRemovedBehavior =
                if (android?.getString("taskRemovedBehavior") == "stop") {
                    TaskRemovedBehavior.STOP
                } else {
                    TaskRemovedBehavior.CONTINUE
                }
            val autoStartJs = android?.let {
                if (it.hasKey("autoStartJs")) it.getBoolean("autoStartJs") else false
            } ?: false
            val notificationChannelId = androidNotification?.getString("channelId")
            val notificationChannelName = androidNotification?.getString("channelName")
            val notificationSmallIcon = androidNotification?.getString("smallIcon")
            // This stays null when there is no cache map. If cache is present without
            // maxSizeBytes, it becomes 500 MiB (524,288,000 bytes). JS numbers arrive as doubles,
            // and toLong drops any fraction.
            val cacheMaxSizeBytes =
                cache?.let {
                    if (it.hasKey("maxSizeBytes")) {
                        it.getDouble("maxSizeBytes").toLong()
                    } else {
                        500L * 1024 * 1024
                    }
                }
            val preloadWindow =
                cache?.let {
                    // preloadWindow is 0 unless cache.preloading.window exists.
                    val preloading = if (it.hasKey("preloading")) it.getMap("preloading") else null
                    if (preloading?.hasKey("window") == true) preloading.getInt("window") else 0
                } ?: 0
            // The "cast" value under android is read directly as the receiver app id string.
            val castReceiverAppId = if (android?.hasKey("cast") == true) android.getString("cast") else null
            val progressSyncInterval = options.getMap("progressSync")?.let {
                if (it.hasKey("intervalSeconds")) it.getDouble("intervalSeconds") else 0.0
            } ?: 0.0
            // The URL and the headers are read separately from the same progressSync.http map, so
            // either one can be null without the other.
            val progressSyncHttpUrl = options.getMap("progressSync")?.getMap("http")?.getString("url")
            val progressSyncHttpHeaders = options.getMap("progressSync")?.getMap("http")?.getMap("headers")
                ?.let { headers ->
                    val map = mutableMapOf<String, String>()
                    val iterator = headers.keySetIterator()
                    while (iterator.hasNextKey()) {
                        val key = iterator.nextKey()
                        // Only keys whose getString result is non-null are copied. A headers map
                        // that is present but empty gives an empty map, not null.
                        headers.getString(key)?.let { map[key] = it }
                    }
                    map
                }

            return PlayerConfig(
                contentType = contentType,
                handleAudioBecomingNoisy = handleAudioBecomingNoisy,
                autoUpdateMetadataFromStream = autoUpdateMetadataFromStream,
                liveResumeBehavior = liveResumeBehavior,
                audioMixing = audioMixing,
                wakeMode = wakeMode,
                skipSilenceEnabled = skipSilenceEnabled,
                taskRemovedBehavior = taskRemovedBehavior,
                autoStartJs = autoStartJs,
                notificationChannelId = notificationChannelId,
                notificationChannelName = notificationChannelName,
                notificationSmallIcon = notificationSmallIcon,
                cacheMaxSizeBytes = cacheMaxSizeBytes,
                preloadWindow = preloadWindow,
                castReceiverAppId = castReceiverAppId,
                progressSyncIntervalSeconds = progressSyncInterval,
                progressSyncHttpUrl = progressSyncHttpUrl,
                progressSyncHttpHeaders = progressSyncHttpHeaders,
            )
        }
    }

    override fun load(context: Context): PlayerConfig {
        synchronized(storageLock) {
            val sharedPref = context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
            // When nothing is stored, defaults are returned and storage is left untouched.
            val stored = sharedPref.getString(PLAYER_CONFIG_KEY, null) ?: return PlayerConfig()
            return try {
                // jsonObject throws if the stored JSON is not an object, and the catch below
                // handles that case.
                val rawElement = lenientJson.parseToJsonElement(stored).jsonObject
                // Drop obsolete remote-control keys from the stored config.
                val sanitized = JsonObject(rawElement - "remoteControlHandling" - "perCommandHandling")
                // Write the sanitized config back so the obsolete keys leave storage.
                if (sanitized != rawElement) {
                    // apply writes asynchronously. The decode below does not wait for it and uses
                    // the sanitized object already in memory.
                    sharedPref.edit().putString(PLAYER_CONFIG_KEY, sanitized.toString()).apply()
                }
                lenientJson.decodeFromString(serializer(), sanitized.toString())
            } catch (e: Exception) {
                // Any parse or decode failure returns defaults and leaves the bad stored string in
                // place.
                PlayerConfig()
            }
        }
    }

    override fun store(context: Context) {
        synchronized(storageLock) {
            // The default Json instance does not encode defaults, so fields at their default
            // values are left out and come back from the constructor defaults on load.
            context.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE)
                .edit()
                .putString(PLAYER_CONFIG_KEY, Json.encodeToString(serializer(), this))
                .apply()
        }
    }

    /**
     * Unknown capability names are dropped. An empty array gives an empty command list. If the key
     * is missing or getArray yields null, the current availableCommands are kept.
     */
    fun withCommands(options: ReadableMap): PlayerConfig {
        val capabilities =
            if (options.hasKey("capabilities")) {
                options.getArray("capabilities")?.toArrayList()?.mapNotNull { value ->
                    when (value) {
                        "seek" -> PlayerCommand.SEEK
                        "playPause" -> PlayerCommand.PLAY_PAUSE
                        "next" -> PlayerCommand.NEXT
                        "previous" -> PlayerCommand.PREVIOUS
                        "stop" -> PlayerCommand.STOP
                        "skipForward" -> PlayerCommand.SKIP_FORWARD
                        "skipBackward" -> PlayerCommand.SKIP_BACKWARD
                        else -> null
                    }
                }
            } else {
                null
            } ?: availableCommands

        val newForwardInterval =
            if (options.hasKey("forwardInterval")) {
                // Intervals arrive as doubles and are truncated, so 10.7 becomes 10. A zero or
                // negative value is stored as given and only replaced by the default when read
                // through the increment getters.
                options.getDouble("forwardInterval").toLong()
            } else {
                forwardInterval
            }

        val newBackwardInterval =
            if (options.hasKey("backwardInterval")) {
                options.getDouble("backwardInterval").toLong()
            } else {
                backwardInterval
            }

        return copy(
            availableCommands = capabilities,
            forwardInterval = newForwardInterval,
            backwardInterval = newBackwardInterval,
        )
    }

    /**
     * Only the command list and the two intervals are taken from other; every other field keeps
     * this config's value.
     */
    fun withRemoteControlFrom(other: PlayerConfig): PlayerConfig =
        copy(
            availableCommands = other.availableCommands,
            forwardInterval = other.forwardInterval,
            backwardInterval = other.backwardInterval,
        )
}
