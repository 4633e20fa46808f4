package companion.misc;

import android.support.annotation.CallSuper;

import rx.subscriptions.CompositeSubscription;

/**
 * A presenter whose attach binds its own subscriptions into the screen's group.
 */
public abstract class ServiceConnectorBase implements Presenter {
    @Override
    @CallSuper
    public void attach(CompositeSubscription subs) {
        bindSubscriptions(subs);
    }

    protected void bindSubscriptions(CompositeSubscription subs) {
    }
}
