/*
 * Runtime boot states: idle, starting under an attempt id, exhausted, or cooling down with the
 * failed attempt's id and eligibleAtMs.
 */
package com.norrivo.trackplayer

internal sealed class RuntimeBootState {

    object IDLE : RuntimeBootState()

    data class STARTING(val attemptId: Long) : RuntimeBootState()

    object EXHAUSTED : RuntimeBootState()

    data class COOLDOWN(
        val failedAttemptId: Long,
        val eligibleAtMs: Long,
    ) : RuntimeBootState()
}
