package com.torsazo.wear.msgproxy.server;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import companion.misc.Node;

/**
 * The proxy's side of the data layer: the watch nodes that are connected now, as the app's
 * listener service reports them on each connect and disconnect.
 */
public class MmsWearableClient {
    private static MmsWearableClient sInstance;

    private volatile List<Node> mConnectedNodes = Collections.emptyList();

    private MmsWearableClient() {
    }

    /** The client of this process; it keeps no reference to the context. */
    public static synchronized MmsWearableClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MmsWearableClient();
        }
        return sInstance;
    }

    /** Replaces the connected nodes with the given ones (a copy). */
    public void updateConnectedNodes(List<Node> nodes) {
        mConnectedNodes = Collections.unmodifiableList(new ArrayList<>(nodes));
    }

    public List<Node> getConnectedNodes() {
        return mConnectedNodes;
    }
}
