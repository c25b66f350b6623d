/*
 * Lists the player commands, each paired with the string value that names it.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class PlayerCommand(val value: String) {
    SEEK("seek"),

    PLAY_PAUSE("playPause"),

    NEXT("next"),

    PREVIOUS("previous"),

    STOP("stop"),

    SKIP_FORWARD("skipForward"),

    SKIP_BACKWARD("skipBackward")
}
