package companion.misc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.evrovan.map.loc.Coord;
import com.evrovan.map.loc.SGLocClient;
import com.evrovan.map.loc.SGLocation;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The phone's location, from the map vendor's SDK (SGLocClient, net locate, GCJ-02). It keeps the
 * last fix; a failed locate keeps the one before.
 */
public class LocationService2 {
    private static final String TAG = "LocationService2";
    static final long REFRESH_INTERVAL = 30 * 60 * 1000L;

    public interface LocationListener {
        void onLocationChanged(LocationValue location);
    }

    /** A fix: the raw Location, its address and a "latitude,longitude" text. */
    public static class LocationValue {
        private final Location rawLocation;
        private final String address;
        private final String value;

        LocationValue(Location rawLocation, String address, String value) {
            this.rawLocation = rawLocation;
            this.address = address;
            this.value = value;
        }

        public Location getRawLocation() {
            return rawLocation;
        }

        public String getAddress() {
            return address;
        }

        public String getValue() {
            return value;
        }
    }

    private static final LocationService2 INSTANCE = new LocationService2();

    private final List<LocationListener> listeners = new CopyOnWriteArrayList<LocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile LocationValue location = new LocationValue(new Location(""), "", "");
    private Context context;
    private SGLocClient client;
    private boolean watching = false;

    public static LocationService2 getInstance() {
        return INSTANCE;
    }

    private LocationService2() {
    }

    /** Sets up the SDK client; a second call with the same application does nothing. */
    public synchronized void init(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context) {
            return;
        }
        if (client != null) {
            client.release();
        }
        context = app;
        client = new SGLocClient(app);
        client.setCoordinate(Coord.GCJ02);
        client.setStrategy(SGLocClient.STRATEGY_NET);
    }

    public void addListener(LocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(LocationListener listener) {
        listeners.remove(listener);
    }

    public void requestLocation() {
        locate(false);
    }

    public LocationValue getLocation() {
        return location;
    }

    /** Locates again whenever the phone joins a network, until stopWatching. */
    public synchronized void startWatching() {
        if (context == null || watching) {
            return;
        }
        watching = true;
        context.registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public synchronized void stopWatching() {
        if (watching) {
            watching = false;
            context.unregisterReceiver(networkReceiver);
        }
    }

    /** Locates now and every REFRESH_INTERVAL until cancelPeriodicRefresh. */
    public void startPeriodicRefresh() {
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    public void cancelPeriodicRefresh() {
        handler.removeCallbacks(refreshTask);
        SGLocClient c = client;
        if (c != null) {
            c.stopRepeat();
        }
    }

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            locate(true);
            handler.postDelayed(this, REFRESH_INTERVAL);
        }
    };

    private final BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isInitialStickyBroadcast() && !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
                requestLocation();
            }
        }
    };

    private void locate(boolean repeat) {
        SGLocClient c;
        synchronized (this) {
            c = client;
        }
        if (c == null) {
            Log.w(TAG, "locate before init");
            return;
        }
        c.requestLocation(repeat, sdkListener);
    }

    private final SGLocClient.LocListener sdkListener = new SGLocClient.LocListener() {
        @Override
        public void onLocation(SGLocation loc) {
            Location raw = new Location(loc.getType() == SGLocation.TYPE_GPS ? "gps" : "network");
            raw.setLatitude(loc.getLatitude());
            raw.setLongitude(loc.getLongitude());
            raw.setAccuracy(loc.getAccuracy());
            raw.setAltitude(loc.getAltitude());
            raw.setSpeed(loc.getSpeed());
            raw.setBearing(loc.getBearing());
            raw.setTime(loc.getCreateTime());
            LocationValue value = new LocationValue(raw, loc.getAddress(), loc.getLatitude() + "," + loc.getLongitude());
            location = value;
            for (LocationListener listener : listeners) {
                listener.onLocationChanged(value);
            }
        }

        @Override
        public void onError(SGLocation error) {
            Log.w(TAG, "locate failed: " + error.getErrorCode() + " " + error.getErrorMsg());
        }
    };
}
