package com.norrivo.trackplayer

import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.ReactApplicationContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * The module's claim on the playback service for one controller connection. Its [hints] go with
 * the controller's connection, so the service tells the module's controller from all others and
 * finds the owner's remote command [router].
 */
internal class ControllerOwner(
    private val context: ReactApplicationContext,
    val router: RemoteCommandRouter,
) {
    val generation: Long = nextGeneration.incrementAndGet()
    val hints: Bundle = Bundle().apply { putLong(HINT_GENERATION, generation) }

    @Volatile
    var isReady: Boolean = false

    @Volatile
    private var revoked = false

    init {
        owners[generation] = this
    }

    fun revoke() {
        revoked = true
        owners.remove(generation)
        router.cancel(this)
    }

    /** Ready, not revoked, and a JS side that can answer. */
    fun isUsable(context: Context): Boolean = isReady && !revoked && EventBroker.hasUsableReactContext(context)

    companion object {
        private const val HINT_GENERATION = "com.norrivo.trackplayer.OWNER_GENERATION"
        private val nextGeneration = AtomicLong()
        private val owners = ConcurrentHashMap<Long, ControllerOwner>()

        /** The live owner that a controller's connection hints name, if any. */
        fun from(hints: Bundle): ControllerOwner? = owners[hints.getLong(HINT_GENERATION, 0L)]

        /** A new React context owns playback: owners of other contexts are revoked. */
        fun onReactContextAvailable(context: ReactApplicationContext) {
            owners.values.filter { it.context !== context }.forEach(ControllerOwner::revoke)
        }
    }
}
