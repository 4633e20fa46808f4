package companion.misc;

public interface ChangeListener<T> {
    void update(DataObservable<T> observable, T value);
}
