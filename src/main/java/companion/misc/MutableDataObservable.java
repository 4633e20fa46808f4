package companion.misc;

/**
 * A DataObservable whose value anyone may set.
 */
public class MutableDataObservable<T> extends DataObservable<T> {
    @Override
    public void setValue(T value) {
        super.setValue(value);
    }
}
