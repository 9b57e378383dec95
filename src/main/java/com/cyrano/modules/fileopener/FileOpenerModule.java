/*
 * Lets JavaScript open a local file in another app, install an APK, and read local or remote file
 * sizes, each answering through a promise. openFile and installApk follow the same steps. They
 * check that the file exists, then build an ACTION_VIEW intent. On Android N and later its URI
 * comes from the "<package>.fileprovider" FileProvider; before that it is a plain file URI. The
 * intent is then started from the current activity. openFile and the size calls reject with "-2"
 * for a missing file and "-1" for other failures; installApk swaps these two codes.
 */
package com.cyrano.modules.fileopener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class FileOpenerModule extends ReactContextBaseJavaModule {
    /**
     * Kept so the current activity can be looked up when an intent is started.
     */
    private final ReactApplicationContext reactContext;

    public FileOpenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void openFile(String filePath, String fileType, Promise promise) {
        File file = new File(filePath);

        if (!file.exists()) {
            promise.reject("-2", "文件不存在");
            return;
        }

        try {
            // Get URI and MIME type of file
            // Open file with user selected app
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Android N and later need a content URI from FileProvider
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(getReactApplicationContext(),
                        getReactApplicationContext().getPackageName() + ".fileprovider",
                        file);
                // Lets the receiving app read the content URI; without this grant the viewer
                // cannot open the file.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, fileType);
            } else {
                intent.setDataAndType(Uri.fromFile(file), fileType);
            }
            // With no current activity, no installed app for fileType, or a file outside the
            // provider's paths, the promise is rejected with "-1".
            Activity activity = reactContext.getCurrentActivity();
            if (activity == null) {
                promise.reject("-1", "文件打开失败");
                return;
            }
            activity.startActivity(intent);
            promise.resolve("文件已打开");
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            promise.reject("-1", "文件打开失败");
        }
    }

    @ReactMethod
    public void getFileSize(String filePath, Promise promise) {
        File file = new File(filePath);
        if (!file.exists()) {
            promise.reject("-2", "文件不存在");
            return;
        }
        // try-with-resources closes the stream on every path, including the reject branches.
        try (FileInputStream fis = new FileInputStream(file)) {
            promise.resolve(fis.available());
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            promise.reject("-2", "文件不存在");
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject("-1", "文件打开失败");
        }
    }

    @ReactMethod
    public void getNetworkFileSize(final String fileUrl, final Promise promise) {
        if (fileUrl == null || fileUrl.length() == 0) {
            promise.reject("-2", "文件不存在");
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(fileUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    // Asks for an uncompressed body, so Content-Length gives the file's real size
                    // rather than a compressed transfer length.
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    // Opens the connection and returns the Content-Length header, or -1 when the
                    // server sends none, so the promise can resolve with -1.
                    int fileSize = conn.getContentLength();
                    promise.resolve(fileSize);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    promise.reject("-1", "文件访问失败");
                } catch (IOException e) {
                    e.printStackTrace();
                    promise.reject("-1", "文件访问失败");
                } finally {
                    // Releases the connection whether the request succeeded or threw.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * 调用系统安装apk
     */
    @ReactMethod
    public void installApk(final String filePath, final Promise promise) {
        // A null or empty path is rejected before a File is built.
        if (filePath == null || TextUtils.isEmpty(filePath)) {
            promise.reject("-1", "文件不存在");
            return;
        }
        File file = new File(filePath);
        if (!file.exists()) {
            promise.reject("-1", "文件不存在");
            return;
        }
        try {
            Intent intentInstall = new Intent(Intent.ACTION_VIEW);
            intentInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri contentUri = FileProvider.getUriForFile(getReactApplicationContext(),
                        getReactApplicationContext().getPackageName() + ".fileprovider",
                        file);
                intentInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // The package-archive MIME type makes the system route the intent to its package
                // installer.
                intentInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intentInstall.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            Activity activity = reactContext.getCurrentActivity();
            if (activity == null) {
                promise.reject("-2", "安装失败");
                return;
            }
            activity.startActivity(intentInstall);
            // Resolves once the installer screen is started; whether the user completes the
            // install is not reported.
            promise.resolve("应用安装成功");
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            e.printStackTrace();
            promise.reject("-2", "安装失败：" + e.getMessage());
        }
    }


    @Override
    public String getName() {
        // JavaScript finds this module under this name.
        return "FileOpener";
    }
}
