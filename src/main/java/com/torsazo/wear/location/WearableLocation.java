/*
 * Builds a street-level address string from the Address carried in a Location's extras, fetched
 * over the wearable client's shared API client. The last string built is kept in a static field,
 * returned when the wearable client is disconnected and whenever a lookup yields no address.
 */
package com.torsazo.wear.location;

import android.location.Address;
import android.location.Location;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.location.i;
import com.torsazo.wear.client.WearableClient;

public class WearableLocation {
    private static final String ADDRESS_INFO = "address_info";
    /**
     * Shared cache of the last built address; null until the first successful lookup.
     */
    private static String mPreAddress = null;

    public static String getLocation() {
        String address = null;
        // When disconnected no client call is made, so the result is the cached address, possibly
        // null.
        if (WearableClient.getInstance().isConnected()) {
            address = getLocationByMMS();
        } else {
            address = mPreAddress;
        }
        return address;
    }

    private static String getLocationByMMS() {
        String location = null;
        TorsazoApiClient client = WearableClient.getInstance().getSharedClient();
        if (client != null && client.isConnected()) {
            Location loc = i.c.a(client);
            // An address is built only when the Location, its extras and the Address under
            // address_info are all non-null; otherwise the cache stays as it was.
            if (loc != null && loc.getExtras() != null) {
                Address address = loc.getExtras().getParcelable(ADDRESS_INFO);
                if (address != null) {
                    String street1 = address.getSubLocality();
                    String street2 = address.getThoroughfare();
                    String street3 = address.getSubThoroughfare();

                    // Joins sub-locality, thoroughfare and sub-thoroughfare with no separator,
                    // skipping nulls; if all three are null the result is an empty string, which
                    // still replaces the cache.
                    StringBuilder sb = new StringBuilder();
                    if (street1 != null) {
                        sb.append(street1);
                    }
                    if (street2 != null) {
                        sb.append(street2);
                    }
                    if (street3 != null) {
                        sb.append(street3);
                    }
                    location = sb.toString();
                    mPreAddress = location;
                }
            }
        }
        // Returns the cache rather than location, so a failed lookup yields the previous address
        // instead of null.
        return mPreAddress;
    }
}
