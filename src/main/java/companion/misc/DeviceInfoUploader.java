package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.push.PushApi;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.wear.info.CompanionInfoUtil;
import com.torsazo.wear.info.SharedWearInfoHelper;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;
import com.torsazo.wear.util.WatchInfoUtils;

import companion.misc.DeviceInfoProto.LocationInfo;
import companion.misc.DeviceInfoProto.UploadRequest;
import companion.misc.DeviceInfoProto.VersionInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传设备（手表/手机）及地理位置信息的组件
 */
public class DeviceInfoUploader extends BroadcastReceiver implements DataItemApi.DataListener {

    private static final String TAG = "DeviceInfoUploader";

    private static final String REQUEST_URL = "https://device-info-collector.example/device_info";
    /**
     * Delays in milliseconds. 600000 ms (10 min) is the wait after a success or a no-change pass.
     * 300000 ms (5 min) and 3600000 ms (1 h) are the start and cap arguments of the retry counter
     * below.
     */
    private static final long UPLOAD_INTERVAL = 10 * 60 * 1000;
    private static final long UPLOAD_INITIAL_DELAY = 5 * 60 * 1000;
    private static final long UPLOAD_MAX_DELAY = 60 * 60 * 1000;

    /**
     * Message codes handled by UploadHandler on the uploader's own HandlerThread, so uploads never
     * run on the caller's thread.
     */
    private static final int MSG_UPLOAD = 1;
    private static final int MSG_SET_LOCAL_VERSION = 2;

    /**
     * Each side publishes its own versions under its own path and listens on the peer's path.
     */
    private static final String PHONE_VERSION_DATA_ITEM_PATH = "/mms/push/set_phone_version_info";
    private static final String WATCH_VERSION_DATA_ITEM_PATH = "/mms/push/set_wear_version_info";


    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile DeviceInfoUploader instance;

    private Context context;
    private PushApi.DeviceType deviceType;
    private Handler handler;

    private boolean started;

    /**
     * Delay source for failed attempts. reset() is called before a fresh series, so an earlier
     * failure streak does not carry over.
     */
    private final StepCounter retryBackoff = new StepCounter(
            (int) UPLOAD_INITIAL_DELAY, (int) UPLOAD_INITIAL_DELAY, (int) UPLOAD_MAX_DELAY);

    private DeviceInfoUploader() {
    }

    public static DeviceInfoUploader getInstance() {
        if (null == instance) {
            synchronized (DeviceInfoUploader.class) {
                if (null == instance) {
                    instance = new DeviceInfoUploader();
                }
            }
        }

        return instance;
    }

    /**
     * Calls made while already started are ignored. Only the application context is kept, so a
     * caller passing an Activity is not retained.
     */
    public void start(Context context, PushApi.DeviceType deviceType) {
        if (!started) {
            started = true;
            this.context = context.getApplicationContext();
            this.deviceType = deviceType;

            HandlerThread st = new HandlerThread(TAG);
            st.start();
            handler = new UploadHandler(st.getLooper());

            // A phone stores the watch's versions and a watch stores the phone's. WATCH_IOS
            // registers no listener and takes its peer data from CompanionInfoUtil.
            if (PushApi.DeviceType.PHONE_ANDROID == this.deviceType) {
                MmsHost.dataListeners.put(WATCH_VERSION_DATA_ITEM_PATH, this);
            } else if (PushApi.DeviceType.WATCH_ANDROID == this.deviceType) {
                MmsHost.dataListeners.put(PHONE_VERSION_DATA_ITEM_PATH, this);
            }

            if (this.deviceType.isAndroidDevice()) {
                handler.sendEmptyMessage(MSG_SET_LOCAL_VERSION);
            }
            // The flag is set before registering because CONNECTIVITY_ACTION is sticky.
            // Registering calls onReceive at once, and the flag already being true keeps that call
            // from posting a second upload.
            if (NetworkUtils.isNetworkConnected(this.context)) {
                networkConnected = true;
                handler.sendEmptyMessage(MSG_UPLOAD);
            }
            registerNetworkReceiver();
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, filter);
    }

    /**
     * Quitting the looper drops any pending upload or retry. A later start() builds a new thread.
     */
    public void stop() {
        if (started) {
            unregisterNetworkReceiver();
            MmsHost.dataListeners.remove(WATCH_VERSION_DATA_ITEM_PATH);
            MmsHost.dataListeners.remove(PHONE_VERSION_DATA_ITEM_PATH);
            handler.getLooper().quit();
            started = false;
        }
    }

    private void unregisterNetworkReceiver() {
        context.unregisterReceiver(this);
    }

    /**
     * Runs on the handler thread. Most outcomes post the next MSG_UPLOAD. No network posts nothing
     * and relies on onReceive once connectivity returns. The CTA test version and a reply without
     * statusCode also post nothing.
     */
    private void uploadDeviceInfo() {
        if (!NetworkUtils.isNetworkConnected(context)) {
            return;
        }

        if (WatchInfoUtils.isCTATestVersion()) {
            return;
        }

        ChannelLog.info(TAG, "upload start");

        String thisDeviceId;
        if (deviceType.isWatchDevice()) {
            thisDeviceId = SharedWearInfoHelper.getWearDeviceId(context);
        } else {
            thisDeviceId = DeviceIdHelper.getDeviceId(context);
        }

        // An empty or placeholder id is never sent. The attempt is retried later with a freshly
        // reset delay series.
        if (TextUtils.isEmpty(thisDeviceId)) {
            ChannelLog.info(TAG, "upload end, failed, empty device id: " + thisDeviceId);
            retryBackoff.reset();
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, retryBackoff.next());
            return;
        } else if ("illegal_device_id".equals(thisDeviceId)) {
            ChannelLog.info(TAG, "upload end, failed, illegal device id: " + thisDeviceId);
            retryBackoff.reset();
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, retryBackoff.next());
            return;
        }

        // Same prefs file that saveWearVersionInfo and savePhoneVersionInfo write, so the peer's
        // data received there feeds this method.
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        long lastUploadTime = sp.getLong("last_upload_time", 0);
        long interval = System.currentTimeMillis() - lastUploadTime;
        // 0 means no stored time. Example: a stored time 240000 ms old gives a retry in 600000 -
        // 240000 = 360000 ms (6 min).
        if (lastUploadTime != 0 && interval < UPLOAD_INTERVAL) {
            ChannelLog.info(TAG, "upload end, failed, interval too short: " + interval);
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, UPLOAD_INTERVAL - interval);
            return;
        }

        String oldPeerId = sp.getString("peer_node_id", null);
        CompanionInfoUtil companionInfoUtil = new CompanionInfoUtil(context);
        String newPeerId;
        if (deviceType.isWatchDevice()) {
            newPeerId = companionInfoUtil.getDeviceId();
        } else {
            newPeerId = ChannelHandler.getInstance().getPeerId();
        }
        boolean needUpload = false;
        // Triggers only for a non-empty id that differs from the stored one, so a missing peer
        // never forces an upload.
        if (!TextUtils.isEmpty(newPeerId) && !TextUtils.equals(oldPeerId, newPeerId)) {
            needUpload = true;
            ChannelLog.info(TAG, "upload, peerId changed, old:" + oldPeerId + ", new: " + newPeerId);
        }

        // Defaults to true, so the first run with empty prefs always uploads.
        boolean basicInfoChanged = sp.getBoolean("basic_info_changed", true);
        if (basicInfoChanged) {
            needUpload = true;
            ChannelLog.info(TAG, "upload, basic info changed");
        }

        // -1/-1 marks "no stored location". A real fix at exactly (-1, -1) would be treated the
        // same. Floats keep about 7 digits, which is far finer than the 2 km threshold.
        double oldLongitude = sp.getFloat("longitude", (float) -1.0);
        double oldLatitude = sp.getFloat("latitude", (float) -1.0);
        FusedLocationInfo sysLocation = LocationServiceStub.loadLastInfo(context);
        GeoPoint newLoc = null;
        if (null != sysLocation) {
            newLoc = new GeoPoint(sysLocation.getLatitude(), sysLocation.getLongitude());
            // Compared and stored in the converted form, so the old and new points are in the same
            // coordinate system.
            newLoc = GeoUtil.convertGCJToBaidu(newLoc);
            if (oldLatitude == -1 && oldLongitude == -1) {
                needUpload = true;
                ChannelLog.info(TAG, "upload, location changed");
            } else {
                float[] results = new float[1];
                Location.distanceBetween(oldLatitude, oldLongitude, newLoc.getLat(), newLoc.getLng(), results);
                // Moves under 2000 m are ignored to avoid uploading on small drifts.
                if (results[0] >= 2000) {
                    needUpload = true;
                    ChannelLog.info(TAG, "upload, location changed");
                }
            }
        }

        ChannelLog.info(TAG, "upload, needUpload: " + needUpload);
        if (!needUpload) {
            ChannelLog.info(TAG, "upload end, needUpload: false");
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, UPLOAD_INTERVAL);
            return;
        }

        ChannelLog.info(TAG, "upload, start upload");

        final UploadRequest deviceInfo = new UploadRequest();
        VersionInfo versionInfo = new VersionInfo();
        String model = null, version = null, version_channel = null, os = null;
        String peerModel = null, peerVersion = null, peerOs = null;
        // "wear" fields always describe the watch and "phone" fields the phone, whichever side
        // runs this. Other device types leave everything null, which is sent as "".
        switch (deviceType) {
            case WATCH_ANDROID:
                model = Build.MODEL;
                version = SystemPropertyUtils.get("ticwear.version.name", "");
                version_channel = SystemPropertyUtils.get("ticwear.version.channel", "");
                os = "Android";
                peerModel = sp.getString("phone_model", "");
                peerVersion = sp.getString("phone_version", "");
                peerOs = sp.getString("phone_os", "");
                break;
            case WATCH_IOS:
                model = Build.MODEL;
                version = SystemPropertyUtils.get("ticwear.version.name", "");
                version_channel = SystemPropertyUtils.get("ticwear.version.channel", "");
                os = "Android";
                peerModel = companionInfoUtil.getModel();
                peerVersion = "";
                peerOs = "iOS";
                break;
            case PHONE_ANDROID:
                // On the phone the watch's values come only from prefs filled by onDataChanged.
                // They stay "" until the watch has published.
                model = sp.getString("wear_model", "");
                version = sp.getString("wear_version", "");
                version_channel = sp.getString("wear_version_channel", "");
                os = sp.getString("wear_os", "");
                peerModel = Build.MODEL;
                peerVersion = getAppVersionName();
                peerOs = "Android";
                break;
            default:
                break;
        }
        // emptyIfNull keeps every string field non-null before serialization.
        versionInfo.wearModel = emptyIfNull(model);
        versionInfo.wearVersion = emptyIfNull(version);
        versionInfo.wearVersionChannel = emptyIfNull(version_channel);
        versionInfo.wearOs = emptyIfNull(os);
        versionInfo.phoneModel = emptyIfNull(peerModel);
        versionInfo.phoneVersion = emptyIfNull(peerVersion);
        versionInfo.phoneOs = emptyIfNull(peerOs);
        versionInfo.peerId = emptyIfNull(newPeerId);

        LocationInfo locationInfo = null;

        if (null != sysLocation) {
            locationInfo = new LocationInfo();
            locationInfo.country = emptyIfNull(sysLocation.getCountry());
            locationInfo.province = emptyIfNull(sysLocation.getProvince());
            locationInfo.city = emptyIfNull(sysLocation.getCity());
            locationInfo.county = emptyIfNull(sysLocation.getCounty());
            locationInfo.address = emptyIfNull(sysLocation.getAddress());
            locationInfo.detailAddress = emptyIfNull(sysLocation.getAddress());
            if (null != newLoc) {
                locationInfo.latitude = newLoc.getLat();
                locationInfo.longitude = newLoc.getLng();
            }
        }
        deviceInfo.deviceId = emptyIfNull(thisDeviceId);
        // Wire value is 1 for any watch type and 0 otherwise.
        deviceInfo.deviceType = deviceType.isWatchDevice() ? 1 : 0;
        deviceInfo.versionInfo = versionInfo;
        deviceInfo.locationInfo = locationInfo;
        // null covers any non-200 status, I/O error or unparsable body.
        JSONObject result = HttpUtils.postRequest(REQUEST_URL, UploadRequest.toByteArray(deviceInfo));
        if (result == null) {
            ChannelLog.info(TAG, "upload end, failed, http failed, " + deviceInfo);
            handler.sendEmptyMessageDelayed(MSG_UPLOAD, retryBackoff.next());
            return;
        }
        ChannelLog.info(TAG, "upload, result" + result.toString());
        try {
            int statusCode = result.getInt("statusCode");
            // Only statusCode 0 counts as success. The values saved here become the baseline the
            // next pass compares against.
            if (statusCode == 0) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("wear_model", versionInfo.wearModel);
                editor.putString("wear_version", versionInfo.wearVersion);
                editor.putString("wear_version_channel", versionInfo.wearVersionChannel);
                editor.putString("wear_os", versionInfo.wearOs);
                editor.putString("phone_model", versionInfo.phoneModel);
                editor.putString("phone_version", versionInfo.phoneVersion);
                editor.putString("phone_os", versionInfo.phoneOs);
                editor.putString("peer_node_id", versionInfo.peerId);
                editor.putBoolean("basic_info_changed", false);
                // Without a fix the stored location stays as it was, so the next fix is compared
                // to the last uploaded one.
                if (locationInfo != null) {
                    editor.putFloat("latitude", (float) locationInfo.latitude);
                    editor.putFloat("longitude", (float) locationInfo.longitude);
                }
                editor.apply();

                retryBackoff.reset();
                handler.sendEmptyMessageDelayed(MSG_UPLOAD, UPLOAD_INTERVAL);
                ChannelLog.info(TAG, "upload end, success:" + deviceInfo);
            } else {
                ChannelLog.info(TAG, "upload end, failed, result:" + result + " deviceInfo：" + deviceInfo);
                handler.sendEmptyMessageDelayed(MSG_UPLOAD, retryBackoff.next());
            }
        } catch (JSONException e) {
            ChannelLog.info(TAG, "upload end, parse result failed, no status_code, " + result.toString(), e);
        }
    }

    private String emptyIfNull(String str) {
        return (null == str) ? "" : str;
    }

    /**
     * Returns "" if the package cannot be found.
     */
    private String getAppVersionName() {
        PackageManager pkgMgr = context.getPackageManager();
        String versionName;
        try {
            versionName = pkgMgr.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
            ChannelLog.info(TAG, "Package not found, package=" + context.getPackageName());
        }

        return versionName;
    }

    private void sendLocalVersionInfo() {
        switch (deviceType) {
            case WATCH_ANDROID:
                sendWearVersionInfo(
                        Build.MODEL,
                        SystemPropertyUtils.get("ticwear.version.name", ""),
                        SystemPropertyUtils.get("ticwear.version.channel", ""),
                        "Android");
                break;
            case PHONE_ANDROID:
                sendPhoneVersionInfo(
                        Build.MODEL,
                        getAppVersionName(),
                        "Android");
                break;
            default:
                break;
        }
    }

    /**
     * Only the wear fields are filled; the phone fields keep their defaults. The receiving phone
     * reads only the wear fields.
     */
    private void sendWearVersionInfo(String model, String version, String versionChannel, String os) {
        PutDataRequest request = PutDataRequest.create(WATCH_VERSION_DATA_ITEM_PATH);

        VersionInfo versionInfo = new VersionInfo();
        versionInfo.wearModel = model;
        versionInfo.wearVersion = version;
        versionInfo.wearVersionChannel = versionChannel;
        versionInfo.wearOs = os;
        request.setData(VersionInfo.toByteArray(versionInfo));

        request.setUrgent();

        try {
            DataItemService.getInstance().putDataItem(
                    DataTargetFactory.create(context, context.getPackageName()), request);
        } catch (PackageManager.NameNotFoundException e) {
            ChannelLog.info(TAG, "package not found", e);
        }
    }

    private void sendPhoneVersionInfo(String model, String version, String os) {
        PutDataRequest request = PutDataRequest.create(PHONE_VERSION_DATA_ITEM_PATH);

        VersionInfo versionInfo = new VersionInfo();
        versionInfo.phoneModel = model;
        versionInfo.phoneVersion = version;
        versionInfo.phoneOs = os;
        request.setData(VersionInfo.toByteArray(versionInfo));

        request.setUrgent();

        try {
            DataItemService.getInstance().putDataItem(
                    DataTargetFactory.create(context, context.getPackageName()), request);
        } catch (PackageManager.NameNotFoundException e) {
            ChannelLog.info(TAG, "package not found", e);
        }
    }

    @Override
    public void onDataChanged(DataChangedEvent event) {
        for (DataEvent dataEvent : event) {
            // Events of type 2 carry no version data to store and are skipped.
            if (dataEvent.getType() == 2) {
                continue;
            }

            DataItem dataItem = dataEvent.getDataItem();
            if (null == dataItem) {
                continue;
            }

            if (WATCH_VERSION_DATA_ITEM_PATH.equals(dataItem.getUri().getPath())) {
                try {
                    VersionInfo versionInfo = VersionInfo.parseFrom(dataItem.getData());
                    saveWearVersionInfo(versionInfo.wearModel, versionInfo.wearVersion,
                            versionInfo.wearVersionChannel, versionInfo.wearOs);
                } catch (InvalidProtocolBufferNanoException e) {
                    ChannelLog.error(TAG, "Parse data item failed, uri:" + dataItem.getUri(), e);
                }
            } else if (PHONE_VERSION_DATA_ITEM_PATH.equals(dataItem.getUri().getPath())) {
                try {
                    VersionInfo versionInfo = VersionInfo.parseFrom(dataItem.getData());
                    savePhoneVersionInfo(versionInfo.phoneModel, versionInfo.phoneVersion, versionInfo.phoneOs);
                } catch (InvalidProtocolBufferNanoException e) {
                    ChannelLog.error(TAG, "Parse data item failed, uri:" + dataItem.getUri(), e);
                }
            }
        }
    }

    /**
     * Only differing keys are written. basic_info_changed is raised only on a real change, so an
     * identical re-send does not trigger an upload.
     */
    private void saveWearVersionInfo(String model, String version, String versionChannel, String os) {
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        boolean changed = false;
        SharedPreferences.Editor editor = sp.edit();
        String oldModel = sp.getString("wear_model", "");
        String oldVersion = sp.getString("wear_version", "");
        String oldVersionChannel = sp.getString("wear_version_channel", "");
        String oldOs = sp.getString("wear_os", "");
        if (!TextUtils.equals(oldModel, model)) {
            changed = true;
            editor.putString("wear_model", model);
        }
        if (!TextUtils.equals(oldVersion, version)) {
            changed = true;
            editor.putString("wear_version", version);
        }
        if (!TextUtils.equals(oldVersionChannel, versionChannel)) {
            changed = true;
            editor.putString("wear_version_channel", versionChannel);
        }
        if (!TextUtils.equals(oldOs, os)) {
            changed = true;
            editor.putString("wear_os", os);
        }
        if (changed) {
            editor.putBoolean("basic_info_changed", true);
            editor.apply();
        }
    }

    private void savePhoneVersionInfo(String model, String version, String os) {
        boolean changed = false;
        SharedPreferences sp = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        String oldModel = sp.getString("phone_model", "");
        String oldVersion = sp.getString("phone_version", "");
        String oldOs = sp.getString("phone_os", "");
        if (!TextUtils.equals(oldModel, model)) {
            changed = true;
            editor.putString("phone_model", model);
        }
        if (!TextUtils.equals(oldVersion, version)) {
            changed = true;
            editor.putString("phone_version", version);
        }
        if (!TextUtils.equals(oldOs, os)) {
            changed = true;
            editor.putString("phone_os", os);
        }
        if (changed) {
            editor.putBoolean("basic_info_changed", true);
            editor.apply();
        }
    }

    /**
     * Last connectivity state seen. Only a change from disconnected to connected posts an upload.
     */
    private boolean networkConnected;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (NetworkUtils.isNetworkConnected(context)) {
            if (!networkConnected) {
                // A fresh connection restarts the retry series and uploads at once instead of
                // waiting out a long delay.
                retryBackoff.reset();
                handler.sendEmptyMessage(MSG_UPLOAD);
            }
            networkConnected = true;
        } else {
            networkConnected = false;
        }
    }

    class UploadHandler extends Handler {

        public UploadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPLOAD:
                    ChannelLog.info(TAG, "handle upload message");
                    // Dropping queued duplicates keeps at most one upload chain scheduled, however
                    // many paths posted MSG_UPLOAD.
                    removeMessages(MSG_UPLOAD);
                    uploadDeviceInfo();
                    return;
                case MSG_SET_LOCAL_VERSION:
                    ChannelLog.info(TAG, "handle set message");
                    removeMessages(MSG_SET_LOCAL_VERSION);
                    sendLocalVersionInfo();
                    return;
            }
        }
    }
}
