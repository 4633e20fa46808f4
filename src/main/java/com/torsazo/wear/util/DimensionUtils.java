package com.torsazo.wear.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Converts density-independent sizes to pixels of the context's display.
 */
public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static float dp2px(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }
}
