package com.torsazo.wear.util;

import android.net.Uri;

/** Paths and Uris of data items and messages: "/" + feature + path, and wear://node/path. */
public final class WearPathUtils {

    private WearPathUtils() {
    }

    /** wear://nodeId/path; an empty node id leaves the node open (wear:///path). */
    public static Uri wearUri(String nodeId, String path) {
        return new Uri.Builder().scheme("wear").authority(nodeId).path(path).build();
    }

    /** "/" + feature + path, e.g. ("contacts", "/1") gives "/contacts/1". */
    public static String pathWithFeature(String feature, String path) {
        return "/" + feature + path;
    }

    /** Whether the Uri's path lies under the feature: "/feature" itself or "/feature/...". */
    public static boolean isForFeature(Uri uri, String feature) {
        if (uri == null || uri.getPath() == null) {
            return false;
        }
        String prefix = "/" + feature;
        String path = uri.getPath();
        return path.equals(prefix) || path.startsWith(prefix + "/");
    }
}
