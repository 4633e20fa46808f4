package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsazo.android.wearable.internal.ConnectionConfiguration;

/**
 * The node service's channel settings, kept in prefs: role (the phone, 5002, when nothing is
 * stored), the watch's address and name, sync flag, Bluetooth and cloud-sync switches, peer id.
 */
public class ChannelConfig {
    private static final String PREFS = "channel_config";
    private static final String KEY_ROLE = "role";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NAME = "device_name";
    private static final String KEY_SYNC_FLAG = "sync_flag";
    private static final String KEY_BT_ENABLED = "bt_enabled";
    private static final String KEY_CS_ENABLED = "cs_enabled";
    private static final String KEY_PEER_ID = "peer_id";

    private final SharedPreferences prefs;

    public ChannelConfig(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public int getRole() {
        return prefs.getInt(KEY_ROLE, 5002);
    }

    public String getAddress() {
        return prefs.getString(KEY_ADDRESS, "");
    }

    public void setAddress(String address) {
        prefs.edit().putString(KEY_ADDRESS, address == null ? "" : address).apply();
    }

    public String getDeviceName() {
        return prefs.getString(KEY_NAME, "");
    }

    public int getSyncFlag() {
        return prefs.getInt(KEY_SYNC_FLAG, 0);
    }

    public boolean isBtEnabled() {
        return prefs.getBoolean(KEY_BT_ENABLED, true);
    }

    public void setBtEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_BT_ENABLED, enabled).apply();
    }

    /** On unless turned off: cloud sync is the fallback when Bluetooth is down. */
    public boolean isCsEnabled() {
        return prefs.getBoolean(KEY_CS_ENABLED, true);
    }

    public void setCsEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_CS_ENABLED, enabled).apply();
    }

    public void setPeerId(String peerId) {
        prefs.edit().putString(KEY_PEER_ID, peerId == null ? "" : peerId).apply();
    }

    /**
     * Stores the configuration; true when the channels must restart: the role, the address or the
     * Bluetooth switch changed.
     */
    public boolean applyConfiguration(ConnectionConfiguration config) {
        String address = config.getAddress() == null ? "" : config.getAddress();
        boolean restart = config.getRole() != getRole()
                || !TextUtils.equals(address, getAddress())
                || config.isBtEnabled() != isBtEnabled();
        prefs.edit()
                .putInt(KEY_ROLE, config.getRole())
                .putString(KEY_ADDRESS, address)
                .putString(KEY_NAME, config.getName() == null ? "" : config.getName())
                .putInt(KEY_SYNC_FLAG, config.getSyncFlag())
                .putBoolean(KEY_BT_ENABLED, config.isBtEnabled())
                .apply();
        return restart;
    }
}
