package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.torsazo.watch.DataEventTargetReceiver;

/**
 * Keeps the watch's own info for the screens: the watch publishes the data item
 * /companion/wear_info (model, version_number, os_version, has_nfc, device_name, region, channel)
 * and each field it holds goes to the preferences that AppPrefs reads (getWearModel,
 * getWearVersionNumber, getWatchOsVersion, hasNfcFeature, getDeviceName, getRegion, getChannel).
 * A deleted item keeps what is stored.
 */
public class WearDataEventReceiver implements DataEventTargetReceiver {
    public static final String PATH = "/companion/wear_info";

    public static final String KEY_MODEL = "model";
    public static final String KEY_VERSION_NUMBER = "version_number";
    public static final String KEY_OS_VERSION = "os_version";
    public static final String KEY_HAS_NFC = "has_nfc";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_REGION = "region";
    public static final String KEY_CHANNEL = "channel";

    private static final String TAG = "WearDataEventReceiver";
    private static final WearDataEventReceiver INSTANCE = new WearDataEventReceiver();

    public static WearDataEventReceiver getInstance() {
        return INSTANCE;
    }

    private WearDataEventReceiver() {
    }

    @Override
    public boolean canHandleDataEvent(Uri uri) {
        return uri != null && PATH.equals(uri.getPath());
    }

    @Override
    public void handleDataEvent(DataEvent dataEvent) {
        Context context = AppContext.getContext();
        if (dataEvent.getType() != DataEvent.TYPE_CHANGED || context == null) {
            return;
        }
        DataMap info = DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
        SharedPreferences.Editor editor = AppSettings.getPrefs(context).edit();
        putString(editor, info, KEY_MODEL, AppPrefs.KEY_WEAR_MODEL);
        putString(editor, info, KEY_OS_VERSION, AppPrefs.KEY_WEAR_VERSION_NAME);
        putString(editor, info, KEY_DEVICE_NAME, AppPrefs.KEY_DEVICE_NAME);
        putString(editor, info, KEY_REGION, AppPrefs.KEY_WEAR_REGION);
        putString(editor, info, KEY_CHANNEL, AppPrefs.KEY_WEAR_CHANNEL);
        Object version = info.getObject(KEY_VERSION_NUMBER);
        if (version instanceof Number) {
            editor.putLong(AppPrefs.KEY_WEAR_VERSION_NUMBER, ((Number) version).longValue());
        }
        Object nfc = info.getObject(KEY_HAS_NFC);
        if (nfc instanceof Boolean) {
            editor.putBoolean(AppPrefs.KEY_WEAR_HAS_NFC_FEATURE, (Boolean) nfc);
        }
        editor.apply();
        Logger3.info(TAG, "watch info %s", info);
    }

    private static void putString(SharedPreferences.Editor editor, DataMap info, String field, String key) {
        String value = info.getString(field);
        if (value != null) {
            editor.putString(key, value);
        }
    }
}
