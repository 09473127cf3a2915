package com.briderex.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class Metrics {
    /**
     * Density-independent pixels to pixels, for example 80 dp at 320 dpi gives 160 px.
     */
    public static float convertDpToPixel(float dp, Context context) {
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }
}
