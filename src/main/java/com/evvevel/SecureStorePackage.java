package com.evvevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/**
 * SecureStorePackage is a React Native package that provides the SecureStore module.
 * It implements the ReactPackage interface to register the SecureStore module with the React Native bridge.
 */
/** @noinspection NullableProblems*/
public final class SecureStorePackage implements ReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Name lookup is left to the ReactPackage default.
        return ReactPackage.super.getModule(name, reactContext);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call builds a new SecureStoreModule; the returned singleton list is immutable.
        return Collections.singletonList(new SecureStoreModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because the package registers only the module, no view managers.
        return Collections.emptyList();
    }
}
