package com.torsazo.wear.info;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The paired companion of this device, as DeviceInfoUploader keeps it (its "device_info"
 * preferences): the peer's node id and the phone model it last published.
 */
public class CompanionInfoUtil {

    private final SharedPreferences prefs;

    public CompanionInfoUtil(Context context) {
        prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
    }

    /** The companion's node id, or null before one was uploaded. */
    public String getDeviceId() {
        return prefs.getString("peer_node_id", null);
    }

    /** The companion's model, "" before it published one. */
    public String getModel() {
        return prefs.getString("phone_model", "");
    }
}
