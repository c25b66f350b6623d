/*
 * Gives the Cast framework its options and reads the receiver id from the stored player config
 * each time the framework asks for them.
 */
package com.norrivo.trackplayer

import android.content.Context
import com.google.android.gms.cast.CastMediaControlIntent
import com.google.android.gms.cast.framework.CastOptions
import com.google.android.gms.cast.framework.OptionsProvider
import com.google.android.gms.cast.framework.SessionProvider
import com.norrivo.trackplayer.models.PlayerConfig

/**
 * The Cast framework's options, named in the manifest: the receiver is the stored config's
 * android.cast id.
 */
class TrackPlayerCastOptionsProvider : OptionsProvider {
    /**
     * If the stored config has no cast id, Cast falls back to the default media receiver, so a
     * receiver is always set.
     */
    override fun getCastOptions(context: Context): CastOptions = CastOptions.Builder()
        .setReceiverApplicationId(
            PlayerConfig().load(context).castReceiverAppId ?: CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID,
        )
        .build()

    /**
     * Returning null adds no session providers beyond Cast's own.
     */
    override fun getAdditionalSessionProviders(context: Context): List<SessionProvider>? = null
}
