/*
 * Stand-in for the outside indicator library com.pm10.library (not served by any registry).
 */
package com.pm10.library.utils;

import android.content.Context;

public class PixelUtils {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
