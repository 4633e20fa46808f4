package companion.misc;

import android.content.Context;

/**
 * Whether the phone has a connected network, for the cloud-sync channel.
 */
public class NetworkChecker {

    public static boolean isNetworkConnected(Context context) {
        return NetworkUtils.isNetworkConnected(context);
    }
}
