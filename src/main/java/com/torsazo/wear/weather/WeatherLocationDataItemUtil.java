package com.torsazo.wear.weather;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.PutDataRequest;

import java.nio.charset.StandardCharsets;

import companion.misc.DataItem;
import companion.misc.SettingsStore;

/**
 * The user's weather cities, kept for the watch as one data item: the city names joined with ":",
 * as UTF-8 text. The code names no path for the item; this one serves both reading and writing.
 */
public class WeatherLocationDataItemUtil {
    public static final String PATH = "/weather/locations";

    /** Stores the joined list and sends it to the watch at once. */
    public static void putDataItem(TorsazoApiClient client, String locations) {
        PutDataRequest request = PutDataRequest.create(PATH);
        request.setData(locations.getBytes(StandardCharsets.UTF_8));
        request.setUrgent();
        SettingsStore.DATA_API.putDataItem(client, request);
    }

    /** The joined list the item holds; null for an item at another path or without data. */
    public static String createWeatherLocationFromDataItem(TorsazoApiClient client, DataItem item) {
        if (!PATH.equals(item.getUri().getPath()) || item.getData() == null) {
            return null;
        }
        return new String(item.getData(), StandardCharsets.UTF_8);
    }
}
