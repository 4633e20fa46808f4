package companion.misc;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Bluetooth address of the peer that the iPhone-role server paired with, kept in the
 * preferences file "ios_peer" so the server can connect back to it.
 */
public class PeerAddressStore {
    private static final String PREFS = "ios_peer";
    private static final String KEY_ADDRESS = "peer_address";

    private final SharedPreferences prefs;

    public PeerAddressStore(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The stored address, null when none is. */
    public String getAddress() {
        return prefs.getString(KEY_ADDRESS, null);
    }

    public void setAddress(String address) {
        prefs.edit().putString(KEY_ADDRESS, address).apply();
    }
}
