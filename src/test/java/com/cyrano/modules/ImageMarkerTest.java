/*
 * Tests ImageMarkerModule.markText on photos drawn on the fly. Native graphics mode makes Bitmap
 * and the codecs really draw and encode, so pixels can be read back. For each photo, the promise
 * must return the same path and the file must become a half-size JPEG. White marks must appear
 * only in the lower part: a rule, text above it and the address at the foot. A file that isn't an
 * image must be rejected and left as it was.
 */
package com.cyrano.modules;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.cyrano.JsSide;
import com.cyrano.MainApplication;
import com.cyrano.modules.imagemarker.ImageMarkerModule;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageMarkerTest {
    private final MainApplication application = (MainApplication) RuntimeEnvironment.getApplication();
    private final ImageMarkerModule module = new JsSide(application).module("ImageMarker");

    private String photo(String name, int width, int height, Bitmap.CompressFormat format) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A dark fill far from white, so any white pixel found comes from the stamp.
        bitmap.eraseColor(Color.rgb(20, 60, 120));
        File file = new File(application.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 90, out);
        }
        return file.getPath();
    }

    private static boolean white(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        // Each channel above 200 counts as white, which allows for JPEG's blur around text edges.
        return Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) > 200;
    }

    private static int whitePixels(Bitmap bitmap, int fromY, int toY) {
        int count = 0;
        // A negative fromY is clamped to the top row.
        for (int y = Math.max(0, fromY); y < toY; y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                count += white(bitmap, x, y) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void markTextStampsThePhotoAndWritesAHalfSizeJpeg() throws Exception {
        Object[][] cases = {
                {photo("camera.jpg", 3000, 4000, Bitmap.CompressFormat.JPEG), "张三便利店"},
                {photo("screen.png", 1600, 1200, Bitmap.CompressFormat.PNG), ""}};
        // Half of each photo's width and height: 3000 x 4000 gives 1500 x 2000.
        int[][] sizes = {{1500, 2000}, {800, 600}};
        for (int i = 0; i < cases.length; i++) {
            String path = (String) cases[i][0];
            JavaOnlyMap marks = JavaOnlyMap.of("type", "巡店", "time", "09:30", "date", "2026-12-16",
                    "week", "星期三", "name", "李四", "customer", cases[i][1], "address", "上海市浦东新区世纪大道100号");
            Promise promise = mock(Promise.class);
            module.markText(JavaOnlyMap.of("path", path, "marks", marks), promise);
            // Resolving with the input path means the stamped image replaces the original file.
            verify(promise).resolve(path);

            byte[] written = Files.readAllBytes(new File(path).toPath());
            // Checking the first two bytes confirms a JPEG even for the PNG input.
            assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, new byte[] {written[0], written[1]});
            Bitmap stamped = BitmapFactory.decodeFile(path);
            int width = stamped.getWidth();
            int height = stamped.getHeight();
            assertEquals(sizes[i][0], width);
            assertEquals(sizes[i][1], height);

            // The rule: a white line across the middle half, above the address.
            int ruleY = height - 1;
            // Scans upward from the bottom row for one that is white at a quarter, a half and
            // three quarters of the width, stopping at half height.
            while (ruleY > height / 2 && !(white(stamped, width / 4 + 5, ruleY)
                    && white(stamped, width / 2, ruleY) && white(stamped, width * 3 / 4 - 5, ruleY))) {
                ruleY--;
            }
            // The rule lies in the bottom fifth: on a 2000 px image, below row 1600.
            assertTrue(ruleY > height * 0.8);
            // Text must sit between 15% and 5% of the height above the rule; at 2000 px, that is
            // 300 to 100 rows above it.
            assertTrue(whitePixels(stamped, ruleY - height * 15 / 100, ruleY - height * 5 / 100) > 0);
            // The bottom 5% holds the address line.
            assertTrue(whitePixels(stamped, height * 95 / 100, height) > 0);
            // Nothing white may be drawn in the upper half.
            assertEquals(0, whitePixels(stamped, 0, height / 2));
        }

        File text = new File(application.getFilesDir(), "notes.txt");
        Files.write(text.toPath(), "not an image".getBytes());
        Promise promise = mock(Promise.class);
        module.markText(JavaOnlyMap.of("path", text.getPath(), "marks", JavaOnlyMap.of("type", "巡店",
                "time", "09:30", "date", "2026-12-16", "week", "星期三", "name", "李四", "customer", "", "address", "")), promise);
        // A file BitmapFactory can't decode is rejected with code "error" and any message.
        verify(promise).reject(eq("error"), anyString());
        // The failed call leaves the file's bytes unchanged.
        assertEquals("not an image", new String(Files.readAllBytes(text.toPath())));
    }
}
