/*
 * Defines the serializable choices for what happens when the task is removed.
 */
package com.norrivo.trackplayer.models

import kotlinx.serialization.Serializable

@Serializable
enum class TaskRemovedBehavior {
    CONTINUE,

    STOP
}
