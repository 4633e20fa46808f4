package companion.misc;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Action0;
import rx.subscriptions.Subscriptions;

/**
 * A service binding as a stream: each subscription binds the service and emits Connected with its
 * binder and Disconnected when it goes; unsubscribing unbinds.
 */
public class ServiceBinding {

    public interface Event {
    }

    public static class Connected implements Event {
        public final IBinder binder;

        public Connected(IBinder binder) {
            this.binder = binder;
        }
    }

    public static class Disconnected implements Event {
    }

    public static Observable<Event> bind(final Context context, final Intent intent, final int flags) {
        return Observable.create(new Observable.OnSubscribe<Event>() {
            @Override
            public void call(final Subscriber<? super Event> subscriber) {
                final ServiceConnection connection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder binder) {
                        subscriber.onNext(new Connected(binder));
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        subscriber.onNext(new Disconnected());
                    }
                };
                if (!context.bindService(intent, connection, flags)) {
                    context.unbindService(connection);
                    subscriber.onError(new IllegalStateException("Cannot bind " + intent));
                    return;
                }
                subscriber.add(Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        context.unbindService(connection);
                    }
                }));
            }
        });
    }
}
