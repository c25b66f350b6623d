/*
 * Writes tagged debug or error logcat lines for native playback events and runtime boot outcomes,
 * each stamped with a run id read from shared preferences, or "-" when none is stored.
 */
package com.norrivo.trackplayer

import android.content.Context
import android.util.Log

internal object NativePlaybackDiagnostics {
    private const val TAG = "TrackPlayer"
    private const val RUN_ID_KEY = "RNTPHarnessRunId"

    fun event(
        context: Context?,
        attempt: Int,
        seq: Long,
        action: String,
        event: String,
        timeoutMs: Long? = null,
    ) {
        // Without a run id, only the four drop and native-fallback actions are logged, and every
        // other event is skipped.
        val runId = runId(context)
        if (runId == null && action != "drop-cap" && action != "drop-ttl" &&
            action != "drop-remote" && action != "native-fallback"
        ) {
            return
        }
        Log.d(
            TAG,
            "[RNTP-NATIVE] runId=${runId ?: "-"} attempt=$attempt seq=$seq " +
                "action=$action event=$event" +
                (timeoutMs?.let { " timeoutMs=$it" } ?: ""),
        )
    }

    fun boot(
        context: Context,
        attempt: Int,
        outcome: String,
        demand: RuntimeBootDemand?,
        cause: Throwable? = null,
    ) {
        // The trigger field appears only for the "starting" outcome and shows "-" when demand or
        // its trigger is null.
        val trigger = if (outcome == "starting") " trigger=${demand?.trigger ?: "-"}" else ""
        val message = "[RNTP-BOOT] runId=${runId(context) ?: "-"} attempt=$attempt outcome=$outcome$trigger"
        if (cause == null) Log.d(TAG, message) else Log.e(TAG, message, cause)
    }

    internal fun runId(context: Context?): String? =
        context?.let {
            // Any runtime exception while reading preferences yields null, as does a null context.
            try {
                it.getSharedPreferences("TrackPlayerPrefs", Context.MODE_PRIVATE).getString(RUN_ID_KEY, null)
            } catch (e: RuntimeException) {
                null
            }
        }
}
