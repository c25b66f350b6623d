/*
 * Stand-in for React Native's runtime host: DefaultReactHost.getDefaultReactHost makes a host over
 * Hermes and React Native's native instance, which can't load on this JVM. This Robolectric shadow
 * returns a plain host instead: start() makes the JS stand-in context (JsStandInContext), whose
 * native modules come from the app's packages, and tells the ReactInstanceEventListeners; it serves
 * that context as the current one, gives the activity a surface for its component (a ReactRootView:
 * the JS bundle is not part of the project, so it shows nothing), and passes resume, pause and
 * destroy on to the context.
 */
package stubs

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.facebook.react.BaseReactPackage
import com.facebook.react.MemoryPressureRouter
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceEventListener
import com.facebook.react.ReactPackage
import com.facebook.react.ReactRootView
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.queue.ReactQueueConfiguration
import com.facebook.react.common.LifecycleState
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.devsupport.ReleaseDevSupportManager
import com.facebook.react.devsupport.interfaces.DevSupportManager
import com.facebook.react.interfaces.TaskInterface
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.modules.core.DefaultHardwareBackBtnHandler
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.cxxreactpackage.CxxReactPackage
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

class StandInReactHost(private val appContext: Context, private val packages: List<ReactPackage>) : ReactHost {
    private val listeners = CopyOnWriteArrayList<ReactInstanceEventListener>()
    private var context: JsStandInContext? = null
    private val devSupport = ReleaseDevSupportManager()

    override var lifecycleState: LifecycleState = LifecycleState.BEFORE_CREATE
        private set

    override val currentReactContext: ReactContext? get() = context

    override val devSupportManager: DevSupportManager get() = devSupport

    /**
     * Always null in this stub, even after start(), whereas React Native's host gives the running
     * instance's queue configuration.
     */
    override val reactQueueConfiguration: ReactQueueConfiguration? get() = null

    override val memoryPressureRouter: MemoryPressureRouter = MemoryPressureRouter(appContext)

    /** The module of that name from the first package that makes it. */
    @Suppress("DEPRECATION")
    private fun module(name: String, react: ReactApplicationContext): NativeModule? = packages.firstNotNullOfOrNull { p ->
        if (p is BaseReactPackage) p.getModule(name, react) else p.createNativeModules(react).firstOrNull { it.name == name }
    }

    override fun start(): TaskInterface<Void> {
        if (context == null) {
            val react = JsStandInContext(appContext, ::module)
            context = react
            listeners.forEach { it.onReactContextInitialized(react) }
        }
        return Done
    }

    /** The last surface made for an activity. */
    var surface: Surface? = null
        private set

    override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
        Surface(context, moduleName).also { surface = it }

    override fun onHostResume(activity: Activity?, defaultBackButtonImpl: DefaultHardwareBackBtnHandler?) = onHostResume(activity)

    override fun onHostResume(activity: Activity?) {
        lifecycleState = LifecycleState.RESUMED
        context?.onHostResume(activity)
    }

    override fun onHostPause(activity: Activity?) = onHostPause()

    override fun onHostPause() {
        lifecycleState = LifecycleState.BEFORE_RESUME
        context?.onHostPause()
    }

    override fun onHostDestroy() {
        lifecycleState = LifecycleState.BEFORE_CREATE
        context?.onHostDestroy()
    }

    override fun onHostDestroy(activity: Activity?) = onHostDestroy()

    override fun onHostLeaveHint(activity: Activity?) = Unit

    override fun onBackPressed(): Boolean = false

    /**
     * Nothing is reloaded or destroyed here: the context, lifecycle state and listeners stay as
     * they are, and a finished task comes back at once.
     */
    override fun reload(reason: String): TaskInterface<Void> = Done

    override fun destroy(reason: String, ex: Exception?): TaskInterface<Void> = Done

    /**
     * In this stub onDestroyFinished is never called, whereas React Native's host calls it once
     * destruction ends.
     */
    override fun destroy(reason: String, ex: Exception?, onDestroyFinished: (Boolean) -> Unit): TaskInterface<Void> = Done

    override fun invalidate() = Unit

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) = Unit

    override fun onWindowFocusChange(hasFocus: Boolean) = Unit

    override fun onNewIntent(intent: Intent) = Unit

    override fun onConfigurationChanged(updatedContext: Context) = Unit

    /**
     * This stub does not store before-destroy listeners, so none of them is ever called.
     */
    override fun addBeforeDestroyListener(onBeforeDestroy: () -> Unit) = Unit

    override fun removeBeforeDestroyListener(onBeforeDestroy: () -> Unit) = Unit

    override fun addReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners.add(listener)
    }

    override fun removeReactInstanceEventListener(listener: ReactInstanceEventListener) {
        listeners.remove(listener)
    }

    /** The activity's surface for [moduleName]: an empty ReactRootView; starting it starts the host. */
    inner class Surface(override val context: Context, override val moduleName: String) : ReactSurface {
        /**
         * Every surface gets id 1 here, while React Native's host gives each surface its own id.
         */
        override val surfaceID: Int = 1
        override val view: ViewGroup = ReactRootView(context)
        override var isRunning: Boolean = false
            private set

        override fun prerender(): TaskInterface<Void> = Done

        override fun start(): TaskInterface<Void> = this@StandInReactHost.start().also { isRunning = true }

        override fun stop(): TaskInterface<Void> = Done.also { isRunning = false }

        override fun clear() = Unit

        override fun detach() = Unit
    }

    private object Done : TaskInterface<Void> {
        override fun waitForCompletion() = Unit

        override fun waitForCompletion(duration: Long, timeUnit: TimeUnit): Boolean = true

        override fun getResult(): Void? = null

        override fun getError(): Exception? = null

        override fun isCompleted(): Boolean = true

        override fun isCancelled(): Boolean = false

        override fun isFaulted(): Boolean = false
    }
}

@Implements(DefaultReactHost::class)
class ShadowDefaultReactHost {
    companion object {
        @JvmStatic @Implementation
        fun getDefaultReactHost(
            context: Context,
            packageList: List<ReactPackage>,
            jsMainModulePath: String,
            jsBundleAssetPath: String,
            jsBundleFilePath: String?,
            jsRuntimeFactory: JSRuntimeFactory?,
            useDevSupport: Boolean,
            cxxReactPackageProviders: List<(ReactContext) -> CxxReactPackage>,
            exceptionHandler: (Exception) -> Unit,
            bindingsInstaller: BindingsInstaller?,
        ): ReactHost = StandInReactHost(context, packageList)
    }
}
