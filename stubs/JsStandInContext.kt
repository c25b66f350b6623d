/*
 * Stand-in for React Native's JS side, whose runtime is native code this JVM can't load: a React
 * application context with an active instance whose JS modules record what JS would receive
 * (device events emitted, headless tasks started, with their data), holding the native modules the
 * host makes for it as JS first asks for them, as TurboModules are. Its lifecycle follows host
 * resume/pause (ReactContext.onHostResume/onHostPause).
 */
package stubs

import android.content.Context
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReadableMap
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class JsStandInContext(
    base: Context,
    private val provide: (String, ReactApplicationContext) -> NativeModule? = { _, _ -> null },
) : BridgeReactContext(base) {
    /** One call JS received: the JS module, its method and the arguments. */
    class Call(val module: String, val method: String, val args: List<Any?>)

    val calls = CopyOnWriteArrayList<Call>()
    val modules = LinkedHashMap<String, NativeModule>()

    /** Payloads of the device events named [name] that JS received. */
    fun events(name: String): List<ReadableMap?> =
        calls.filter { it.method == "emit" && it.args[0] == name }.map { it.args[1] as ReadableMap? }

    /** Headless tasks started: (task id, task name, data). */
    fun headlessTasks(): List<Call> = calls.filter { it.method == "startHeadlessTask" }

    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T =
        jsInterface.cast(
            Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { proxy, method, args ->
                when (method.name) {
                    "toString" -> "JS ${jsInterface.simpleName}"
                    "hashCode" -> System.identityHashCode(proxy)
                    "equals" -> proxy === args?.get(0)
                    else -> calls.add(Call(jsInterface.simpleName, method.name, args?.toList().orEmpty())).let { null }
                }
            },
        )

    override fun hasActiveReactInstance(): Boolean = true

    override fun hasActiveCatalystInstance(): Boolean = true

    override fun getNativeModule(moduleName: String): NativeModule? = synchronized(modules) {
        modules[moduleName] ?: provide(moduleName, this)?.also {
            modules[moduleName] = it
            it.initialize()
        }
    }

    override fun <T : NativeModule> getNativeModule(nativeModuleInterface: Class<T>): T? =
        modules.values.filterIsInstance(nativeModuleInterface).firstOrNull()

    override fun <T : NativeModule> hasNativeModule(nativeModuleInterface: Class<T>): Boolean =
        getNativeModule(nativeModuleInterface) != null

    override fun getNativeModules(): Collection<NativeModule> = modules.values
}
