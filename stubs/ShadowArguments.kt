/*
 * Stand-in for React Native's native maps: Arguments.createMap/createArray/fromBundle make
 * WritableNativeMap/Array, which need React Native's JNI libraries that can't load on this JVM.
 * This Robolectric shadow makes the Java-only JavaOnlyMap/JavaOnlyArray instead.
 */
package stubs

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        @JvmStatic @Implementation
        fun createMap(): WritableMap = JavaOnlyMap()

        @JvmStatic @Implementation
        fun createArray(): WritableArray = JavaOnlyArray()

        @JvmStatic @Implementation
        fun fromBundle(bundle: Bundle): WritableMap = JavaOnlyMap().apply {
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                when (val value = bundle.get(key)) {
                    // Unlisted types, arrays among them, become their toString() text in this
                    // stub, while React Native's Arguments.fromBundle converts arrays and throws
                    // on other types.
                    null -> putNull(key)
                    is String -> putString(key, value)
                    is Boolean -> putBoolean(key, value)
                    is Number -> putDouble(key, value.toDouble())
                    is Bundle -> putMap(key, fromBundle(value))
                    is List<*> -> putArray(key, JavaOnlyArray.from(value))
                    else -> putString(key, value.toString())
                }
            }
        }
    }
}
