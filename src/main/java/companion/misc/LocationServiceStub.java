/*
 * Per-package Binder service that serves the last known location and keeps two kinds of
 * subscriber: listener binders and PendingIntents. New fixes enter through saveLocation, called
 * from reportAddress or from LocationDataListener. saveLocation stores an encoded record in shared
 * preferences, caches it in the static lastInfo and queues a LocationNotifier on a single-thread
 * executor. The notifier walks every live stub in LocationService's listener map, and each stub
 * pushes the fix to its listener binders and its PendingIntents. Registering adds a fused request
 * keyed by package name, which is removed once the stub has neither listeners nor intents.
 * lastInfo, lastSentInfo, fusedListener and the executor are static and shared by all stubs.
 */
package companion.misc;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.location.LocationService;
import com.torsazo.android.location.internal.LocationRequestInternal;
import com.torsazo.android.wearable.PutDataRequest;
import com.torsazo.wear.location.FusedLocationInfo;
import com.torsazo.wear.location.FusedLocationListener;
import com.torsazo.wear.location.FusedLocationRequest;
import com.torsazo.wear.util.GeoPoint;
import com.torsazo.wear.util.GeoUtil;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationServiceStub extends LocationServiceApi.Stub implements LocationListener2 {

    /**
     * Gates the ChannelLog debug calls below.
     */
    private static final boolean debug = DebugConfig.DEBUG;

    /**
     * Shared by every stub. Whatever was last passed to setFusedListener goes to
     * TorsazoLocationClient on each add and remove.
     */
    private static FusedLocationListener fusedListener;

    /**
     * The keys double as the set of registered listener binders: onLocationChanged notifies every
     * key, and putIfAbsent uses them to detect a repeat registration.
     */
    private final ConcurrentHashMap<IBinder, IBinder.DeathRecipient> deathRecipients =
            new ConcurrentHashMap<IBinder, IBinder.DeathRecipient>();

    private static final String TAG = "LocationServiceStub";

    private static final String TIC_LOCATION = "tic_location";

    /**
     * One worker thread runs the notifications one at a time, in submission order.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Cache of the latest fix, written under lock by saveLocation and filled lazily from
     * preferences by the loaders. It is null until one of these succeeds.
     */
    private static FusedLocationInfo lastInfo = null;

    /**
     * Last fix forwarded to the data layer, used as the reference point for the 200 m threshold in
     * reportAddress.
     */
    private static FusedLocationInfo lastSentInfo = null;

    private static final Object lock = new Object();

    private LocationService locationService;

    private String packageName;

    /**
     * A queue rather than a set, so the same PendingIntent added twice is sent twice, and one
     * removal drops only one copy.
     */
    private ConcurrentLinkedQueue<PendingIntent> pendingIntents = new ConcurrentLinkedQueue<PendingIntent>();

    public LocationServiceStub(LocationService locationService, String packageName) {
        this.packageName = packageName;
        this.locationService = locationService;
        Log.i("LocationServiceStub", "LocationServiceStub");
    }

    public static void setFusedListener(FusedLocationListener fusedListener) {
        LocationServiceStub.fusedListener = fusedListener;
    }

    /**
     * Requires a non-null info. Fields and the extras bundle are copied first, then latitude and
     * longitude are overwritten with the converted point. The extras therefore keep the info's
     * text and metadata, while the coordinates are the converted ones. The provider is always
     * labelled GPS whatever the source.
     */
    public static Location toLocation(FusedLocationInfo info) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(info.getLatitude());
        location.setLongitude(info.getLongitude());
        location.setAccuracy(info.getAccuracy());
        location.setAltitude(info.getAltitude());
        location.setBearing(info.getBearing());
        location.setSpeed(info.getSpeed());
        Bundle extra = new Bundle();
        extra.putLong("BUNDLE_CREATE_TIME_KEY", info.getCreateTime());
        extra.putString("BUNDLE_ADDRESS_KEY", info.getAddress());
        extra.putString("BUNDLE_CITY_KEY", info.getCity());
        extra.putString("BUNDLE_COUNTRY_KEY", info.getCountry());
        extra.putString("BUNDLE_COUNTY_KEY", info.getCounty());
        extra.putByte("BUNDLE_CONFIDENCE_KEY", info.getConfidence());
        extra.putString("BUNDLE_PROVINCE_KEY", info.getProvince());
        extra.putByte("BUNDLE_TYPE_KEY", info.getType());

        location.setExtras(extra);

        // convert GeoPoint in China to Earth GPS
        GeoPoint chGeo = new GeoPoint(info.getLatitude(), info.getLongitude());

        GeoPoint egpsGeo= GeoUtil.convertMarsGeoToGPS(chGeo);

        location.setLatitude(egpsGeo.getLat());
        location.setLongitude(egpsGeo.getLng());

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "(Earth) Lat " + location.getLatitude() + " Lon " + location.getLongitude());
        }

        return location;
    }


    /**
     * The whole save runs under lock, so concurrent saves cannot interleave the preference write
     * and the cache update. apply() writes to disk asynchronously.
     */
    public static void saveLocation(FusedLocationInfo info, Context context) {
        synchronized (lock) {
            SharedPreferences sp = context.getSharedPreferences(
                    "torsazo_location_service",
                    Context.MODE_PRIVATE);
            String encoded = encodeInfo(info);
            sp.edit().putString(TIC_LOCATION, encoded).apply();
            lastInfo = info;

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "saveAddress(Mars) " + encoded);
            }

            // The notifier reads lastInfo when it runs, not when it is queued. If another save
            // happens in between, it delivers the newer fix.
            executor.submit(new LocationNotifier(context));
        }
    }

    /**
     * Writes 14 comma-separated fields, each followed by a comma, so the string ends with one.
     * Null text fields become the word "null". The field order must stay in step with decodeInfo,
     * and text fields must not contain commas, or every later field shifts.
     */
    public static String encodeInfo(FusedLocationInfo info) {
        StringBuffer sb = new StringBuffer();
        sb.append(info.getLatitude()).append(",");
        sb.append(info.getLongitude()).append(",");
        sb.append(info.getAltitude()).append(",");
        sb.append(info.getAccuracy()).append(",");
        sb.append(info.getAddress()).append(",");
        sb.append(info.getBearing()).append(",");
        sb.append(info.getCity()).append(",");
        sb.append(info.getCountry()).append(",");
        sb.append(info.getCounty()).append(",");
        sb.append(info.getConfidence()).append(",");
        sb.append(info.getCreateTime()).append(",");
        sb.append(info.getSpeed()).append(",");
        sb.append(info.getProvince()).append(",");
        sb.append(info.getType()).append(",");
        return sb.toString();
    }

    /**
     * String.split drops the trailing empty element, leaving 14 parts. Too few parts, or any value
     * that does not parse, is caught and gives null. An empty string splits to a single empty
     * part, fails parseDouble and also yields null. Text stored as "null" comes back as that word,
     * not as a null reference.
     */
    private static FusedLocationInfo decodeInfo(String encoded) {
        String[] parts = encoded.split(",");

        FusedLocationInfo info = new FusedLocationInfo();

        try {
            int cursor = 0;
            info.setLatitude(Double.parseDouble(parts[cursor++]));
            info.setLongitude(Double.parseDouble(parts[cursor++]));
            info.setAltitude(Double.parseDouble(parts[cursor++]));
            info.setAccuracy(Float.parseFloat(parts[cursor++]));
            info.setAddress(parts[cursor++]);
            info.setBearing(Float.parseFloat(parts[cursor++]));
            info.setCity(parts[cursor++]);
            info.setCountry(parts[cursor++]);
            info.setCounty(parts[cursor++]);
            info.setConfidence(Byte.parseByte(parts[cursor++]));
            info.setCreateTime(Long.parseLong(parts[cursor++]));
            info.setSpeed(Float.parseFloat(parts[cursor++]));
            info.setProvince(parts[cursor++]);
            info.setType(Byte.parseByte(parts[cursor++]));
        } catch (Exception e) {
            Log.i("LocationServiceStub", "Exception: " + e);
            return null;
        }

        return info;
    }

    /**
     * Loads from preferences only while the cache is empty. A failed decode leaves it null, so the
     * next call tries again.
     */
    public static FusedLocationInfo loadLastInfo(Context context) {
        synchronized (lock) {
            if (lastInfo == null) {
                SharedPreferences sp = context.getSharedPreferences(
                        "torsazo_location_service",
                        Context.MODE_PRIVATE);
                String encoded = sp.getString(TIC_LOCATION, "");
                lastInfo = decodeInfo(encoded);
            }

            return lastInfo;
        }

    }


    /**
     * Priority 105 is not 100, 102 or 104, so it needs coarse permission; a missing permission
     * throws SecurityException to the caller. With nothing stored or decodable, an empty
     * passive-provider Location is returned instead of null.
     */
    @Override
    public Location getLastLocation() {
        if(!checkPermission(locationService, 105)) {
            return new Location(LocationManager.PASSIVE_PROVIDER);
        } else {
            synchronized (lock) {
                if (lastInfo == null) {
                    SharedPreferences sp = locationService.getSharedPreferences(
                            "torsazo_location_service",
                            Context.MODE_PRIVATE);
                    String encoded = sp.getString(TIC_LOCATION, "");
                    lastInfo = decodeInfo(encoded);

                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "getLastAddress(Mars) " + encoded);
                    }
                }

                if (lastInfo == null) {
                    return new Location(LocationManager.PASSIVE_PROVIDER);
                }

                return LocationServiceStub.toLocation(lastInfo);
            }
        }
    }


    ///////////////////////////////////
    //Location Request with PendingIntent

    void addIntentConfig(LocationRequestInternal request) {

        // The fused request is identified by pid "MMS" plus the package name. Casting the long
        // interval to int wraps values above Integer.MAX_VALUE.
        FusedLocationRequest fusedRequest = new FusedLocationRequest();
        fusedRequest.setPid("MMS");
        fusedRequest.setId(packageName);
        fusedRequest.setPriority(request.getPriority());
        fusedRequest.setInterval((int)request.getInterval());

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "addConfigToLocationServiceByIntent "+ fusedRequest.getPid()+" "+ fusedRequest.getId()+" "+ fusedRequest.getPriority()+" "+ fusedRequest.getInterval());
        }

        TorsazoLocationClient.getInstance().updateRequest(fusedRequest,fusedListener);
    }

    // will remove Config for fused app
    void removeIntentConfig() {

        // Only pid and id are set, because they alone identify the request to remove.
        FusedLocationRequest fusedRequest = new FusedLocationRequest();
        fusedRequest.setPid("MMS");
        fusedRequest.setId(packageName);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeConfigToLocationServiceByIntent"+ fusedRequest.getPid()+" "+ fusedRequest.getId());
        }

        TorsazoLocationClient.getInstance().removeRequest(fusedRequest, this.fusedListener);
    }



    //////////////////////////////////
    //Location Request with Listener


    void addListenerConfig(LocationRequestInternal request) {

        // Builds the same request as addIntentConfig, so listener and intent registrations of one
        // package share the pid/id pair.
        FusedLocationRequest fusedRequest = new FusedLocationRequest();
        fusedRequest.setPid("MMS");
        fusedRequest.setId(packageName);
        fusedRequest.setPriority(request.getPriority());
        fusedRequest.setInterval((int)request.getInterval());
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "addConfigToLocationServiceByListenr "+ fusedRequest.getPid()+" "+ fusedRequest.getId()+" "+ fusedRequest.getPriority()+" "+ fusedRequest.getInterval());
        }

        TorsazoLocationClient.getInstance().updateRequest(fusedRequest,fusedListener);
    }

    // will remove Config for fused app
    void removeListenerConfig() {

        // Identifies the request by the same pid and package id used when it was added.
        FusedLocationRequest fusedRequest = new FusedLocationRequest();
        fusedRequest.setPid("MMS");
        fusedRequest.setId(packageName);
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeConfigToLocationServiceByListener"+ fusedRequest.getPid()+" "+ fusedRequest.getId());
        }

        TorsazoLocationClient.getInstance().removeRequest(fusedRequest, this.fusedListener);
    }

    @Override
    public void requestIntentUpdates(LocationCallback callback, LocationRequestInternal request, PendingIntent
            callbackIntent) throws RemoteException {
        // Permission is checked against the request priority. Without it a SecurityException
        // propagates, no intent is stored and the callback is not called.
        if (checkPermission(locationService, request.getPriority())) {
            // add fusedListenerConfig
            addIntentConfig(request);
            pendingIntents.add(callbackIntent);
            callback.onStatusChanged(Status.ST_SUCCESS);
        }
    }

    @Override
    public void requestListenerUpdates(LocationCallback callback,
                                       LocationRequestInternal request,
                                       LocationListener2 listener)
            throws RemoteException {
        Logger.info("LocationServiceStub", "addLocationUpdatesListener");
        // A failed permission check throws before any fused config or listener entry is created.
        if (checkPermission(locationService, request.getPriority())) {
            // add fusedListenerConfig
            addListenerConfig(request);
            // From here until the finally, Binder.getCallingUid and getCallingPid return this
            // process's own identity. The permission check inside getLastLocation below therefore
            // sees this process, not the client.
            long ident = Binder.clearCallingIdentity();
            try {
                IBinder binder = listener.asBinder();

                if (debug) {
                    ChannelLog.debug(TAG, "add listener: " + binder);
                }

                // The watcher is registered as the death recipient for the listener's binder and
                // is also the map value later used to unlink.
                BinderDeathWatcher watcher = new BinderDeathWatcher(this, listener);

                // A null return means this binder was not registered yet. An existing key means a
                // repeat registration: it gets status 4001, and the fused config added above stays
                // in place.
                if (deathRecipients.putIfAbsent(binder, watcher) == null) {
                    try {
                        binder.linkToDeath(watcher, 0);
                        callback.onStatusChanged(Status.ST_SUCCESS);
                        // Every priority except 100 receives the current last location right away,
                        // before any new fix arrives.
                        if (request.getPriority() != 100) {
                            listener.onLocationChanged(getLastLocation());
                        }
                    } catch (RemoteException e) {
                        // Reached if linkToDeath fails or a callback throws RemoteException.
                        // Removing the entry keeps the map holding only linked binders, and status
                        // 13 is reported.
                        Logger.error(TAG, "addListener error for " + listener, e);
                        deathRecipients.remove(binder);
                        callback.onStatusChanged(
                                new Status(13));
                    }
                } else {
                    //repeat add
                    callback.onStatusChanged(new Status(4001));
                }
            } catch (Exception e) {
                // Any other failure reports status 8; the finally still restores the caller
                // identity.
                Logger.error(TAG, "addListener error", e);
                callback.onStatusChanged(
                        new Status(8));
            } finally {
                Binder.restoreCallingIdentity(ident);
            }
        }
    }

    @Override
    public void removeLocationListener(LocationCallback callback, LocationListener2 listener) throws RemoteException {
        // Works without a permission check and reports status 0 if the listener was registered, or
        // 4002 if it was not.
        Logger.info(TAG, "removeLocationListener");

        long ident = Binder.clearCallingIdentity();
        try {
            IBinder binder = listener.asBinder();

            if (debug) {
                ChannelLog.debug(TAG, "remove listener: " + binder);
            }

            IBinder.DeathRecipient recipient = deathRecipients.remove(binder);

            // Checked after the removal, so the fused config goes away when this was the last
            // subscriber. It also goes away when both collections were already empty.
            if (deathRecipients.isEmpty() && pendingIntents.isEmpty()) {
                //remove config
                this.removeListenerConfig();
            }

            // Only a binder that was in the map was linked, so unlinking is limited to that case.
            if (recipient != null) {
                binder.unlinkToDeath(recipient, 0);
            }

            callback.onStatusChanged(new Status(
                    recipient != null ? 0 : 4002));
        } catch (Exception e) {
            Logger.error(TAG, "removeListener error", e);
            callback.onStatusChanged(new Status(8));
        } finally {
            Binder.restoreCallingIdentity(ident);
        }
    }

    @Override
    public void removeIntentUpdates(LocationCallback callback, PendingIntent callbackIntent) throws RemoteException {
        // Removes at most one entry equal to the given intent. The result is reported as success
        // even when nothing matched.
        pendingIntents.remove(callbackIntent);
        if (deathRecipients.isEmpty() && pendingIntents.isEmpty()) {
            removeIntentConfig();
        }
        callback.onStatusChanged(Status.ST_SUCCESS);
    }

    /**
     * Writes eight fields separated by commas, with no trailing comma, and null parts become
     * "null". The layout must match stringToAddress. For example, parts A to F with 39.9 and 116.4
     * give "A,B,C,D,E,F,39.9,116.4".
     */
    public static String addressToString(Address address) {
        StringBuffer sb = new StringBuffer();
        sb.append(address.getCountryName()).append(",");
        sb.append(address.getAdminArea()).append(",");
        sb.append(address.getLocality()).append(",");
        sb.append(address.getSubLocality()).append(",");
        sb.append(address.getThoroughfare()).append(",");
        sb.append(address.getSubThoroughfare()).append(",");
        sb.append(address.getLatitude()).append(",");
        sb.append(address.getLongitude());
        return sb.toString();
    }

    private static Address stringToAddress(String str) {

        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Come from Data Api: " + str);
        }

        String[] parts = str.split(",");
        int cursor = 0;
        Address address = new Address(Locale.CHINA);
        address.setCountryName(parts[cursor++]);
        address.setAdminArea(parts[cursor++]);
        address.setLocality(parts[cursor++]);
        address.setSubLocality(parts[cursor++]);
        address.setThoroughfare(parts[cursor++]);
        address.setSubThoroughfare(parts[cursor++]);
        address.setLatitude(Double.valueOf(parts[cursor++]));
        address.setLongitude(Double.valueOf(parts[cursor++]));
        address.setAddressLine(0,
                new StringBuffer().append(parts[0]).
                        append(parts[1]).
                        append(parts[2]).
                        append(parts[3]).
                        append(parts[4]).
                        append(parts[5]).
                        toString());

        return address;
    }

    @Override
    public void reportAddress(LocationCallback callback, Address address) throws RemoteException {
        // Acts only when AppWhitelist.isSystemPackage accepts this stub's package. Otherwise
        // nothing is stored and the callback is never called.
        if (AppWhitelist.isSystemPackage(packageName)) {

            // Only latitude and longitude are stored, so the saved record and the notification
            // carry default values for the other fields.
            FusedLocationInfo info = new FusedLocationInfo();
            info.setLatitude(address.getLatitude());
            info.setLongitude(address.getLongitude());
            saveLocation(info, locationService);

            // only send to the data layer when moved more than 200 meters since the last send
            if (lastSentInfo == null || GeoUtil.calculateDistance(address.getLongitude(), address.getLatitude(), lastSentInfo.getLongitude(), lastSentInfo.getLatitude()) > 200.0) {
                // lastSentInfo is updated before the put, so a fix counts as sent even if
                // createAppKey throws.
                try {
                    lastSentInfo = info;

                    PutDataRequest request = PutDataRequest.create("/mms/location/set");
                    // The payload uses addressToString's format, the same format stringToAddress
                    // parses. getBytes uses the platform default charset, as does the new String
                    // call in LocationDataListener.
                    request.setData(addressToString(address).getBytes());
                    request.setUrgent();
                    DataItemService.getInstance().putDataItem(
                            DataTargetFactory.createAppKey(locationService, locationService.getPackageName()),
                            request);

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
            callback.onStatusChanged(Status.ST_SUCCESS);
        }
    }

    @Override
    public void onLocationChanged(Location location) throws RemoteException {

        // Iterating the concurrent map's keys tolerates registrations and removals made during the
        // loop.
        for (IBinder binder : deathRecipients.keySet()) {
            if (debug) {
                ChannelLog.debug(TAG, "notify binder: " + binder);
            }

            try {
                // Each failing listener is logged and skipped, so the remaining listeners are
                // still notified.
                LocationListenerStub.asInterface(binder).onLocationChanged(location);
            } catch (RemoteException e) {
                Logger.error(TAG, "notify listener error for " + binder, e);
            }
        }
    }

    /**
     * Returns true whenever it returns at all; a denied permission arrives as a SecurityException
     * from enforcePermission.
     */
    private boolean checkPermission(Context context, int priority) {
        enforcePermission(context, priority);
        return true;
    }

    /**
     * Priorities 100, 102 and 104 need fine location, and any other value needs coarse location;
     * for example, 105 takes the coarse branch. It reads the current Binder caller, so it only
     * reflects the client while the calling identity has not been cleared.
     */
    private void enforcePermission(Context context, int priority) {
        int pid = Binder.getCallingPid();
        int uid = Binder.getCallingUid();

        switch (priority) {
            case 100:
            case 102:
            case 104:
                if (context.checkPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION, pid, uid)
                        != PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Request priority " + priority +
                            " requires ACCESS_FINE_LOCATION permission.");
                }
                break;
            default:
                if (context.checkPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION, pid, uid) !=
                        PackageManager.PERMISSION_GRANTED) {
                    throw new SecurityException("Request priority " + priority +
                            " requires ACCESS_COARSE_LOCATION permission.");
                }
        }
    }

    /**
     * Returns the live map the stub itself mutates, not a copy.
     */
    public ConcurrentHashMap<IBinder, IBinder.DeathRecipient> getDeathRecipients() {
        return deathRecipients;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        if (debug) {
            ChannelLog.debug(TAG, "finalize: " + packageName);
        }
    }

    /**
     * Turns address records received from the data layer into saved fixes, which also triggers a
     * notification to all stubs.
     */
    public static class LocationDataListener implements DataApi.DataListener {

        private Context context;

        public LocationDataListener(Context context) {
            this.context = context;
        }

        @Override
        public void onDataChanged(DataChangedEvent result) {
            // Only the first event of the batch is examined. Events with no data item or of type 2
            // are ignored.
            DataEvent event = result.get(0);
            if (event.getDataItem() == null || event.getType() == 2) {
                return;
            }

            // ignore data written by this node
            String localNodeId = NodeService.getLocalNodeId();
            // Items whose URI authority is this node's id are skipped; a null local id skips
            // nothing.
            if (localNodeId != null && localNodeId.equals(event.getDataItem().getUri().getAuthority())) {
                return;
            }

            Address address;
            try {
                // A malformed record is logged and dropped instead of throwing out of the
                // listener.
                address = stringToAddress(new String(event.getDataItem().getData()));
            } catch (RuntimeException e) {
                Log.w(TAG, "Unable to parse address data: " + e);
                return;
            }

            // Only coordinates, country and city come from the address. The remaining fields keep
            // FusedLocationInfo defaults.
            FusedLocationInfo info = new FusedLocationInfo();
            info.setLatitude(address.getLatitude());
            info.setLongitude(address.getLongitude());
            info.setCountry(address.getCountryName());
            info.setCity(address.getLocality());
            LocationServiceStub.saveLocation(info, context);
        }
    }

    /**
     * Pushes the current cached fix to every live stub's listeners and PendingIntents, on the
     * executor thread.
     */
    public static class LocationNotifier implements Runnable {

        private Context context;

        public LocationNotifier(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            Map<AppKey, WeakReference<LocationServiceStub>> listeners =
                    LocationService.getListeners();

            // One Location object is built once and shared by every recipient in this pass.
            Location location = LocationServiceStub.toLocation(lastInfo);

            for (Map.Entry<AppKey, WeakReference<LocationServiceStub>> entry : listeners.entrySet()) {
                AppKey appKey = entry.getKey();
                // A cleared weak reference yields null and the entry is skipped, but it stays in
                // the map.
                LocationServiceStub stub = entry.getValue().get();
                if (debug) {
                    ChannelLog.debug(TAG, "notify location update: " + appKey + ", stub: " + stub);
                }
                if (stub != null) {
                    try {
                        //notify With Listener
                        stub.onLocationChanged(location);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }

                    //notify with Intent
                    for (PendingIntent pendingIntent : stub.pendingIntents) {
                        try {
                            Intent intent = new Intent();
                            intent.putExtra("com.google.android.location.LOCATION",location);

                            // Each send is wrapped on its own, so one failing intent does not stop
                            // the rest.
                            pendingIntent.send(context, 0, intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        }
    }


}
