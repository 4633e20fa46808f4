/*
 * Static registry for the location API. It holds a key naming the API, a builder that creates a
 * LocationApiClient from a context, looper and connection callbacks, and the Api object pairing
 * builder with key. It also exposes shared LocationProvider and SettingsApi instances.
 */
package companion.misc;

import android.content.Context;
import android.os.Looper;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * Entry point for the location services API.
 */
public class LocationServices {

    public static final Api.Key<LocationApiClient> locationApiKey =
            new Api.Key<LocationApiClient>("LocationServices.API");
    private static final Api.Builder<LocationApiClient> builder = new Api.Builder() {
        @Override
        public int getPriority() {
            // Fixed priority, two below the int maximum.
            return Integer.MAX_VALUE - 2;
        }

        /* package */
        LocationApiClient createLocationClient(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks, TorsazoApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            return new LocationApiClient(context, looper, callbacks, onConnectionFailedListener);
        }

        @Override
        public Api.Connection build(Context context, Looper looper, TorsazoApiClient.ConnectionCallbacks callbacks, TorsazoApiClient.OnConnectionFailedListener onConnectionFailedListener) {
            // Delegates to createLocationClient, so each build returns a new LocationApiClient.
            return createLocationClient(context, looper, callbacks, onConnectionFailedListener);
        }
    };
    public static final Api api = new Api(builder, locationApiKey);

    /**
     * One fetcher shared by all callers; each call to it can block for up to one second.
     */
    public static final LocationProvider locationFetcher = new SyncLocationFetcher();

    public static final SettingsApi settingsApi = new SettingsApiImpl();
}
