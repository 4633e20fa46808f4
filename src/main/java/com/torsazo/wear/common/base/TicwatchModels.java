package com.torsazo.wear.common.base;

import java.util.Locale;

/**
 * Answers about a watch model from the model string the watch reports, e.g. "Ticwatch",
 * "Ticwatch2", "Ticwatch2-3G", "lily", "lotus". Case and spaces do not count.
 */
public class TicwatchModels {

    private static String normalize(String model) {
        return model == null ? "" : model.replace(" ", "").toLowerCase(Locale.US);
    }

    /**
     * Any Ticwatch model ("Ticwatch", "Ticwatch2", "Ticwatch2-i18n", ...).
     */
    public static boolean isTicwatch(String model) {
        return normalize(model).startsWith("ticwatch");
    }

    /**
     * The first Ticwatch: "Ticwatch" or "Ticwatch1" alone.
     */
    public static boolean isTicwatch1(String model) {
        String name = normalize(model);
        return "ticwatch".equals(name) || "ticwatch1".equals(name);
    }

    /**
     * A model with its own cellular radio: its name carries "3g", "4g" or "lte".
     */
    public static boolean supportTelephony(String model) {
        String name = normalize(model);
        return name.contains("3g") || name.contains("4g") || name.contains("lte");
    }

    public static boolean isLily(String model) {
        return normalize(model).contains("lily");
    }

    public static boolean isLotus(String model) {
        return normalize(model).contains("lotus");
    }
}
