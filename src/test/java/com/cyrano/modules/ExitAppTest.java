/*
 * Tests RNExitAppModule. init must start SoLoader and Bugly, report must hand JavaScript errors to
 * Bugly, and exitApp must end the process. Bugly's stored records are read straight from its
 * SQLite database. Bugly writes on its own threads, so the report test polls through
 * JsSide.waitFor.
 */
package com.cyrano.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.modules.exitapp.RNExitAppModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.soloader.SoLoader;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExitAppTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final RNExitAppModule module = new JsSide(application).module("RNExitApp");

    @Before
    public void installedAppHasNativeLibraryDir() {
        // Robolectric leaves nativeLibraryDir unset. Each test points it at a folder the app owns
        // before init runs, as an installed app would have it.
        application.getApplicationInfo().nativeLibraryDir = application.getDir("lib", 0).getPath();
    }

    @Test
    public void initStartsSoLoaderAndBugly() {
        module.init();
        assertTrue(SoLoader.isInitialized());
        // Bugly keeps the context it was started with, and buglyRecords later finds the database
        // through that context.
        assertSame(application, CrashReport.getContext());
        assertEquals("YOUR_BUGLY_APPID", CrashReport.getAppID());
    }

    @Test
    public void reportHandsBuglyTheJoinedException() throws Exception {
        module.init();
        // Each map carries name, message and stack. The stored text joins them with line breaks,
        // as the checks below expect.
        module.report(JavaOnlyMap.of("name", "TypeError", "message", "x is undefined", "stack", "at App.js:12"));
        module.report(JavaOnlyMap.of("name", "RangeError", "message", "bad length", "stack", "at List.js:3"));
        // Waits until both rows exist or about 10 seconds pass; the size check below then fails on
        // a timeout.
        JsSide.waitFor(() -> buglyRecords().size() == 2);
        List<String> records = buglyRecords();
        assertEquals(2, records.size());
        // The rows are joined so the checks don't depend on which row holds which report.
        String stored = String.join("", records);
        assertTrue(stored.contains("TypeError\nx is undefined\nat App.js:12"));
        assertTrue(stored.contains("RangeError\nbad length\nat List.js:3"));
    }

    @Test
    public void exitAppKillsTheProcess() {
        module.exitApp();
        // Robolectric records the kill instead of ending the JVM running the tests.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * What Bugly has stored in table t_cr of its own database, under the context it was started with.
     */
    private List<String> buglyRecords() {
        List<String> records = new ArrayList<>();
        // The path is resolved under the context Bugly holds, which here is the test's
        // application.
        File database = CrashReport.getContext().getDatabasePath("bugly_db_");
        if (database.exists()) {
            // Opened read-only, so reading never changes what Bugly has stored.
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
                 Cursor cursor = db.rawQuery("SELECT _dt FROM t_cr ORDER BY _id", null)) {
                while (cursor.moveToNext()) {
                    // _dt is a blob and is read back as UTF-8 text.
                    records.add(new String(cursor.getBlob(0), StandardCharsets.UTF_8));
                }
            } catch (RuntimeException e) {
                // Bugly may still be creating its tables.
            }
        }
        return records;
    }
}
