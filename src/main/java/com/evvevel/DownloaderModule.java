/*
 * Registers a native module that JS finds under the name "Downloader"; the class adds no methods
 * of its own.
 */
package com.evvevel;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/** The native module "Downloader" that DownloaderPackage registers. */
public final class DownloaderModule extends ReactContextBaseJavaModule {

    public DownloaderModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // MainActivityTest looks the module up by this string and checks that getName returns it.
        return "Downloader";
    }
}
