/*
 * Maps page classes to the names used when tracking them, in one static registry shared by the
 * whole process.
 */
package companion.misc;

import java.util.HashMap;
import java.util.Map;

public class PageNames {
    private static final Map<Class<?>, String> pageNames = new HashMap<>();

    /**
     * Merges into the registry; a class registered again takes the newer name.
     */
    public static void register(Map<Class<?>, String> pages) {
        pageNames.putAll(pages);
    }

    public static boolean hasPageName(Class<?> pageClass) {
        return pageNames.containsKey(pageClass);
    }

    public static String getPageName(Class<?> pageClass) {
        if (!hasPageName(pageClass)) {
            throw new IllegalArgumentException("Page not has a mapped name, " +
                    "add it to LogTrackInfo.PAGE_NAMES");
        }
        return pageNames.get(pageClass);
    }
}
