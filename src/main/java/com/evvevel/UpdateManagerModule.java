/*
 * Registers a native module that JS finds under the name "UpdateManager"; the class adds no
 * methods of its own.
 */
package com.evvevel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The native module "UpdateManager" that UpdateManagerPackage registers. */
public final class UpdateManagerModule extends ReactContextBaseJavaModule {

    public UpdateManagerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JS and getNativeModule find the module by this string, so it must not change.
        return "UpdateManager";
    }
}
