/*
 * Serves as the app's Application. On creation it loads the native libraries and then the New
 * Architecture entry point, in that order. The React host is built lazily on the first
 * getReactHost call and then reused, so every caller shares one runtime over the core package and
 * the four app and library packages.
 */
package com.evvevel;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactHost;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.react.soloader.OpenSourceMergedSoMapping;
import com.facebook.soloader.SoLoader;
import com.norrivo.trackplayer.TrackPlayerPackage;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;

public final class MainApplication extends Application implements ReactApplication {

    private ReactHost reactHost;

    /** The React Native host of the app, over the packages it runs with. */
    @Override
    public ReactHost getReactHost() {
        // The host is built only on the first call, and later calls return the same instance.
        if (reactHost == null) {
            // JS starts from the "index" module of the "index.android.bundle" asset.
            reactHost = DefaultReactHost.getDefaultReactHost(
                    getApplicationContext(),
                    Arrays.asList(
                            new MainReactPackage(),
                            new TrackPlayerPackage(),
                            new DownloaderPackage(),
                            new SecureStorePackage(),
                            new UpdateManagerPackage()),
                    "index",
                    "index.android.bundle",
                    null,
                    null,
                    false,
                    Collections.emptyList(),
                    error -> {
                        // Any error the host reports is rethrown from this handler as an unchecked
                        // exception, so it surfaces instead of being swallowed.
                        throw new RuntimeException(error);
                    },
                    null);
        }
        return reactHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The libraries have to be loaded before the entry point below runs.
            SoLoader.init(this, OpenSourceMergedSoMapping.INSTANCE);
        } catch (IOException e) {
            // An IOException here is fatal, because React Native cannot start without its
            // libraries.
            throw new RuntimeException(e);
        }
        // Bridgeless, with Fabric and TurboModules: the New Architecture.
        DefaultNewArchitectureEntryPoint.load();
    }
}
