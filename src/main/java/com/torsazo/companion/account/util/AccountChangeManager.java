/*
 * Sends login and logout events to the listeners held by a single shared instance. Each notify
 * call copies the listener list into a ListenerDispatcher, which calls onEvent on each listener in
 * order and can later cancel them all. For logout, a CleanupTracker is the callback: it waits
 * until every listener added with needRequestResult has reported a result, then calls the
 * CleanFinishedListener. Login passes a null callback, so listeners get nothing to report to.
 */
package com.torsazo.companion.account.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import companion.misc.Logger3;

public class AccountChangeManager {

    private List<AccountChangeListener> listeners;
    /**
     * Holds only the listeners that also sit in listeners and were added with needRequestResult;
     * logout waits for these alone.
     */
    private List<AccountChangeListener> resultListeners;

    private AccountChangeManager() {
        listeners = new ArrayList<>();
        resultListeners = new ArrayList<>();
    }

    public static AccountChangeManager getInstance() {
        // The holder class is set up on first access, which the JVM does once, so the instance is
        // created lazily without explicit locking.
        return InstanceHolder.instance;
    }

    /**
     * Adding the same listener twice stores it twice, so it receives each event twice.
     */
    public void addListener(AccountChangeListener l, boolean needRequestResult) {
        listeners.add(l);
        if (needRequestResult) {
            resultListeners.add(l);
        }
    }

    /**
     * List.remove drops only the first occurrence from each list.
     */
    public void removeListener(AccountChangeListener listener) {
        listeners.remove(listener);
        resultListeners.remove(listener);
    }

    /**
     * The tracker is built before dispatch, so it waits for the result listeners present now; if
     * there are none, l fires at once, before any listener sees the event.
     */
    public EventDispatcher notifyLogout(AccountChangeManager.CleanFinishedListener l) {
        return new ListenerDispatcher(listeners)
                .setCallback(new CleanupTracker(resultListeners, l))
                .dispatch(AccountChangeEvent.OnLogout);
    }

    public EventDispatcher notifyLogin() {
        return new ListenerDispatcher(listeners)
                .setCallback(null)
                .dispatch(AccountChangeEvent.OnLogin);
    }

    public enum AccountChangeEvent {
        OnLogin,
        OnLogout
    }

    public interface ResultCallback2 {

        /**
         * 回调结果。
         * @param listener
         * @param isSucceed 成功标志
         */
        void onResult(AccountChangeListener listener, boolean isSucceed);
    }

    /**
     * Removes each listener from its pending queue as it reports and calls finishedCallback once
     * the queue is empty.
     */
    static class CleanupTracker implements ResultCallback2 {

        private final Queue<AccountChangeListener> pendingListeners;

        private CleanFinishedListener finishedCallback;
        private boolean active;

        private CleanupTracker(List<AccountChangeListener> listeners,
                               CleanFinishedListener callback) {
            active = true;
            // A thread-safe queue, so onResult can remove entries while it is called from other
            // threads.
            pendingListeners = new ConcurrentLinkedQueue<>();
            pendingListeners.addAll(listeners);
            finishedCallback = callback;
            checkFinished();
        }

        @Override
        public void onResult(AccountChangeListener listener, boolean result) {
            // Results that arrive after the queue emptied are ignored.
            if (!active) {
                return;
            }

            // The success flag is only logged, so a failed result also counts as done; e.g. with
            // two result listeners, the first result leaves one pending and the second empties the
            // queue and fires onCleanFinished; a listener that is not pending changes nothing.
            pendingListeners.remove(listener);
            Logger3.debug("AccountChangeManager", "Get a result from %s with success? %s, remain task %d",
                    listener, result, pendingListeners.size());
            checkFinished();
        }

        private void checkFinished() {
            if (!pendingListeners.isEmpty()) {
                return;
            }

            deactivate();
            if (finishedCallback != null) {
                finishedCallback.onCleanFinished();
            }
        }

        private void deactivate() {
            active = false;
            pendingListeners.clear();
        }
    }

    public interface CleanFinishedListener {
        void onCleanFinished();
    }

    public interface AccountChangeListener {
        void onEvent(AccountChangeEvent event, ResultCallback2 callback);

        /**
         * 取消当前同步动作
         */
        void onCancel();
    }

    public interface EventDispatcher {

        EventDispatcher dispatch(AccountChangeEvent event);

        /**
         * 取消所有同步动作
         */
        void cancel();
    }

    static class ListenerDispatcher implements EventDispatcher {

        private final List<AccountChangeListener> listeners;
        private ResultCallback2 callback;

        private ListenerDispatcher(List<AccountChangeListener> listeners) {
            // The copy fixes who gets this event and its cancel, even if listeners are added or
            // removed later.
            this.listeners = new ArrayList<>(listeners);
        }

        @Override
        public EventDispatcher dispatch(AccountChangeEvent event) {
            Logger3.info("AccountChangeManager", "Send %s to %d listeners, sender %s",
                    event, listeners.size(), this);
            for (AccountChangeListener l : listeners) {
                // callback is null for login, so listeners must check it before reporting.
                l.onEvent(event, callback);
            }

            return this;
        }

        /**
         * Must be set before dispatch, as dispatch passes the callback held at that moment to each
         * listener.
         */
        public EventDispatcher setCallback(ResultCallback2 callback) {
            this.callback = callback;
            return this;
        }

        @Override
        public void cancel() {
            Logger3.info("AccountChangeManager", "Cancel current event, sender %s", this);
            for (AccountChangeListener l : listeners) {
                l.onCancel();
            }
        }
    }

    static final class InstanceHolder {
        private static AccountChangeManager instance = new AccountChangeManager();
    }
}
