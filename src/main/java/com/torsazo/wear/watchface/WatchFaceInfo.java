package com.torsazo.wear.watchface;

import android.content.ComponentName;

/**
 * A watch face: its component on the watch and the name it shows.
 */
public class WatchFaceInfo {
    public ComponentName mComponentName;
    public String mDisplayName;

    public WatchFaceInfo(ComponentName componentName, String displayName) {
        mComponentName = componentName;
        mDisplayName = displayName;
    }

    /**
     * Identifies the face: its flattened component name, "" without a component.
     */
    public String getUniqSequence() {
        return mComponentName == null ? "" : mComponentName.flattenToString();
    }
}
