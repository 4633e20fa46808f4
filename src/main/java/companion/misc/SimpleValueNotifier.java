package companion.misc;

/**
 * Keeps the last value notified and passes each one to the observers.
 */
public class SimpleValueNotifier<T> extends ValueNotifier<T> {
    @Override
    public void notifyValue(T value) {
        setValue(value);
    }
}
