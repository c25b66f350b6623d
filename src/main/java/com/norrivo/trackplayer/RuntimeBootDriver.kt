package com.norrivo.trackplayer

import android.content.Context

/**
 * Starts the app's JS runtime for ReactRuntimeBootCoordinator.
 */
internal interface RuntimeBootDriver {
    fun isSupported(context: Context): Boolean

    fun start(context: Context, onResult: (RuntimeBootResult) -> Unit)
}
