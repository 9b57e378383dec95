/*
 * Adds the module named "RNExitApp" to the list that MainApplication.getPackages returns, so that
 * React Native creates it with each context.
 */
package com.cyrano.modules.exitapp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Registers RNExitAppModule with React Native, one new instance per ReactApplicationContext, and
 * adds no view managers.
 */
public class RNExitAppPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Arrays.asList gives a fixed-size list, and each context gets its own module object.
        return Arrays.<NativeModule>asList(new RNExitAppModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
