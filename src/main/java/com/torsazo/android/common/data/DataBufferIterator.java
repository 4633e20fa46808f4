package com.torsazo.android.common.data;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks a DataBuffer from index 0 to getCount() - 1.
 */
public class DataBufferIterator<T> implements Iterator<T> {
    private final DataBuffer<T> buffer;
    private int index;

    public DataBufferIterator(DataBuffer<T> buffer) {
        this.buffer = buffer;
    }

    @Override
    public boolean hasNext() {
        return index < buffer.getCount();
    }

    @Override
    public T next() {
        if (!hasNext()) {
            throw new NoSuchElementException("no item at " + index);
        }
        return buffer.get(index++);
    }
}
