/*
 * Contract for getting one device Location through a given API client.
 */
package companion.misc;

import android.location.Location;

import com.torsazo.android.common.api.TorsazoApiClient;

/**
 * LBS
 */
public interface LocationProvider {

    Location getLocation(TorsazoApiClient torsazoApiClient);
}
