/*
 * Drives FileOpenerModule.installApk through each outcome in one ordered test that shares one
 * module and one activity. The call is rejected with -2 until the activity is resumed on the React
 * context. After that it resolves and starts an ACTION_VIEW intent for a content URI with read
 * permission granted. Missing paths give -1, while a file outside the files directory, or no
 * activity to handle the intent, gives -2 with a detail. Activity checking is switched on last
 * because every start after it fails.
 */
package com.cyrano.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.modules.fileopener.FileOpenerModule;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class InstallApkTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide(application);
    private final FileOpenerModule module = js.module("FileOpener");
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void installApkStartsThePackageInstaller() throws Exception {
        File apk = new File(application.getFilesDir(), "update.apk");
        Files.write(apk.toPath(), new byte[100]);
        Promise noActivity = mock(Promise.class);
        module.installApk(apk.getPath(), noActivity);
        // No host activity has been handed to the React context yet, so the rejection carries the
        // bare message with no detail after it.
        verify(noActivity).reject("-2", "安装失败");

        js.context.onHostResume(activity);
        Promise promise = mock(Promise.class);
        module.installApk(apk.getPath(), promise);
        verify(promise).resolve("应用安装成功");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The authority and the files segment show the APK shared through the app's FileProvider,
        // not as a file path.
        assertEquals("content://com.cyrano.fileprovider/files/update.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // An empty path and a path that was never written both count as missing.
        for (String path : new String[] {"", new File(application.getFilesDir(), "none.apk").getPath()}) {
            Promise missing = mock(Promise.class);
            module.installApk(path, missing);
            verify(missing).reject("-1", "文件不存在");
        }
        File outside = Files.createTempFile("outside", ".apk").toFile();
        outside.deleteOnExit();
        Promise outsidePromise = mock(Promise.class);
        module.installApk(outside.getPath(), outsidePromise);
        verify(outsidePromise).reject(org.mockito.ArgumentMatchers.eq("-2"), org.mockito.ArgumentMatchers.startsWith("安装失败："));

        // With activity checking on, Robolectric throws when no activity resolves the intent, so
        // the same valid APK must now be rejected.
        shadowOf(application).checkActivities(true);
        Promise noInstaller = mock(Promise.class);
        module.installApk(apk.getPath(), noInstaller);
        verify(noInstaller).reject(org.mockito.ArgumentMatchers.eq("-2"), org.mockito.ArgumentMatchers.startsWith("安装失败："));
    }
}
