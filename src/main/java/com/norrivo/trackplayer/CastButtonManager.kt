package com.norrivo.trackplayer

import android.util.Log
import androidx.mediarouter.app.MediaRouteButton
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.google.android.gms.cast.framework.CastButtonFactory

/**
 * The "CastButton" view: a MediaRouteButton that shows and picks Cast routes.
 */
class CastButtonManager(@Suppress("UNUSED_PARAMETER") reactContext: ReactApplicationContext) : SimpleViewManager<MediaRouteButton>() {
    override fun getName(): String = "CastButton"

    override fun createViewInstance(context: ThemedReactContext): MediaRouteButton =
        MediaRouteButton(context.currentActivity ?: context).also { button ->
            // Without Google Play services there is no Cast framework: the button stays, with no routes.
            try {
                CastButtonFactory.setUpMediaRouteButton(context, button)
            } catch (e: Exception) {
                Log.w("TrackPlayer", "Cast button has no Cast framework: ${e.message}")
            }
        }
}
