package companion.misc;

import android.app.Service;

import rx.Observable;
import rx.functions.Action1;
import rx.subscriptions.CompositeSubscription;

/**
 * The subscriptions a service holds while it lives; an error ends its stream with a log line.
 */
public class ServiceSubscriptions {
    private final String tag;
    private final CompositeSubscription subs = new CompositeSubscription();

    public ServiceSubscriptions(Service service) {
        tag = service.getClass().getSimpleName();
    }

    public <T> void subscribe(Observable<T> observable, Action1<? super T> action) {
        subs.add(observable.subscribe(action, new Action1<Throwable>() {
            @Override
            public void call(Throwable throwable) {
                Logger.withTag(tag).e(throwable, "Error in service subscription");
            }
        }));
    }

    public void clear() {
        subs.clear();
    }
}
