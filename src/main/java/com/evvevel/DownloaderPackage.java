/*
 * Registers one DownloaderModule with the React Native bridge and adds no native views.
 */
package com.evvevel;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Collections;
import java.util.List;

/** @noinspection NullableProblems*/
public final class DownloaderPackage implements ReactPackage {

    @Override
    public NativeModule getModule(String name, ReactApplicationContext reactContext) {
        // Defers to the ReactPackage interface's default instead of resolving the name itself.
        return ReactPackage.super.getModule(name, reactContext);
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Builds a fresh module bound to the given context on every call; the returned list is
        // immutable.
        return Collections.singletonList(new DownloaderModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because this package adds no native UI components.
        return Collections.emptyList();
    }
}
