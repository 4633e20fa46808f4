package com.torsazo.wear.util;

import android.text.TextUtils;

import companion.misc.AppContext;
import companion.misc.ApplicationUtil;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Facts read from version names of the phone app and the watch.
 */
public class WatchInfoUtils {

    private static final Pattern CN_ALPHA = Pattern.compile("\\d+(\\.\\d+){2,3}_b\\d+$");
    private static final Pattern INTL_ALPHA = Pattern.compile("\\d+(\\.\\d+){2,3}_intl_a\\d+$");
    private static final Pattern INTL = Pattern.compile("\\d+(\\.\\d+){2,3}_intl");

    /**
     * The version type of a version name, with the values of ApplicationUtil.VERSION_TYPE_*:
     * "4.1.0_b12" is CN alpha, "4.1.0_intl_a3" intl alpha, "4.1.0_intl" intl; anything else,
     * and an empty name, is unknown. A leading "tic_" (any case) is ignored.
     */
    public static int getVersionType(String versionName) {
        if (TextUtils.isEmpty(versionName)) {
            return ApplicationUtil.VERSION_TYPE_UNKNOWN;
        }
        String name = versionName.trim();
        if (name.toLowerCase(Locale.US).startsWith("tic_")) {
            name = name.substring(4);
        }
        if (CN_ALPHA.matcher(name).matches()) {
            return ApplicationUtil.VERSION_TYPE_CN_ALPHA;
        }
        if (INTL_ALPHA.matcher(name).matches()) {
            return ApplicationUtil.VERSION_TYPE_INTL_ALPHA;
        }
        if (INTL.matcher(name).matches()) {
            return ApplicationUtil.VERSION_TYPE_INTL;
        }
        return ApplicationUtil.VERSION_TYPE_UNKNOWN;
    }

    /**
     * True for a build made for the CTA certification test (version name marked "cta"); such a
     * build keeps off the network services that start by themselves.
     */
    public static boolean isCTATestVersion() {
        String versionName = AppContext.getVersionName();
        return versionName.toLowerCase(Locale.US).contains("cta");
    }
}
