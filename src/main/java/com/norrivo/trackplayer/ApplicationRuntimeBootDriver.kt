package com.norrivo.trackplayer

import android.content.Context

/**
 * Boots the JS runtime by starting the Application's ReactHost, and reports on a thread of its own
 * once the start task is done.
 */
internal class ApplicationRuntimeBootDriver : RuntimeBootDriver {
    override fun isSupported(context: Context): Boolean = ReactRuntimeCompat.reactHost(context) != null

    override fun start(context: Context, onResult: (RuntimeBootResult) -> Unit) {
        val host = ReactRuntimeCompat.reactHost(context) ?: return onResult(RuntimeBootResult.Cancelled)
        val task = host.start()
        Thread({
            task.waitForCompletion()
            onResult(
                when {
                    task.isFaulted() -> RuntimeBootResult.Faulted(task.getError() ?: IllegalStateException("ReactHost start failed"))
                    task.isCancelled() -> RuntimeBootResult.Cancelled
                    else -> RuntimeBootResult.Completed(ReactRuntimeCompat.currentReactContext(context))
                },
            )
        }, "trackplayer-runtime-boot").start()
    }
}
