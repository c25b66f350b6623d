/*
 * Reaches the React host and its current context through the Application. Each step can yield
 * null.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The app's React Native host, reached through its Application.
 */
internal object ReactRuntimeCompat {
    /**
     * Returns null when the application context does not implement ReactApplication.
     */
    fun reactHost(context: Context): ReactHost? = (context.applicationContext as? ReactApplication)?.reactHost

    /**
     * Returns null when there is no host, no current context yet, or a context of another type.
     */
    fun currentReactContext(context: Context): ReactApplicationContext? =
        reactHost(context)?.currentReactContext as? ReactApplicationContext
}
