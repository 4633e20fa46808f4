package com.torsazo.wear.quickcard;

import com.torsazo.android.common.api.TorsazoApiClient;

import companion.misc.DataItem;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.DataMapRequest;
import companion.misc.SettingsStore;

/**
 * The watch's quick cards as data items: one DataMap item per card at PATH_PREFIX + its class,
 * which the watch publishes and the phone writes back (with the watch's node id) when the user
 * shows, hides or moves a card. The code names no path or keys for them; these serve both sides.
 */
public class QuickCardDataItemUtil {
    public static final String PATH_PREFIX = "/quickcard/";
    public static final String KEY_PACKAGE = "package_name";
    public static final String KEY_CLASS = "class_name";
    public static final String KEY_DISPLAY_NAME = "display_name";
    public static final String KEY_STATUS = "status";
    public static final String KEY_ORDER = "order";
    public static final String KEY_PEER_ID = "peer_id";

    /** The card an item holds; null for an item at another path or without a class. */
    public static QuickCardInfo createQuickCardFromDataItem(TorsazoApiClient client, DataItem item) {
        String path = item.getUri().getPath();
        if (path == null || !path.startsWith(PATH_PREFIX)) {
            return null;
        }
        DataMap map = DataMapItem.fromDataItem(item).getDataMap();
        if (map.getString(KEY_CLASS) == null) {
            return null;
        }
        return new QuickCardInfo(map.getString(KEY_PACKAGE), map.getString(KEY_CLASS),
                map.getString(KEY_DISPLAY_NAME), map.getInt(KEY_STATUS), map.getInt(KEY_ORDER));
    }

    /** Writes the card's status and order for the watch peerId at once. */
    public static void modifyDataItem(TorsazoApiClient client, QuickCardInfo info, String peerId) {
        DataMapRequest request = DataMapRequest.create(PATH_PREFIX + info.mClass);
        DataMap map = request.getDataMap();
        map.putString(KEY_PACKAGE, info.mPackageName);
        map.putString(KEY_CLASS, info.mClass);
        map.putString(KEY_DISPLAY_NAME, info.mDisplayName);
        map.putInt(KEY_STATUS, info.mStatus);
        map.putInt(KEY_ORDER, info.mOrder);
        map.putString(KEY_PEER_ID, peerId);
        SettingsStore.DATA_API.putDataItem(client, request.asRequest().setUrgent());
    }
}
