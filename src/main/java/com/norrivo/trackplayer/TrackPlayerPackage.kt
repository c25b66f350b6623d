/*
 * Registers the native pieces of the player with React Native. It creates TrackPlayerModule only
 * when asked for its NAME, adds a CastButtonManager view manager, and describes the module as a
 * TurboModule that needs no eager init.
 */
package com.norrivo.trackplayer

import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

class TrackPlayerPackage : BaseReactPackage() {
    override fun getModule(
        name: String,
        reactContext: ReactApplicationContext
    ): NativeModule? {
        // Any other module name returns null.
        return if (name == TrackPlayerModule.NAME) {
            TrackPlayerModule(reactContext)
        } else {
            null
        }
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
        listOf(CastButtonManager(reactContext))

    override fun getReactModuleInfoProvider() = ReactModuleInfoProvider {
        // The flags, in order, are canOverrideExistingModule, needsEagerInit, isCxxModule and
        // isTurboModule.
        mapOf(
            TrackPlayerModule.NAME to ReactModuleInfo(
                TrackPlayerModule.NAME,
                "TrackPlayer",
                false,
                false,
                false,
                true
            )
        )
    }
}
