package companion.misc;

/**
 * One observer bound to one DataObservable, as Bind returns it; unsubscribe ends the observation.
 */
public class DataSubscription {
    private DataObservable observable;
    private final ChangeListener listener;

    <T> DataSubscription(DataObservable<T> observable, ChangeListener<T> listener) {
        this.observable = observable;
        this.listener = listener;
    }

    public synchronized void unsubscribe() {
        if (observable != null) {
            observable.removeObserver(listener);
            observable = null;
        }
    }
}
