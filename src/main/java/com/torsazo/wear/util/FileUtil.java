package com.torsazo.wear.util;

import android.util.Pair;

/**
 * File name helpers.
 */
public class FileUtil {

    /**
     * Splits a file name into its base and its extension with the dot: "log.txt" gives ("log",
     * ".txt"), "a.tar.gz" gives ("a.tar", ".gz"); a name without an extension (or only a leading
     * dot, ".profile") gives (name, ""). A null name gives null.
     */
    public static Pair<String, String> splitExtension(String name) {
        if (name == null) {
            return null;
        }
        int dot = name.lastIndexOf('.');
        int slash = name.lastIndexOf('/');
        if (dot <= slash + 1) {
            return Pair.create(name, "");
        }
        return Pair.create(name.substring(0, dot), name.substring(dot));
    }
}
