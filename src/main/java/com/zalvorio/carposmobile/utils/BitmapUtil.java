package com.zalvorio.carposmobile.utils;

import android.graphics.Bitmap;

public class BitmapUtil {

    /**
     * Scales the bitmap so that its longer side is at most maxSize, keeping its aspect. A bitmap
     * already within that size is returned as it is.
     */
    public static Bitmap getScaledDownBitmap(Bitmap bitmap, int maxSize, boolean filter) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxSize && height <= maxSize) {
            return bitmap;
        }
        float ratio = (float) maxSize / Math.max(width, height);
        int newWidth = Math.max(1, Math.round(width * ratio));
        int newHeight = Math.max(1, Math.round(height * ratio));
        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, filter);
    }
}
