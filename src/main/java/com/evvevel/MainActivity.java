package com.evvevel;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;

public final class MainActivity extends ReactActivity {

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    @Override
    public String getMainComponentName() {
        // Must equal the name registered from JavaScript; changing only one side leaves nothing to
        // render.
        return "EvveVel";
    }

    /**
     * Returns the instance of the {@link ReactActivityDelegate}. We use {@link
     * DefaultReactActivityDelegate} which allows you to enable New Architecture with a single boolean
     * flags {@link DefaultNewArchitectureEntryPoint#getFabricEnabled()}
     */
    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        // Reuses getMainComponentName so the delegate and the activity always agree on the
        // component name.
        return new DefaultReactActivityDelegate(
                this,
                getMainComponentName(),
                // If you opted-in for the New Architecture, we enable Fabric.
                DefaultNewArchitectureEntryPoint.getFabricEnabled());
    }
}
