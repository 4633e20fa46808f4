package companion.misc;

import android.content.Context;
import android.net.NetworkInfo;

/**
 * NetworkUtils under another name, plus the connectivity summary the watch proxy sends.
 */
public class NetworkUtils2 extends NetworkUtils {

    public static class ConnectivityInfo {
        public final boolean connected;
        /** ConnectivityManager.TYPE_*, -1 without a network. */
        public final int type;
        /** The network's subtype (e.g. TelephonyManager.NETWORK_TYPE_*), -1 without a network. */
        public final int subType;
        /** type and subType in one number, -1 when not connected; changes when either changes. */
        public final int networkType;

        ConnectivityInfo(boolean connected, int type, int subType) {
            this.connected = connected;
            this.type = type;
            this.subType = subType;
            this.networkType = connected ? (type << 16) | (subType & 0xffff) : -1;
        }
    }

    public static ConnectivityInfo getConnectivity(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        if (info == null) {
            return new ConnectivityInfo(false, -1, -1);
        }
        return new ConnectivityInfo(info.isConnected(), info.getType(), info.getSubtype());
    }
}
