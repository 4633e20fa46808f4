package com.torsazo.companion.util;

import android.content.Context;
import android.net.Uri;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.TorsazoClient;

import java.util.concurrent.TimeUnit;

import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMapItem;
import companion.misc.SettingsStore;

/**
 * The pairing state the set-up flow reads when it ends.
 */
public class CompanionUtil {

    /** Where the data layer keeps the pairing flag (SettingsStore.PAIRING_FLAGS.setPairingEnabled). */
    private static final String PAIRING_PREFS = "wearable_pairing";
    private static final String KEY_PAIRING_ENABLED = "pairing_enabled";

    /** The data item the paired watch puts its pairing token in, under KEY_TOKEN. */
    public static final String PATH_PAIRING_TOKEN = "/companion/pairing_token";
    public static final String KEY_TOKEN = "token";

    /** Whether the data layer's pairing flag is set. */
    public static boolean isPairing(Context context) {
        return context.getSharedPreferences(PAIRING_PREFS, Context.MODE_PRIVATE)
                .getBoolean(KEY_PAIRING_ENABLED, false);
    }

    /**
     * The token the paired watch handed over in the data item PATH_PAIRING_TOKEN, or null when
     * there is none yet. Blocks for up to a second: call it off the main thread.
     */
    public static String getInternalPairingToken(Context context) {
        TorsazoApiClient client = TorsazoClient.getInstance(context);
        DataItemBuffer buffer = SettingsStore.DATA_API.getDataItems(client)
                .await(1, TimeUnit.SECONDS);
        try {
            if (!buffer.getStatus().isSuccess()) {
                return null;
            }
            for (DataItem item : buffer) {
                Uri uri = item.getUri();
                if (uri != null && PATH_PAIRING_TOKEN.equals(uri.getPath())) {
                    return DataMapItem.fromDataItem(item).getDataMap().getString(KEY_TOKEN);
                }
            }
            return null;
        } finally {
            buffer.release();
        }
    }
}
