package com.norrivo.trackplayer

import android.content.Context

/**
 * Keeps the CPU awake while the JS runtime boots.
 */
interface RuntimeBootWakeLockOwner {
    fun acquire(context: Context, timeout: Long)

    fun release()
}
