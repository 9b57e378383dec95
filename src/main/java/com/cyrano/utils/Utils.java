/*
 * Static, stateless helpers for the Android window and for images. They report whether a
 * navigation bar shows and how tall the system makes one, and decode a photo file at a reduced
 * size.
 */
package com.cyrano.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public class Utils {

    /**
     * Whether the activity's window shows a navigation bar; no activity means no bar.
     */
    public static boolean isNavigationBarExist(Activity activity) {
        if (activity == null) {
            return false;
        }
        View decorView = activity.getWindow().getDecorView();
        // Below Android 11 the visibility flags are the only source. From 11 on, the window insets
        // are asked instead, since those flags are deprecated there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return (decorView.getWindowSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;
        }
        WindowInsets insets = decorView.getRootWindowInsets();
        // The root insets are null while the view isn't attached to a window, and that counts as
        // no bar.
        return insets != null && insets.isVisible(WindowInsets.Type.navigationBars());
    }

    /**
     * The system's navigation bar height in px.
     */
    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // Gives the configured height even when no bar is shown, so callers pair it with
        // isNavigationBarExist.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return resourceId > 0 ? resources.getDimensionPixelSize(resourceId) : 0;
    }

    /**
     * Decodes the image at path shrunk by scale on each side, as a mutable bitmap; null where the
     * file can't be decoded. Sampling while decoding keeps a large photo within memory.
     */
    public static Bitmap scaleBitmap(String path, float scale) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The target size: a 4000 x 3000 photo at scale 2 becomes 2000 x 1500.
        int width = Math.round(options.outWidth / scale);
        int height = Math.round(options.outHeight / scale);
        options.inJustDecodeBounds = false;
        // Sampling shrinks only by whole factors, and the decoder may round it down to a power of
        // two. Scale 3 may therefore decode at half size, and createScaledBitmap below reaches the
        // exact size.
        options.inSampleSize = Math.max(1, (int) scale);
        options.inMutable = true;
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return null;
        }
        if (sampled.getWidth() == width && sampled.getHeight() == height) {
            return sampled;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
        sampled.recycle();
        // createScaledBitmap may return an immutable bitmap; the copy keeps the promise of a
        // mutable result.
        return scaled.isMutable() ? scaled : scaled.copy(Bitmap.Config.ARGB_8888, true);
    }
}
