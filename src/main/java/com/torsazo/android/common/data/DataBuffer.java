/*
 * Exposes a list of items, filled in by subclasses, as a releasable and iterable buffer. get and
 * getCount read straight from that list, and both iterator methods wrap the buffer in a
 * DataBufferIterator. close just forwards to release, which does nothing here.
 */
package com.torsazo.android.common.data;

import com.torsazo.android.common.api.Releasable;
import com.torsazo.android.wearable.internal.DataHolder;

import java.util.Iterator;
import java.util.List;

public class DataBuffer<T> implements Releasable, Iterable<T> {
    protected DataHolder dataHolder;
    protected List<? extends T> list;

    protected DataBuffer() {
    }

    protected DataBuffer(DataHolder dataHolder) {
        this.dataHolder = dataHolder;
    }

    public T get(int index) {
        return list.get(index);
    }

    public int getCount() {
        return list.size();
    }

    @Override
    public Iterator<T> iterator() {
        return new DataBufferIterator<T>(this);
    }

    public Iterator<T> singleRefIterator() {
        return new DataBufferIterator<T>(this);
    }

    @Deprecated
    public void close() {
        release();
    }

    public int describeContents() {
        return 0;
    }

    @Deprecated
    public boolean isClosed() {
        return false;
    }

    @Override
    public void release() {
    }
}
