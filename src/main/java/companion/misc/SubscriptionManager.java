package companion.misc;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a screen's subscriptions so that they can all be ended at once.
 */
public class SubscriptionManager {
    private final List<DataSubscription> subscriptions = new ArrayList<>();

    public synchronized void add(DataSubscription subscription) {
        subscriptions.add(subscription);
    }

    public synchronized void clear() {
        for (DataSubscription subscription : subscriptions) {
            subscription.unsubscribe();
        }
        subscriptions.clear();
    }
}
