package com.norrivo.trackplayer

/**
 * Why the JS runtime is being started; [trigger] is the name the boot log prints.
 */
internal enum class RuntimeBootDemand(val trigger: String) {
    PLAYBACK_EVENT_BACKLOG("playback-event-backlog"),
    LIBRARY_ROOT("library-root"),
}
