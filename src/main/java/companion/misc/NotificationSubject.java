package companion.misc;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.SerializedSubject;
import rx.subjects.Subject;

/**
 * A stream of posted notifications. debounce holds each item on its own for the given time (Rx
 * delay, not Rx debounce): a second post within the window does not swallow the first, and
 * NService checks after the hold whether each one is still active.
 */
public class NotificationSubject<T> {
    private final Subject<T, T> mSubject;

    private NotificationSubject() {
        // onNext may come from several listener threads.
        mSubject = new SerializedSubject<T, T>(PublishSubject.<T>create());
    }

    public static <T> NotificationSubject<T> create() {
        return new NotificationSubject<T>();
    }

    public void onNext(T item) {
        mSubject.onNext(item);
    }

    public Observable<T> debounce(long time, TimeUnit unit) {
        return mSubject.delay(time, unit);
    }
}
