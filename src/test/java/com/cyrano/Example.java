/*
 * Runs the app under Robolectric and prints what two modules return; nothing is asserted. It sets
 * ANDROID_ID, then reads the device module's unique id and constants. It then writes a small UTF-8
 * file and asks FileOpener for the size of that file and of one that doesn't exist.
 */
package com.cyrano;

import android.provider.Settings;

import com.cyrano.modules.deviceinfo.RNDeviceInfoModule;
import com.cyrano.modules.fileopener.FileOpenerModule;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.Mockito;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Starts the app under Robolectric and plays JavaScript's part: run it with
 * mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void run() throws Exception {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        JsSide js = new JsSide(application);
        System.out.println("modules: " + js.modules.keySet());

        // Robolectric's secure settings are writable, so the id that getUniqueId reads can be set
        // here.
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, "5d9b1c7a3e2f4a60");
        RNDeviceInfoModule deviceInfo = js.module("RNDeviceInfo");
        System.out.println("RNDeviceInfo.getUniqueId() = " + deviceInfo.getUniqueId());
        System.out.println("RNDeviceInfo constants = " + deviceInfo.getConstants());

        File file = new File(application.getFilesDir(), "hello.txt");
        Files.write(file.toPath(), "你好, cyrano".getBytes("UTF-8"));
        // The module answers through the promise, not a return value. So every call on this mock,
        // resolve or reject, prints its method name and arguments.
        Promise promise = Mockito.mock(Promise.class, invocation -> {
            System.out.println("  promise." + invocation.getMethod().getName() + " " + Arrays.toString(invocation.getArguments()));
            return null;
        });
        FileOpenerModule fileOpener = js.module("FileOpener");
        for (String name : new String[] {"hello.txt", "missing.txt"}) {
            System.out.println("FileOpener.getFileSize(" + name + ")");
            // The second name was never written, so its call shows the failure path through the
            // printing promise.
            fileOpener.getFileSize(new File(application.getFilesDir(), name).getPath(), promise);
        }
    }
}
