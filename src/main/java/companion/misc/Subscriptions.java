package companion.misc;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The subscriptions a screen holds while it shows a model: each delivers on the main thread, and an
 * error ends its stream with a log line.
 */
public class Subscriptions {
    private final String tag;
    private final CompositeSubscription subs = new CompositeSubscription();

    public Subscriptions(Object owner) {
        tag = owner.getClass().getSimpleName();
    }

    public <T> void subscribe(Observable<T> observable, Action1<? super T> action) {
        subs.add(observable.observeOn(AndroidSchedulers.mainThread()).subscribe(action, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.withTag(tag).e(throwable, "Error in view subscription");
            }
        }));
    }

    public void clear() {
        subs.clear();
    }
}
