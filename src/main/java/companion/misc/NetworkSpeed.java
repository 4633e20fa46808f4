package companion.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * The downstream bandwidth of the active network, in kbps, as the system estimates it; 0 with no
 * active network.
 */
public class NetworkSpeed {
    public static int measure(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = manager == null ? null : manager.getActiveNetwork();
        NetworkCapabilities capabilities = network == null ? null : manager.getNetworkCapabilities(network);
        return capabilities == null ? 0 : capabilities.getLinkDownstreamBandwidthKbps();
    }
}
