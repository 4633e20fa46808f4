package com.torsazo.wear.msgproxy;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The message proxy: it takes every message from the watch and hands it to each client that
 * registered a path the message's path falls under. A client in this process registers itself
 * (MessageProxyClient in standalone mode); clients that bind TwPhoneMessageProxyService register
 * through it.
 */
public class MessageProxyDispatcher {

    /** Registration flags: the path itself only, or the path and every path under it. */
    public static final int FLAG_EXACT = 0;
    public static final int FLAG_PREFIX = 1;

    /** A registered client: where the proxy hands a message. */
    public interface Target {
        /** Answers false when the client is gone; the proxy then forgets it. */
        boolean deliver(String nodeId, String path, byte[] data);
    }

    private static MessageProxyDispatcher sInstance;

    private final Map<Target, Map<String, Integer>> mTargets = new LinkedHashMap<>();

    private MessageProxyDispatcher() {
    }

    /** The proxy of this process; it keeps no reference to the context. */
    public static synchronized MessageProxyDispatcher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new MessageProxyDispatcher();
        }
        return sInstance;
    }

    /** Registering the same path again only changes its flag. */
    public synchronized void register(Target target, String path, int flag) {
        Map<String, Integer> paths = mTargets.get(target);
        if (paths == null) {
            paths = new LinkedHashMap<>();
            mTargets.put(target, paths);
        }
        paths.put(path, flag);
    }

    public synchronized void unregister(Target target) {
        mTargets.remove(target);
    }

    /**
     * A message from the watch: each client with a matching path gets it once, on this thread,
     * however many of its paths match.
     */
    public void onMessageReceived(String nodeId, String path, byte[] data) {
        if (path == null) {
            return;
        }
        Set<Target> matched = new LinkedHashSet<>();
        synchronized (this) {
            for (Map.Entry<Target, Map<String, Integer>> entry : mTargets.entrySet()) {
                for (Map.Entry<String, Integer> registered : entry.getValue().entrySet()) {
                    if (matches(registered.getKey(), registered.getValue(), path)) {
                        matched.add(entry.getKey());
                        break;
                    }
                }
            }
        }
        List<Target> gone = new ArrayList<>();
        for (Target target : matched) {
            if (!target.deliver(nodeId, path, data)) {
                gone.add(target);
            }
        }
        for (Target target : gone) {
            unregister(target);
        }
    }

    static boolean matches(String registered, int flag, String path) {
        if (path.equals(registered)) {
            return true;
        }
        if (flag != FLAG_PREFIX) {
            return false;
        }
        String prefix = registered.endsWith("/") ? registered : registered + "/";
        return path.startsWith(prefix);
    }
}
