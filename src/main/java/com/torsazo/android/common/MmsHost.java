package com.torsazo.android.common;

import companion.misc.DataApi;
import companion.misc.MessageReceiver;
import companion.misc.NodeApi;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The app's own in-process listeners of the node service: by path for messages and data items of
 * system packages, and every listener of peer connects and disconnects.
 */
public final class MmsHost {
    public static final Map<String, MessageReceiver.Listener> messageListeners = new ConcurrentHashMap<>();
    public static final Map<String, DataApi.DataListener> dataListeners = new ConcurrentHashMap<>();
    public static final Collection<NodeApi.NodeListener> nodeListeners = new CopyOnWriteArraySet<>();

    private MmsHost() {
    }
}
