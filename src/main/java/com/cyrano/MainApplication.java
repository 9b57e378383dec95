/*
 * Starts the React Native app on Android. The host built here asks getPackages for its native
 * packages. onCreate stores the running Application so that modules can reach it, and its shared
 * thread pool, through getInstance. getInstance returns null until Android has called onCreate.
 */
package com.cyrano;

import android.app.Application;

import com.cyrano.modules.bleprinter.BlePrinterPackage;
import com.cyrano.modules.deviceinfo.RNDeviceInfoPackage;
import com.cyrano.modules.exitapp.RNExitAppPackage;
import com.cyrano.modules.fileopener.FileOpenerPackage;
import com.cyrano.modules.imagemarker.ImageMarkerPackage;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Application that React Native's host loads: it lists every package of this app and keeps
 * the running instance and one cached thread pool for the modules.
 */
public class MainApplication extends Application implements ReactApplication {
    /**
     * Set only in onCreate. It is static so that code holding no Context can still find the app.
     */
    private static MainApplication instance;

    /**
     * Threads are made on demand and reused while idle, so every module that hands work here
     * shares one pool.
     */
    private final ExecutorService cachedThreadPool = Executors.newCachedThreadPool();

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            // With developer support off, the host runs the JavaScript bundle packaged with the
            // app and shows no developer menu.
            return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            // Delegates so the package list is built in one place, which JsSide also calls
            // directly.
            return MainApplication.this.getPackages();
        }
    };

    public static MainApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    public List<ReactPackage> getPackages() {
        // A new list is built on each call. MainApplicationTest expects MainReactPackage first and
        // the app's modules in exactly this order.
        return Arrays.<ReactPackage>asList(
                new MainReactPackage(),
                new RNDeviceInfoPackage(),
                new RNExitAppPackage(),
                new FileOpenerPackage(),
                new ImageMarkerPackage(),
                new BlePrinterPackage());
    }

    public ExecutorService getCachedThreadPool() {
        return cachedThreadPool;
    }
}
