package companion.misc;

/**
 * A DataObservable that its owner feeds through notifyValue.
 */
public abstract class ValueNotifier<T> extends DataObservable<T> {
    public abstract void notifyValue(T value);
}
