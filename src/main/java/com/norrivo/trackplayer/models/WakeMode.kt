/*
 * Serializable wake-mode setting with three values: NONE, LOCAL and NETWORK.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class WakeMode {
    NONE,
    LOCAL,
    NETWORK
}
