package companion.misc;

import rx.subscriptions.CompositeSubscription;

/**
 * The model behind a screen: attached with the screen's subscription group, which the screen
 * clears when it goes.
 */
public interface Presenter {
    void attach(CompositeSubscription subs);
}
