package com.peltevan.client.unit;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Converts sizes between dp and pixels for the screen's density.
 */
public class SizeUnitConverter {

    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.densityDpi / 160f;
    }
}
