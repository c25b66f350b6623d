/*
 * Stand-in for React Native's native loading: SoLoader loads React Native's .so libraries, which
 * can't load on this JVM. This Robolectric shadow loads nothing and puts React Native's feature
 * flags on its Java side instead of the native one, so that DefaultNewArchitectureEntryPoint.load()
 * sets them there (bridgeless, Fabric and TurboModules on).
 */
package stubs

import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(SoLoader::class)
class ShadowSoLoader {
    companion object {
        @JvmStatic @Implementation
        fun init(context: Context, mapping: ExternalSoMapping?) {
            ReactNativeFeatureFlagsForTests.setUp()
        }

        @JvmStatic @Implementation
        fun loadLibrary(name: String): Boolean = true
    }
}
