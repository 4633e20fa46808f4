package com.torsazo.wear.util;

import android.content.Context;

import java.util.Locale;

/**
 * Metric or imperial display units, and the conversions the screens use.
 */
public class UnitsUtility {

    /**
     * Answers whether the user's units are imperial; the app installs one at start.
     */
    public interface ImperialGetter {
        boolean isImperial(Context context);
    }

    private static volatile ImperialGetter sImperialGetter;

    public static void setImperialGetter(ImperialGetter getter) {
        sImperialGetter = getter;
    }

    /**
     * The installed getter's answer; without one, the locale's: imperial in the US, Liberia and
     * Myanmar.
     */
    public static boolean isImperial(Context context) {
        ImperialGetter getter = sImperialGetter;
        if (getter != null) {
            return getter.isImperial(context);
        }
        String country = Locale.getDefault().getCountry();
        return "US".equals(country) || "LR".equals(country) || "MM".equals(country);
    }

    public static float km2Miles(float km) {
        return km * 0.621371f;
    }

    public static class Time {
        public static double ms2min(long ms) {
            return ms / 60000.0;
        }
    }

    public static class Length {
        public static float m2ft(float meters) {
            return meters * 3.28084f;
        }
    }
}
