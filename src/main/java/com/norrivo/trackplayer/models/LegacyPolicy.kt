/*
 * Keeps the choice of handling remote-control commands in JS or natively, updates it from a React
 * Native options map, and stores it in an Android Bundle and reads it back. withCommands reads
 * lowercase option strings, while toBundle and fromBundle use enum names under the same two keys.
 */
package com.norrivo.trackplayer.models

import android.os.Bundle
import com.facebook.react.bridge.ReadableMap

/**
 * Holds the js-vs-native decision driven by the `handling`/`perCommandHandling`
 * options, read back via [handlingFor].
 */
data class LegacyPolicy(
    val remoteControlHandling: RemoteControlHandling = RemoteControlHandling.NATIVE,
    val perCommandHandling: Map<String, RemoteControlHandling> = emptyMap(),
) {
    /**
     * For `HYBRID`, the per-command override wins, falling back to `NATIVE`
     * for unlisted commands. For `JS`/`NATIVE`, the global value wins for all
     * commands.
     */
    fun handlingFor(command: PlayerCommand): RemoteControlHandling =
        if (remoteControlHandling == RemoteControlHandling.HYBRID) {
            perCommandHandling[command.value] ?: RemoteControlHandling.NATIVE
        } else {
            remoteControlHandling
        }

    fun withCommands(map: ReadableMap): LegacyPolicy {
        // A missing or unknown "handling" value keeps the current mode, so an options map without
        // it changes nothing here.
        val handling = when (map.getString("handling")) {
            "js" -> RemoteControlHandling.JS
            "native" -> RemoteControlHandling.NATIVE
            "hybrid" -> RemoteControlHandling.HYBRID
            else -> remoteControlHandling
        }
        // The map is rebuilt only when the mode is HYBRID and the key is present. Otherwise the
        // old map is kept, so switching to JS leaves earlier overrides stored, but handlingFor
        // ignores them.
        val perCommand = if (handling == RemoteControlHandling.HYBRID && map.hasKey("perCommandHandling")) {
            buildMap {
                map.getMap("perCommandHandling")?.let { perCommandMap ->
                    val iterator = perCommandMap.keySetIterator()
                    while (iterator.hasNextKey()) {
                        val key = iterator.nextKey()
                        // Keys are stored as given and matched against command.value in
                        // handlingFor. Any value other than "js", including "hybrid", becomes
                        // NATIVE.
                        put(
                            key,
                            when (perCommandMap.getString(key)) {
                                "js" -> RemoteControlHandling.JS
                                "native" -> RemoteControlHandling.NATIVE
                                else -> RemoteControlHandling.NATIVE
                            },
                        )
                    }
                }
            }
        } else {
            perCommandHandling
        }
        // Returns a new policy and leaves the receiver unchanged.
        return copy(remoteControlHandling = handling, perCommandHandling = perCommand)
    }

    fun toBundle() = Bundle().apply {
        putString("handling", remoteControlHandling.name)
        putBundle(
            "perCommandHandling",
            Bundle().apply { perCommandHandling.forEach { (key, value) -> putString(key, value.name) } },
        )
    }

    companion object {
        /**
         * Matches the exact enum names written by toBundle, and a null or unknown name becomes
         * NATIVE.
         */
        private fun handlingOf(value: String?) = RemoteControlHandling.entries.find { it.name == value }
            ?: RemoteControlHandling.NATIVE

        fun fromBundle(bundle: Bundle): LegacyPolicy {
            val perCommandBundle = bundle.getBundle("perCommandHandling")
            return LegacyPolicy(
                remoteControlHandling = handlingOf(bundle.getString("handling")),
                perCommandHandling = perCommandBundle?.let { inner ->
                    inner.keySet().associateWith { handlingOf(inner.getString(it)) }
                } ?: emptyMap(),
            )
        }
    }
}
