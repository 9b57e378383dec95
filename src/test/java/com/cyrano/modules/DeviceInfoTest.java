/*
 * Tests RNDeviceInfoModule through JsSide. The NavigationBarHeight constant must follow the
 * context's current activity, and getUniqueId must return whatever ANDROID_ID holds. Both ids are
 * written one after the other, so a cached first value would fail the second check.
 */
package com.cyrano.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.provider.Settings;
import android.view.WindowInsets;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.modules.deviceinfo.RNDeviceInfoModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide(application);
    private final RNDeviceInfoModule module = js.module("RNDeviceInfo");

    @Test
    public void navigationBarHeightFollowsTheCurrentWindow() {
        // No activity has been resumed yet, so the module has no window to measure and reports 0.
        assertEquals(0, module.getConstants().get("NavigationBarHeight"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Makes the activity current for the context, so the module can find a window.
        js.context.onHostResume(activity);
        int systemHeight = Resources.getSystem().getDimensionPixelSize(
                Resources.getSystem().getIdentifier("navigation_bar_height", "dimen", "android"));
        // Guards the comparison below: the emulated system must define a nonzero bar height.
        assertTrue(systemHeight > 0);
        assertEquals(systemHeight, module.getConstants().get("NavigationBarHeight"));

        // Hiding the bars brings the constant back to 0. So it is the height of a visible bar, not
        // just the system dimension.
        activity.getWindow().getInsetsController().hide(WindowInsets.Type.navigationBars());
        // Inset changes are posted to the main looper and take effect only after it runs.
        ShadowLooper.idleMainLooper();
        assertEquals(0, module.getConstants().get("NavigationBarHeight"));
    }

    @Test
    public void getUniqueIdReadsAndroidId() {
        for (String androidId : new String[] {"9774d56d682e549c", "1f2e3d4c5b6a7988"}) {
            Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
            assertEquals(androidId, module.getUniqueId());
        }
    }
}
