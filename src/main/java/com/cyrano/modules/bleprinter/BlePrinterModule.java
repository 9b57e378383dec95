/*
 * Exposes a Bluetooth receipt printer to JavaScript. Each bridge method passes straight to the
 * PrintfManager obtained at construction. The two state queries return a boolean synchronously;
 * the other calls return nothing to JavaScript.
 */
package com.cyrano.modules.bleprinter;

import android.bluetooth.BluetoothAdapter;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Hands JavaScript's printer calls on to PrintfManager; connection changes go back as
 * "ble_connect" events through sendEvent.
 */
public class BlePrinterModule extends ReactContextBaseJavaModule {
    private final PrintfManager printfManager;

    public BlePrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // Created on the module's own thread, whose Looper PrintfManager's Handler takes.
        printfManager = PrintfManager.getInstance(reactContext);
    }

    /**
     * Static so that code holding only a ReactContext can emit. JavaScript receives params under
     * eventName through its DeviceEventEmitter listeners.
     */
    public static void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @ReactMethod
    public void connect(String address) {
        // getRemoteDevice accepts only an uppercase, colon-separated hex address and throws
        // IllegalArgumentException for anything else.
        printfManager.openPrinter(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address));
    }

    @ReactMethod
    public void defaultConnection() {
        printfManager.defaultConnection();
    }

    @ReactMethod
    public void disConnect() {
        printfManager.disConnect();
    }

    /**
     * Blocking synchronous: JavaScript gets the boolean back directly instead of through a
     * promise, and waits while it is read.
     */
    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isConnect() {
        return printfManager.isConnect();
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    public boolean isCONNECTING() {
        return printfManager.isCONNECTING();
    }

    @ReactMethod
    public void printfPage(ReadableMap param) {
        printfManager.printfPage(param);
    }

    @ReactMethod
    public void printfTest(int pageSpec, String pageTitle) {
        printfManager.printfTest(pageSpec, pageTitle);
    }

    @Override
    public String getName() {
        // JavaScript finds the module in NativeModules under this name, and JsSide keys its map by
        // it.
        return "BlePrinter";
    }
}
