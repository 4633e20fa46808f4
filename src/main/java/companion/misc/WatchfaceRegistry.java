/*
 * Maps watch face component names to their style objects. The map is filled once in a static block
 * with two entries, and getWatchface is a plain lookup that returns null for any unregistered
 * name.
 */
package companion.misc;

import java.util.HashMap;

public class WatchfaceRegistry {
    public static final String TAG = "WatchfaceRegistry";
    public static String defaultWatchfaceId = "watchface_depth_diy";
    public static HashMap<String, WatchFaceStyle> watchfaces = new HashMap<>();

    static {
        // Each style is built with the same component name it is registered under.
        WatchFaceStyle style1 = new MoshaWatchFaceStyle("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.TicMoShaWatchface");
        WatchFaceStyle style2  = new DialStyles("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface");
        watchfaces.put("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.TicMoShaWatchface", style1);
        watchfaces.put("com.torsazo.ticwear.watchface/com.torsazo.ticwear.watchface.depthdiy.MyPhotoWatchface", style2);

    }

    public static WatchFaceStyle getWatchface(String componentName) {
        return watchfaces.get(componentName);
    }
}
