/*
 * Builds a package's path by appending its name to a prefix built once from WearPathUtils.
 */
package companion.misc;

import com.torsazo.wear.util.WearPathUtils;

public class PackagePath {
    private static final String PACKAGE_PREFIX = WearPathUtils.pathWithFeature(
            "package_manager", "/package/");

    public static String buildPath(String packageName) {
        return PACKAGE_PREFIX + packageName;
    }
}
