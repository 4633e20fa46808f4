/*
 * Handles action messages from the watch according to their path. Navigation starts a route in a
 * phone map app, phone places a call, and open_on_phone opens a URL in the in-app browser once a
 * PhoneConnector connects. Each handler decodes the JSON body into the type it needs. Navigation
 * chooses the map app by how many are installed: none shows a toast, one is launched directly, and
 * several use the saved default if it is installed or else open a chooser screen with the route
 * details. Exceptions are logged and not reported back.
 */
package com.torsazo.watch.apps.speech;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.MessageTargetReceiver;
import com.torsazo.watch.thirdmap.ThirdPartyMapChooseActivity;
import com.torsazo.watch.thirdmap.ThirdPartyMapException;

import java.io.Serializable;
import java.net.URISyntaxException;

import companion.misc.JsonUtils;
import companion.misc.MapIntentFactory;
import companion.misc.MessageEvent;
import companion.misc.PhoneConnector;
import companion.misc.WakeLockUtils;

public class OneBoxActionMessageReceiver implements MessageTargetReceiver {

    private static String logTag = "OneBoxActionReciver";

    @Override
    public void receiveMessage(MessageDispatcher.MessageContext context) {
        MessageEvent messageEvent = context.getMessageEvent();
        final Context androidContext = context.getContext();
        String path = messageEvent.getPath();

        // Taken before dispatch so the device stays awake while the handler starts its work. It is
        // taken even for paths that match no handler.
        WakeLockUtils.acquireWakeLock(androidContext);

        try {
            if ("/action/onebox/navigation".equals(path)) {
                navigate(messageEvent, androidContext);
            } else if ("/action/onebox/phone".equals(path)) {
                callPhone(messageEvent, androidContext);
            } else if ("/action/onebox/open_on_phone".equals(path)) {
                openOnPhone(messageEvent, androidContext);
            }
        } catch (Exception e) {
            // Any exception, including a body that fails to parse, ends handling of this message
            // only.
            Log.e(logTag, "Failed to process onebox action.", e);
        }
    }

    private void openOnPhone(MessageEvent messageEvent, final Context androidContext) {
        final String url = parseBody(messageEvent, String.class);
        final PhoneConnector connector = new PhoneConnector(androidContext);
        connector.connect(new PhoneConnector.Callback() {
            @Override
            public void onConnected() {
                Intent intent = new Intent(androidContext, BrowserActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", url);
                androidContext.startActivity(intent);
            }

            @Override
            public void onFailed() {
                // This callback opens the browser only from onConnected; retrying is left entirely
                // to PhoneConnector.
                connector.retry();
            }
        });
    }

    private void callPhone(MessageEvent messageEvent, Context androidContext) {
        String phone = parseBody(messageEvent, String.class);
        if (!TextUtils.isEmpty(phone)) {
            Intent callIntent = new Intent(Intent.ACTION_CALL);
            // Android requires NEW_TASK when an activity is started from a context that is not an
            // activity.
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            callIntent.setData(Uri.parse("tel:" + phone));
            androidContext.startActivity(callIntent);
        }
    }

    private void navigate(MessageEvent messageEvent, Context androidContext) {
        NavigationData navigationData = parseBody(messageEvent, NavigationData.class);
        // A point is "lat,lng", so "39.9,116.4" yields latitude "39.9" and longitude "116.4". An
        // empty point, or one that splits into anything other than two parts, leaves both values
        // null.
        String[] startSplit = NavigationData.splitLatAndLng(navigationData.startPoint);
        String startLatitude = null;
        String startLongitude = null;
        if (startSplit != null && startSplit.length == 2) {
            startLatitude = startSplit[0];
            startLongitude = startSplit[1];
        }

        String[] endSplit = NavigationData.splitLatAndLng(navigationData.endPoint);
        String endLatitude = null;
        String endLongitude = null;
        if (endSplit != null && endSplit.length == 2) {
            endLatitude = endSplit[0];
            endLongitude = endSplit[1];
        }

        // An empty start address becomes an empty string, and a missing mode falls back to a fixed
        // default value. The map intent therefore gets non-null text for both.
        if (TextUtils.isEmpty(navigationData.startAddress)) {
            navigationData.startAddress = "";
        }
        if (TextUtils.isEmpty(navigationData.mode)) {
            navigationData.mode = "驾车";
        }
        // Cities are passed as null; only the coordinates, addresses and mode come from the
        // message.
        startMapNavigation(androidContext, navigationData.startAddress, navigationData.endAddress,
                startLatitude, startLongitude, endLatitude, endLongitude, navigationData.mode,
                null, null);
    }

    private <T> T parseBody(MessageEvent messageEvent, Class<T> clazz) {
        byte[] body = messageEvent.getBody();
        // Decodes the body with the platform default charset before JSON parsing.
        String json = new String(body);
        return JsonUtils.fromJson(json, clazz);
    }

    public static void startMapNavigation(Context mContext, String centerAddress,
            String endAddress, String startLat, String startLon, String endLat, String endLon,
            String type, String startCity, String endCity) {
        if (MapIntentFactory.getInstalledMapPackages(mContext).size() == 0) {
            Toast.makeText(mContext, R.string.no_map, Toast.LENGTH_SHORT).show();
        } else if (MapIntentFactory.getInstalledMapPackages(mContext).size() == 1) {
            launchMapApp(centerAddress, startLat, startLon, endAddress,
                    MapIntentFactory.getInstalledMapPackages(mContext).get(0), mContext, type,
                    endLat, endLon, startCity, endCity);
        } else {
            // 多个PackageNames的情况
            // 取出default 地图
            String defaultPackage = mContext.getSharedPreferences("setting",
                    Context.MODE_PRIVATE).getString("defaultPOIMap", "");
            // The default saved in the "setting" preferences under "defaultPOIMap" is used only
            // while that package is still installed. Otherwise the chooser receives every route
            // value as an extra.
            if (!TextUtils.isEmpty(defaultPackage) && MapIntentFactory
                    .getInstalledMapPackages(mContext).contains(defaultPackage)) {
                launchMapApp(centerAddress, startLat, startLon, endAddress, defaultPackage,
                        mContext, type, endLat, endLon, startCity, endCity);
            } else {
                Intent intent = new Intent();
                intent.setClass(mContext, ThirdPartyMapChooseActivity.class);
                intent.putExtra("centerAddress", centerAddress);
                intent.putExtra("endAddress", endAddress);
                intent.putExtra("lat", startLat);
                intent.putExtra("lng", startLon);
                intent.putExtra("endLat", endLat);
                intent.putExtra("endLng", endLon);
                intent.putExtra("mode", type);
                intent.putExtra("startCity", startCity);
                intent.putExtra("endCity", endCity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    private static void launchMapApp(String startAddress, String startLat, String startLon,
            String endAddress, String packageName, Context mContext, String type, String endLat,
            String endLon, String startCity, String endCity) {
        Intent intent;
        try {
            intent = MapIntentFactory.buildRouteIntent(startLat, startLon, startAddress, endAddress,
                    endLat, endLon, packageName, type, startCity, endCity);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(intent);
        } catch (ThirdPartyMapException e1) {
            Log.e(logTag, e1.getMessage(), e1);
        } catch (URISyntaxException e) {
            Log.e(logTag, e.getMessage(), e);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage(), e);
        }
    }

    /**
     * JSON target for the navigation body. startPoint and endPoint hold "lat,lng" text, and the
     * address fields hold addresses as text.
     */
    public static class NavigationData implements Serializable {

        public String startPoint;
        public String startAddress;
        public String endPoint;
        public String endAddress;
        public String mode;

        public static String[] splitLatAndLng(String latAndLng) {
            // Returns null for null or empty input and otherwise every comma-separated part. For
            // example, "1,2,3" gives three parts, which navigate ignores.
            return TextUtils.isEmpty(latAndLng) ? null : latAndLng.split(",");
        }
    }
}
