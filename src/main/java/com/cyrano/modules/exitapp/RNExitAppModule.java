/*
 * Gives JavaScript three native calls under the name "RNExitApp". init loads native libraries
 * through SoLoader and starts Bugly crash reporting. report forwards a JavaScript error to Bugly
 * as a caught exception. exitApp kills the app's own process.
 */
package com.cyrano.modules.exitapp;

import com.cyrano.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.soloader.SoLoader;
import com.tencent.bugly.crashreport.CrashReport;

public class RNExitAppModule extends ReactContextBaseJavaModule {
    public RNExitAppModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void init() {
        SoLoader.init(getReactApplicationContext(), false);
        // Bugly is initialised with the application instance from MainApplication, not the React
        // context.
        CrashReport.initCrashReport(MainApplication.getInstance());
    }

    @ReactMethod
    public void report(ReadableMap arg) {
        // name, message and stack are joined one per line, so the report shows them as a
        // three-line message.
        String msg = arg.getString("name") + "\n" + arg.getString("message") + "\n" + arg.getString("stack");
        CrashReport.postCatchedException(new Throwable(msg));
    }

    @ReactMethod
    public void exitApp() {
        // Ends the process at once, without finishing activities and without any reply to
        // JavaScript.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public String getName() {
        return "RNExitApp";
    }
}
