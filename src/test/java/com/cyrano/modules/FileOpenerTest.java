/*
 * Tests FileOpenerModule's three calls through JsSide; each answers through a mocked Promise.
 * openFile must start a viewer with a FileProvider content URI. getFileSize must report a local
 * file's byte count. getNetworkFileSize must read the Content-Length from a local HTTP server.
 * Failures are told apart by reject code: "-2" for a missing file or an empty URL, "-1" for one
 * that can't be opened or reached.
 */
package com.cyrano.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.modules.fileopener.FileOpenerModule;
import com.facebook.react.bridge.Promise;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
/**
 * FileProvider keeps the roots it first finds for the whole process, while Robolectric gives each
 * test new folders: openFile is the only test here that asks it, installApk has InstallApkTest.
 */
public class FileOpenerTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final JsSide js = new JsSide(application);
    private final FileOpenerModule module = js.module("FileOpener");
    /**
     * The activity is built and resumed on its own, but it is not the context's current one until
     * onHostResume is called.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Fills the file with size zero bytes, replacing any earlier file of that name.
     */
    private File write(File folder, String name, int size) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    @Test
    public void openFileHandsTheFileProviderUriToAViewer() throws Exception {
        // One file under the files folder and one under the cache folder, so both URI roots are
        // checked below.
        File[] files = {write(application.getFilesDir(), "report.pdf", 10), write(application.getCacheDir(), "photo.png", 20)};
        Promise noActivity = mock(Promise.class);
        // With no current activity, openFile rejects with -1.
        module.openFile(files[0].getPath(), "application/pdf", noActivity);
        verify(noActivity).reject("-1", "文件打开失败");

        // From here the activity is current, and its shadow records every intent it starts.
        js.context.onHostResume(activity);
        String[] types = {"application/pdf", "image/png"};
        for (int i = 0; i < files.length; i++) {
            Promise promise = mock(Promise.class);
            module.openFile(files[i].getPath(), types[i], promise);
            verify(promise).resolve("文件已打开");
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // Authority, then the root matching the file's folder, then the file name: report.pdf
            // under getFilesDir maps to the files root.
            assertEquals("content://com.cyrano.fileprovider/" + (i == 0 ? "files" : "cache") + "/" + files[i].getName(),
                    intent.getData().toString());
            assertEquals(types[i], intent.getType());
            // NEW_TASK lets the viewer start outside this activity's task. The read grant lets the
            // viewer open the content URI without a permission of its own.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
            assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        }

        Promise missing = mock(Promise.class);
        // A file that doesn't exist is told apart from other failures by code -2.
        module.openFile(new File(application.getFilesDir(), "none.pdf").getPath(), "application/pdf", missing);
        verify(missing).reject("-2", "文件不存在");
        Promise outside = mock(Promise.class);
        // A temp file outside the app's folders exists but matches no provider root, so it fails
        // with -1 rather than -2.
        File outsideFile = Files.createTempFile("outside", ".pdf").toFile();
        outsideFile.deleteOnExit();
        module.openFile(outsideFile.getPath(), "application/pdf", outside);
        verify(outside).reject("-1", "文件打开失败");

        // With checking on, Robolectric throws ActivityNotFoundException when no activity resolves
        // an intent. For an unknown type that makes openFile reject with -1.
        shadowOf(application).checkActivities(true);
        Promise noViewer = mock(Promise.class);
        module.openFile(files[0].getPath(), "application/x-unknown", noViewer);
        verify(noViewer).reject("-1", "文件打开失败");
    }

    @Test
    public void getFileSizeGivesTheByteCount() throws Exception {
        // A small size and one of 4096 bytes; resolve receives an int.
        for (int size : new int[] {7, 4096}) {
            Promise promise = mock(Promise.class);
            module.getFileSize(write(application.getFilesDir(), "f" + size, size).getPath(), promise);
            verify(promise).resolve(size);
        }
        // Each call closes its stream: the process holds no more open files than before.
        int openFiles = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            module.getFileSize(new File(application.getFilesDir(), "f7").getPath(), mock(Promise.class));
        }
        // The margin of 10 allows for descriptors the JVM opens meanwhile. Fifty leaked streams
        // would exceed it.
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);
        Promise missing = mock(Promise.class);
        module.getFileSize(new File(application.getFilesDir(), "none").getPath(), missing);
        verify(missing).reject("-2", "文件不存在");
    }

    @Test
    public void getNetworkFileSizeReadsContentLength() throws Exception {
        // Port 0 lets the system pick a free port, and the second 0 keeps the default backlog.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path names the body size, so a request for /1234 gets 1234 bytes.
            int size = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            // A size of 0 is sent chunked, with no Content-Length.
            exchange.sendResponseHeaders(200, size);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[size]);
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            for (int size : new int[] {1234, 56789, 0}) {
                Promise promise = mock(Promise.class);
                module.getNetworkFileSize(base + size, promise);
                // The module answers from another thread, so the mock waits up to 5 seconds. With
                // no Content-Length, as for size 0, the expected answer is -1.
                verify(promise, timeout(5000)).resolve(size == 0 ? -1 : size);
            }
        } finally {
            server.stop(0);
        }
        Promise empty = mock(Promise.class);
        // Verified without a timeout, so an empty URL must be rejected before the call returns.
        module.getNetworkFileSize("", empty);
        verify(empty).reject("-2", "文件不存在");
        Promise malformed = mock(Promise.class);
        module.getNetworkFileSize("no-scheme/file.apk", malformed);
        // A URL with no scheme is rejected only later, from the background thread, and with -1.
        verify(malformed, timeout(5000)).reject("-1", "文件访问失败");
    }
}
