/*
 * Outcome of a runtime boot: completed with an optional React context, cancelled, or faulted with
 * its error.
 */
package com.norrivo.trackplayer

import com.facebook.react.bridge.ReactApplicationContext

internal sealed class RuntimeBootResult {
    data class Completed(val context: ReactApplicationContext? = null) : RuntimeBootResult()
    object Cancelled : RuntimeBootResult()
    data class Faulted(val error: Throwable) : RuntimeBootResult()
}
