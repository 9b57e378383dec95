/*
 * Stamps a watermark onto a photo and saves it in place. markText loads the image at params.path,
 * scaled through Utils.scaleBitmap, and draws a block of white, shadowed text centred near the
 * bottom. It then writes the result back over the same path as a quality-80 JPEG. From bottom to
 * top the block holds a date/weekday/name•type line, the wrapped address, a horizontal rule, an
 * optional customer line, and the work-hour text in the largest font. Every font size is a
 * multiple of DisplayUtil.adjustFontSize(width, height), and each element's offset adds up the
 * heights and gaps below it, so changing one size or gap moves everything above.
 */
package com.cyrano.modules.imagemarker;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.cyrano.utils.DisplayUtil;
import com.cyrano.utils.Utils;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageMarkerModule extends ReactContextBaseJavaModule {
    /**
     * Static, so each new module instance replaces the stored context.
     */
    private static ReactContext mContext;
    public ImageMarkerModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mContext = reactContext;
    }

    @Override
    public String getName() {
        return "ImageMarker";
    }


    @ReactMethod
    public void markText(ReadableMap params, Promise promise) {
        FileOutputStream outputStream = null;
        try {
            String filepath = params.getString("path");
            ReadableMap marks = params.getMap("marks");

            String type = marks.getString("type");
            String workHour = marks.getString("time");
            String dateTimeText = marks.getString("date");
            String weekDay = marks.getString("week");
            String locationInfo = marks.getString("name");
            String customer = marks.getString("customer");
            String address = marks.getString("address");

            // 调用封装方法，进行缩放
            Bitmap bitmap = Utils.scaleBitmap(filepath, 2F);
            // A null bitmap means the source could not be loaded; the file is left untouched.
            if (bitmap == null) {
                promise.reject("error", "Can't retrieve the file from the src: " + filepath);
                return;
            }

            // Drawing goes straight into the loaded bitmap. Canvas needs a mutable bitmap, and an
            // immutable one throws into the generic catch below.
            Canvas canvas = new Canvas(bitmap);

            // 干掉毛边
            Paint paint = new Paint();
            paint.setDither(true); //获取跟清晰的图像采样
            paint.setFilterBitmap(true);//过滤一些
            int left = 0;
            int top = 0;

            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Rect src = new Rect(left, top, width, height);
            Rect dst = new Rect(left, top, width, height);
            canvas.drawBitmap(bitmap, src, dst, paint);
            /**
             * 底部一行：日期 星期    名称•类型
             */
            TextPaint dateTimeTextPaint = new TextPaint();
            dateTimeTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//去掉锯齿
            dateTimeTextPaint.setAntiAlias(true);// 画笔锯齿
            dateTimeTextPaint.setColor(Color.WHITE);//文字颜色
            dateTimeTextPaint.setTextAlign(Paint.Align.CENTER);
            dateTimeTextPaint.setShadowLayer(1, 2, 2, Color.parseColor("#333333"));//解决设置的字体周边白边问题
            // The date line uses 6 size units. For example, if adjustFontSize returns 5, the date
            // text is 30, the address 40, the customer 55 and the work hour 100.
            float dateTextSize = DisplayUtil.adjustFontSize(width, height) * 6;
            dateTimeTextPaint.setTextSize(dateTextSize);

            // With CENTER alignment, x = width / 2 centres the text. The baseline sits at 98% of
            // the height, e.g. 1960 on a 2000-pixel-tall image.
            canvas.drawText(dateTimeText + " " + weekDay + "    " + locationInfo + "•" + type, width / 2, (float) (height * 0.98), dateTimeTextPaint);
            // Saves the canvas state so the restore after the address drops the translate before
            // the rule and the upper lines are drawn.
            canvas.save();

            /**
             * Location
             *
             */
            float locationTextSize = DisplayUtil.adjustFontSize(width, height) * 8;
            TextPaint locationTextPaint = new TextPaint();
            locationTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//去掉锯齿
            locationTextPaint.setAntiAlias(true);// 画笔锯齿
            locationTextPaint.setColor(Color.WHITE);//文字颜色
            locationTextPaint.setTextSize(locationTextSize);
            locationTextPaint.setShadowLayer(1, 2, 2, Color.parseColor("#333333"));//解决设置的字体周边白边问题
            // The layout wraps the address to 80% of the image width, and its 0.8 line-spacing
            // multiplier packs wrapped lines tighter than normal.
            StaticLayout locationLayout = new StaticLayout(address, locationTextPaint, (int) (width - width * 0.2), Layout.Alignment.ALIGN_CENTER, 0.8f, 0.0f, false);
            // The 10% left shift centres the 80%-wide layout. The top edge is height minus
            // (dateTextSize + 2% of height + layout height + 20). With height 2000, date size 30
            // and a 100-pixel layout, the address spans 1810 to 1910, 20 pixels above the date
            // text's top near 1930.
            canvas.translate((float) (width * 0.1), height - (float) (dateTextSize + (height * 0.02) + locationLayout.getHeight() + 20));
            locationLayout.draw(canvas);
            canvas.restore();

            /**
             *
             * 横线
             */
            float lineTop = (float) (dateTextSize + (height * 0.02) + locationLayout.getHeight() + 45);
            Paint linePaint = new Paint();
            linePaint.setColor(Color.WHITE);
            linePaint.setStrokeWidth(3.f);
            linePaint.setShadowLayer(1, 0, 1, Color.parseColor("#333333"));
            // The rule spans the middle half of the width, from 25% to 75%.
            canvas.drawLine((float) (width * 0.25), height - lineTop, width - (float) (width * 0.25), height - lineTop, linePaint);

            // The work-hour size (20 units) is computed before the branch because both layouts use
            // it.
            float geoInfoWorkHourTextSize = DisplayUtil.adjustFontSize(width, height) * 20;
            // A null or empty customer selects the layout without a customer line, which lets the
            // work-hour text drop down to the rule.
            if (customer != null && !customer.isEmpty()) {
                /**
                 * 客户
                 */
                float geoInforCustomerTextSize = DisplayUtil.adjustFontSize(width, height) * 11;
                // The customer baseline sits one customer font size above the rule: 1785 - 55 =
                // 1730 in the example.
                float geoInfoCustomerTop = (float) (dateTextSize + (height * 0.02) + locationLayout.getHeight() + 45 + geoInforCustomerTextSize);
                TextPaint geoInfoCustomerTextPaint = new TextPaint();
                geoInfoCustomerTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//去掉锯齿
                geoInfoCustomerTextPaint.setAntiAlias(true);// 画笔锯齿
                geoInfoCustomerTextPaint.setColor(Color.WHITE);//文字颜色
                geoInfoCustomerTextPaint.setTextAlign(Paint.Align.CENTER);
                geoInfoCustomerTextPaint.setTextSize(geoInforCustomerTextSize);
                geoInfoCustomerTextPaint.setShadowLayer(1, 2, 2, Color.parseColor("#333333"));//解决设置的字体周边白边问题
                canvas.drawText(customer, width / 2, height - geoInfoCustomerTop, geoInfoCustomerTextPaint);
                /**
                 * 服务时间
                 */
                float geoInfoWorkHourTop = (float) ((height * 0.02) + locationLayout.getHeight() + 45 + dateTextSize + 20 + geoInforCustomerTextSize + geoInfoWorkHourTextSize);
                TextPaint geoInfoWorkTextPaint = new TextPaint();
                geoInfoWorkTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//去掉锯齿
                geoInfoWorkTextPaint.setAntiAlias(true);// 画笔锯齿
                geoInfoWorkTextPaint.setColor(Color.WHITE);//文字颜色
                geoInfoWorkTextPaint.setTextAlign(Paint.Align.CENTER);
                geoInfoWorkTextPaint.setTextSize(geoInfoWorkHourTextSize);
                geoInfoWorkTextPaint.setShadowLayer(2, 2, 2, Color.parseColor("#333333"));//解决设置的字体周边白边问题
                canvas.drawText(workHour, width / 2, height - geoInfoWorkHourTop, geoInfoWorkTextPaint);

            } else {
                // With no customer line, the work-hour baseline sits one work-hour font size above
                // the rule: 1785 - 100 = 1685 in the example.
                float geoInfoWorkHourTop = (float) ((height * 0.02) + locationLayout.getHeight() + 45 + dateTextSize + geoInfoWorkHourTextSize);
                TextPaint geoInfoWorkTextPaint = new TextPaint();
                geoInfoWorkTextPaint.setFlags(Paint.ANTI_ALIAS_FLAG);//去掉锯齿
                geoInfoWorkTextPaint.setAntiAlias(true);// 画笔锯齿
                geoInfoWorkTextPaint.setColor(Color.WHITE);//文字颜色
                geoInfoWorkTextPaint.setTextAlign(Paint.Align.CENTER);
                geoInfoWorkTextPaint.setTextSize(geoInfoWorkHourTextSize);
                geoInfoWorkTextPaint.setShadowLayer(2, 2, 2, Color.parseColor("#333333"));//解决设置的字体周边白边问题
                canvas.drawText(workHour, width / 2, height - geoInfoWorkHourTop, geoInfoWorkTextPaint);
            }

            // Opens the source path for writing, replacing the original image.
            outputStream = new FileOutputStream(filepath);
            // Always writes JPEG at quality 80, whatever format the source file had.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            // Recycled only after compress, since the pixels are no longer needed once written.
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }

            promise.resolve(filepath);

        } catch (FileNotFoundException e) {

            e.printStackTrace();
            // Reached when the output path cannot be opened for writing.
            promise.reject(e);

        } catch (Exception e) {

            e.printStackTrace();
            promise.reject(e);

        } finally {

            // Flushes and closes the stream after success or failure. A close error is only
            // logged, because the promise has already been settled.
            if (outputStream != null) {
                try {
                    outputStream.flush();
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
