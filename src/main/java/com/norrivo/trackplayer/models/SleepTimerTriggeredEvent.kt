/*
 * Emits a sleep-timer event, sending the sleep type under the key "type" rather than "sleepType".
 */
package com.norrivo.trackplayer.models

data class SleepTimerTriggeredEvent(
    val sleepType: String
) : EmitEvent {
    override val type: EmitEventType = EmitEventType.SLEEP_TIMER_TRIGGERED
    override fun pairs(): Array<Pair<String, Any>> {
        return arrayOf("type" to sleepType)
    }
}
