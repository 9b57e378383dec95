/*
 * Each test builds one JsSide from the app, takes modules by name with module(), and inspects what
 * was emitted through emitter. The context is initialized with the mocked instance before any
 * package creates modules, so every module built here gets emitter from getJSModule. waitFor lets
 * a test wait for results that background threads post to the main looper.
 */
package com.cyrano;

import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.BridgeReactContext;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;

import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays React Native's JavaScript side for the tests and the example, since its native bridge
 * can't load on a JVM: a React context on a mocked CatalystInstance whose event emitter records
 * what the modules send, and the modules that MainApplication's own packages create.
 */
public class JsSide {
    public final BridgeReactContext context;
    public final RCTDeviceEventEmitter emitter = mock(RCTDeviceEventEmitter.class);
    public final Map<String, NativeModule> modules = new LinkedHashMap<>();

    public JsSide(MainApplication application) {
        context = new BridgeReactContext(application);
        // Deep stubs make the context's other calls on the instance return mocks rather than null.
        CatalystInstance catalystInstance = mock(CatalystInstance.class, RETURNS_DEEP_STUBS);
        // doReturn sets the stub without first calling getJSModule on the deep-stub mock.
        doReturn(emitter).when(catalystInstance).getJSModule(RCTDeviceEventEmitter.class);
        context.initializeWithInstance(catalystInstance);
        for (ReactPackage reactPackage : application.getPackages()) {
            // React Native's own core modules need its native bridge.
            if (reactPackage.getClass().getName().startsWith("com.cyrano.")) {
                for (NativeModule module : reactPackage.createNativeModules(context)) {
                    // Keyed by getName in creation order. A later module with the same name would
                    // replace the earlier one.
                    modules.put(module.getName(), module);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // An unknown name gives null. A wrong type fails with ClassCastException where the caller
        // assigns the result.
        return (T) modules.get(name);
    }

    /**
     * Runs the main looper until the condition holds, for work that other threads hand back.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs at most 500 rounds of 20 ms, about 10 seconds. After that it returns without
        // failing, and the caller's own assert reports the timeout.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // One last idle runs anything posted just as the condition became true.
        ShadowLooper.idleMainLooper();
    }
}
