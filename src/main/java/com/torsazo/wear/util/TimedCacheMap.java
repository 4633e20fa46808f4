package com.torsazo.wear.util;

import android.os.SystemClock;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A small cache whose entries live for the time given when they are put. It holds at most
 * capacity entries; putting one more drops the oldest.
 */
public class TimedCacheMap<V> {

    private final Map<String, Entry<V>> entries;

    public TimedCacheMap(final int capacity) {
        entries = new LinkedHashMap<String, Entry<V>>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Entry<V>> eldest) {
                return size() > capacity;
            }
        };
    }

    /**
     * The value put under key, or null when there is none or its time has run out.
     */
    public synchronized V getCache(String key) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        if (SystemClock.elapsedRealtime() >= entry.expiresAt) {
            entries.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void putCache(String key, V value, long ttlMs) {
        // Put again, an entry counts as the newest.
        entries.remove(key);
        entries.put(key, new Entry<V>(value, SystemClock.elapsedRealtime() + ttlMs));
    }

    private static final class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
