/*
 * Exposes device details to JavaScript under the name "RNDeviceInfo". It offers a
 * NavigationBarHeight constant, computed when React Native reads the module's constants, and a
 * synchronous call that returns the Settings.Secure ANDROID_ID string.
 */
package com.cyrano.modules.deviceinfo;

import android.provider.Settings;

import com.cyrano.utils.Utils;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.HashMap;
import java.util.Map;

public class RNDeviceInfoModule extends ReactContextBaseJavaModule {

    public RNDeviceInfoModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }


    @Override
    public Map<String, Object> getConstants() {
        Map<String, Object> constants = new HashMap<>();
        // The height is 0 whenever Utils.isNavigationBarExist reports no bar for the current
        // activity; otherwise Utils.getNavigationBarHeight supplies it.
        constants.put("NavigationBarHeight", Utils.isNavigationBarExist(getCurrentActivity()) ? Utils.getNavigationBarHeight(getReactApplicationContext()) : 0);
        return constants;
    }

    /**
     * Blocking synchronous, so the JavaScript caller gets the string as a direct return value
     * rather than a promise.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public String getUniqueId() {
        return Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getName() {
        return "RNDeviceInfo";
    }
}
