package com.evvetia.library.utils;

import android.content.Context;

public class ScreenUtils {
    /**
     * dp times the display density, rounded. At density 2.0, 1.5 dp is 3 px.
     */
    public static int convertDIPToPixels(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float convertPixelsToDIP(Context context, int px) {
        return px / context.getResources().getDisplayMetrics().density;
    }
}
