package com.torsazo.wear.stream;

import android.os.Bundle;

import companion.misc.DataMap;

/**
 * The watch's RemoteInput answers (a DataMap of result key to text) as the Bundle that
 * RemoteInput.addResultsToIntent takes.
 */
public class RemoteInputConverter {

    /** Null for a null map; entries that are not text are left out. */
    public static Bundle getRemoteInputResultsFromDataMap(DataMap dataMap) {
        if (dataMap == null) {
            return null;
        }
        Bundle results = new Bundle();
        for (String key : dataMap.keySet()) {
            Object value = dataMap.getObject(key);
            if (value instanceof CharSequence) {
                results.putCharSequence(key, (CharSequence) value);
            }
        }
        return results;
    }
}
