package companion.misc;

/**
 * An observer that takes values of any type.
 */
public interface DataChangeListener {
    void update(DataObservable data, Object value);
}
