/*
 * Each value is the string JS subscribes to for that event, and every name begins with "event.".
 */
package com.norrivo.trackplayer.models

/**
 * [value] is the event name JS listens for; the remote-control ones start with "event.remote-".
 */
enum class EmitEventType(val value: String) {
    PLAYBACK_STATE_CHANGED("event.playback-state-changed"),
    IS_PLAYING_CHANGED("event.is-playing-changed"),
    MEDIA_ITEM_TRANSITION("event.media-item-transition"),
    /**
     * This event carries an empty payload, because QueueChangedEvent sends none and JS reads
     * getQueue instead.
     */
    QUEUE_CHANGED("event.queue-changed"),
    MEDIA_METADATA_CHANGED("event.media-metadata-changed"),
    METADATA_RECEIVED("event.metadata-received"),
    PLAYBACK_ERROR("event.playback-error"),
    /**
     * Progress is reported to JS under this name.
     */
    PLAYBACK_PROGRESS_UPDATED("event.playback-progress-updated"),
    SLEEP_TIMER_TRIGGERED("event.sleep-timer-triggered"),
    BROWSE_REFRESH_REQUESTED("event.browse-refresh-requested"),
    /**
     * These four entries are the remote-control events.
     */
    REMOTE_COMMAND("event.remote-command"),
    REMOTE_SEEK("event.remote-seek"),
    REMOTE_SKIP_FORWARD("event.remote-skip-forward"),
    REMOTE_SKIP_BACKWARD("event.remote-skip-backward"),
}
