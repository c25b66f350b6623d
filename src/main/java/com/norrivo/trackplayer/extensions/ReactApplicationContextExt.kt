/*
 * Both extensions hand an event to EventBroker with the application context, so React and plain
 * Android contexts take the same path.
 */
package com.norrivo.trackplayer.extensions

import android.content.Context
import com.norrivo.trackplayer.EventBroker
import com.norrivo.trackplayer.models.EmitEvent
import com.facebook.react.bridge.ReactApplicationContext

fun ReactApplicationContext.emitEvent(event: EmitEvent) {
  EventBroker.submit(applicationContext, event)
}

fun Context.emitEvent(event: EmitEvent) {
  EventBroker.submit(applicationContext, event)
}
