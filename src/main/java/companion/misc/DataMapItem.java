package companion.misc;

import android.net.Uri;

import com.torsazo.android.wearable.Asset;

import java.util.HashMap;
import java.util.Map;

/** A data item read back as a DataMap, its asset references resolved against the item's assets. */
public class DataMapItem {
    private final Uri uri;
    private final DataMap dataMap;

    private DataMapItem(Uri uri, DataMap dataMap) {
        this.uri = uri;
        this.dataMap = dataMap;
    }

    /** An item without data, or with bytes that are no DataMap, gives an empty map. */
    public static DataMapItem fromDataItem(DataItem item) {
        Map<String, Asset> assets = new HashMap<>();
        if (item.getAssets() != null) {
            for (Map.Entry<String, Asset2> asset : item.getAssets().entrySet()) {
                assets.put(asset.getKey(), Asset.createFromRef(asset.getValue().getId()));
            }
        }
        DataMap map = DataMap.fromBytes(item.getData(), assets);
        return new DataMapItem(item.getUri(), map != null ? map : new DataMap());
    }

    public DataMap getDataMap() {
        return dataMap;
    }

    public Uri getUri() {
        return uri;
    }
}
