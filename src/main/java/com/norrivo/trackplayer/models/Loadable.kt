package com.norrivo.trackplayer.models

import android.content.Context

/**
 * Settings kept in the app's preferences.
 */
interface Loadable {
    fun load(context: Context): Loadable

    fun store(context: Context)
}
