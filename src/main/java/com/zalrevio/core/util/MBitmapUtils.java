package com.zalrevio.core.util;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers of the older plugins.
 */
public class MBitmapUtils {

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * The bitmap as JPEG, its quality lowered in steps of 5 until it is under maxKb kilobytes (or
     * the quality reaches 0).
     */
    public static byte[] getBitmapTargetSize(Bitmap bitmap, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        do {
            out.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
            quality -= 5;
        } while (out.size() >= 1024L * maxKb && quality >= 0);
        return out.toByteArray();
    }
}
