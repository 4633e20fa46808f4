package com.torsazo.companion.appstore.util;

import android.content.Context;

public final class AppUtil {
    private AppUtil() {
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The image at url in the size w x h (pixels), as the store's image server is asked. */
    public static String getSizedImageUrl(String url, int w, int h) {
        return url + (url.contains("?") ? "&" : "?") + "w=" + w + "&h=" + h;
    }
}
