/*
 * Handles OTA messages from the watch. A download request carrying a JSON "url" starts a ROM
 * download, and an update request carrying a JSON integer "version" starts a wear update.
 */
package companion.misc;

import android.util.Log;

import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class OtaMessageReceiver implements MessageTargetReceiver {

    private static String logTag = "OtaMessageReceiver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();
        // The payload is decoded before dispatch, so every path, unknown ones included, is logged
        // together with its data.
        String data = new String(messageContext.getMessageEvent().getData());

        Log.d(logTag, " dispatchMessage path:" + path + " , data:" + data);
        if ("/ota/ota_download_req".equals(path)) {
            try {
                String url = new JSONObject(data).getString("url");
                OtaUpdateManager.getInstance().downloadRom(url);
            } catch (JSONException isx) {
                // Download parse errors are logged and reported to analytics with the raw payload,
                // while update parse errors only print a stack trace.
                Log.d(logTag, isx.getMessage(), isx);
                AnalyticsReporter.reportError(messageContext.getContext(), isx, "data:" + data);
            }
        } else if ("/ota/ota_update_req".equals(path)) {
            try {
                int version = new JSONObject(data).getInt("version");
                OtaUpdateManager.getInstance().startUpdate(version, OtaUpdateManager.UPDATE_TYPE.WEAR);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
