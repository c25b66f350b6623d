/*
 * Checks that launching MainActivity goes through MainApplication's host. The surface runs
 * "EvveVel", its view is the activity's root view, the context is resumed, and all four app
 * modules answer to their names.
 */
package com.evvevel

import com.facebook.react.common.LifecycleState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.StandInReactHost

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsThroughMainApplicationWithTheAppsModules() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val host = (activity.application as MainApplication).reactHost as StandInReactHost
        assertEquals("EvveVel", host.surface!!.moduleName)
        assertSame(host.surface!!.view, activity.reactDelegate!!.reactRootView)
        val context = host.currentReactContext!!
        // The context is RESUMED because setup() carries the activity through onResume.
        assertEquals(LifecycleState.RESUMED, context.lifecycleState)
        for (name in listOf("TrackPlayer", "Downloader", "SecureStore", "UpdateManager")) {
            // Each module's getName has to return the very name it is looked up by.
            assertEquals(name, context.getNativeModule(name)!!.name)
        }
    }
}
