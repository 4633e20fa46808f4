package companion.misc;

/**
 * Binds an observer to a DataObservable. The observer gets the current value at once when there
 * is one, then every new value, until the returned subscription ends.
 */
public final class Bind {
    private Bind() {
    }

    public static <T> DataSubscription bind(DataObservable<T> observable, ChangeListener<T> listener) {
        observable.addObserver(listener);
        T value = observable.getValue();
        if (value != null) {
            listener.update(observable, value);
        }
        return new DataSubscription(observable, listener);
    }

    public static <T> DataSubscription observe(DataObservable<T> observable, ChangeListener<T> listener) {
        return bind(observable, listener);
    }

    public static DataSubscription subscribe(DataObservable<?> observable, final DataChangeListener listener) {
        return bind((DataObservable<Object>) observable, new ChangeListener<Object>() {
            @Override
            public void update(DataObservable<Object> data, Object value) {
                listener.update(data, value);
            }
        });
    }
}
