/*
 * Routes watch messages by path to phone-side actions: OTA updates, the find-phone ringer,
 * log-size and intent broadcasts, preference writes, screenshot saving, app-store checks,
 * voice-service sync, the end of find-watch, and battery stats. Branches that need the payload
 * decode its bytes into a String using the platform default charset. Several branches reply to the
 * watch through TransmitionClient, either on the same path or on a related path. A path with no
 * branch is ignored.
 */
package companion.misc;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.FindPhoneParamInfo;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.R;
import com.torsazo.companion.findphone.RingingActivity;
import com.torsazo.companion.ota.OtaUpdateManager;
import com.torsazo.companion.screenshot.ScreenShotService;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.TransmitionClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CompanionMessageReceiver implements MessageTargetReceiver {
    @Override
    public void receiveMessage(MessageDispatcher.MessageContext messageContext) {
        String path = messageContext.getMessageEvent().getPath();
        // Set and read only in the app-store branch.
        boolean appstoreInstalled;

        if ("/companion/ota_update_req".equals(path)) {
            int version = 0;
            try {
                String data = new String(messageContext.getMessageEvent().getData());
                // The payload must be JSON with an integer "version". A parse failure is logged,
                // and no update starts.
                version = new JSONObject(data).getInt("version");
                OtaUpdateManager.getInstance().startUpdate(version, OtaUpdateManager.UPDATE_TYPE.WEAR);
            } catch (JSONException ex) {
                Log.e("CompanionMsgReceiver", "Ota update request failed", ex);
            }
        } else if ("/companion/find_phone".equals(path)) {
            String data = new String(messageContext.getMessageEvent().getData());
            FindPhoneParamInfo param = JsonUtils.fromJson(data, FindPhoneParamInfo.class);
            // When JsonUtils returns null, the ringing screen is not shown.
            if (param != null) {
                Intent intent = new Intent(messageContext.getContext(), RingingActivity.class);
                // NEW_TASK lets the activity start from a context that is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("findPhoneFlag", param.mFindPhoneOn);
                messageContext.getContext().startActivity(intent);
            }
        } else if ("/companion/get_log_size".equals(path)) {
            String data = new String(messageContext.getMessageEvent().getData());
            Intent intent = new Intent("action.watch.log.upload");
            intent.putExtra("logSize", data);
            // The broadcast stays inside this app through LocalBroadcastManager, and the raw
            // payload travels as the "logSize" string extra.
            LocalBroadcastManager.getInstance(messageContext.getContext()).
                    sendBroadcast(intent);
        } else if ("/companion/post_intent".equals(path)) {
            String data = new String(messageContext.getMessageEvent().getData());
            // The whole payload becomes the intent action, which is broadcast system-wide with no
            // component or extras.
            Intent intent = new Intent(data);
            messageContext.getContext().sendBroadcast(intent);
        } else if ("/companion/change_hotword_type".equals(path)) {
            String data = new String(messageContext.getMessageEvent().getData());
            AppPrefs.setHotwordType(messageContext.getContext(), data);
        } else if ("/companion/change_hand_type".equals(path)) {
            //nothing to do
        } else if ("/companion/sync_wear_device_id".equals(path)) {
            String data = new String(messageContext.getMessageEvent().getData());
            // An empty payload leaves the stored wear device id unchanged.
            if (!TextUtils.isEmpty(data)) {
                AppPrefs.setWearDeviceId(data);
            }
        } else if ("/companion/screenshot_to_album".equals(path)) {
            byte[] bytesData = messageContext.getMessageEvent().getData();
            ScreenShotService.saveToAlbum(messageContext.getContext(), bytesData);
            // The acknowledgement goes out once saveToAlbum returns, on a path of its own.
            TransmitionClient.getInstance().sendAction("/companion/screenshot_to_album/repponse");
        } else if ("/companion/check_version_matches".equals(path)) {
            // An update check runs only when the stored versions do not match.
            if (!AppPrefs.isVersionMatched(messageContext.getContext())) {
                OtaUpdateManager.getInstance().checkUpdate(null);
            }
        } else if ("/companion/reset".equals(path)) {
            // A reset clears the wear info and empties both keyword-pack preferences.
            SettingsStore.wearInfo.clear(TorsazoClient.getInstance());

            Context context = messageContext.getContext();
            AppPrefs.setKwsPackId("");
            AppPrefs.setKwsPack(context, "");
        } else if ("/companion/sync_appstore_state".equals(path)) {
            byte[] bytesData = messageContext.getMessageEvent().getData();
            String byteString = new String(bytesData);
            LogManager2.info("CompanionMsgReceiver", "WearPath.Companion.SYNC_APPSTORE_STATE " + byteString);
            // Payload "1" asks whether the store app is installed and gets "true" or "false" back
            // on the same path. Payload "2" opens the store app, or shows a toast and the download
            // page when it is absent. Any other payload does nothing.
            if ("1".equals(byteString)) {
                Context context = messageContext.getContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.torsazo.appstore");
                // A missing launch intent is taken to mean that the store app is not installed.
                appstoreInstalled = !(intent == null);
                TransmitionClient.getInstance().sendMessage("/companion/sync_appstore_state",
                        Boolean.toString(appstoreInstalled));
            } else if ("2".equals(byteString)) {
                // start torsazo store install apps
                LogManager2.info("CompanionMsgReceiver", "start install apps");
                Context context = messageContext.getContext();
                Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.torsazo.appstore");
                if (intent != null) {
                    intent.putExtra("source", "ticwear_companion");
                    context.startActivity(intent);
                } else {
                    Toast.makeText(context, R.string.tips_download_torsazo_store, Toast.LENGTH_SHORT).show();
                    String url = context.getString(R.string.download_torsazo_store_url);
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    downloadIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(downloadIntent);
                }
            }
        } else if ("/companion/sync_voice_service_state".equals(path)) {
            // The reply carries the stored state that is chosen by whether RegionUtils reports an
            // overseas region.
            String dialectCode = AppPrefs.getVoiceServiceState(messageContext.getContext(),
                    RegionUtils.isOverseas(messageContext.getContext()));
            TransmitionClient.getInstance().sendMessage("/companion/sync_voice_service_state", dialectCode);
        } else if ("/companion/sync_voice_service_key".equals(path)) {
            String voiceKey = new String(messageContext.getMessageEvent().getData());
            // The key is stored only when it is non-empty and differs from the app's own key. In
            // either case it is echoed back on the voice-service state path, not on the key path.
            if (!TextUtils.isEmpty(voiceKey) && !voiceKey.equals(CompanionApplication.getAppkey()))
                AppPrefs.setVoiceServiceKey(messageContext.getContext(), voiceKey);

            TransmitionClient.getInstance().sendMessage("/companion/sync_voice_service_state", voiceKey);
        } else if ("/companion/find_watch_end".equals(path)) {
            FindWatchHelper.onFindWatchEnd();
        } else if ("/companion/get_battery_stats".equals(path)) {
            // The raw bytes are passed on unparsed.
            BatteryStatsManager.getInstance().onStatsReceived(messageContext.getMessageEvent().getData());
        }
    }
}
