/*
 * Checks that Robolectric starts MainApplication and that onCreate stored it for getInstance. It
 * also checks that the app's own packages create exactly five modules, in getPackages order, with
 * MainReactPackage kept first.
 */
package com.cyrano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.shell.MainReactPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {
    @Test
    public void appStartsAndEveryPackageCreatesItsModule() {
        MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
        assertSame(application, MainApplication.getInstance());
        JsSide js = new JsSide(application);
        // The order follows getPackages, since JsSide keeps insertion order and skips
        // MainReactPackage.
        assertEquals(Arrays.asList("RNDeviceInfo", "RNExitApp", "FileOpener", "ImageMarker", "BlePrinter"),
                new ArrayList<>(js.modules.keySet()));
        assertTrue(application.getPackages().get(0) instanceof MainReactPackage);
    }
}
