/*
 * Defines the serializable set of modes for how remote control is handled.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class RemoteControlHandling {
    NATIVE,

    JS,

    HYBRID
}
