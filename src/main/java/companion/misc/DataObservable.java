package companion.misc;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds one value and tells its observers each time a new one is set, on the thread that sets it.
 */
public class DataObservable<T> {
    private final CopyOnWriteArrayList<ChangeListener<T>> observers = new CopyOnWriteArrayList<>();
    private volatile T value;

    public T getValue() {
        return value;
    }

    protected void setValue(T value) {
        this.value = value;
        for (ChangeListener<T> observer : observers) {
            observer.update(this, value);
        }
    }

    void addObserver(ChangeListener<T> observer) {
        observers.addIfAbsent(observer);
    }

    void removeObserver(ChangeListener<T> observer) {
        observers.remove(observer);
    }
}
