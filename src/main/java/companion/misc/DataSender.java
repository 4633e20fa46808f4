/*
 * Forwards data requests and URIs to the settings data store only while the transmission client
 * reports a connection. When it is disconnected, the call is dropped silently and nothing is
 * queued.
 */
package companion.misc;

import android.net.Uri;

import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.TransmitionClient;

public class DataSender {
    public static void sendRequest(PutDataRequest request) {
        if (TransmitionClient.getInstance().isConnected()) {
            SettingsStore.dataStore.send(TorsazoClient.getInstance(), request);
        }
    }

    public static void sendUri(Uri uri) {
        if (TransmitionClient.getInstance().isConnected()) {
            SettingsStore.dataStore.send(TorsazoClient.getInstance(), uri);
        }
    }
}
