package companion.misc;

import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.companion.TorsazoClient;

import java.util.concurrent.atomic.AtomicBoolean;

import rx.Observable;
import rx.Scheduler;
import rx.Subscriber;
import rx.functions.Action0;
import rx.schedulers.Schedulers;

/**
 * Whether the watch is connected: on subscribe, whether the data layer has a connected node; then
 * true and false as the peer connects and disconnects. An event that comes before the first answer
 * makes that answer stale, so it is dropped.
 */
public class ConnectionMonitor {

    public static Observable<Boolean> getInstance() {
        return Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(final Subscriber<? super Boolean> subscriber) {
                final TorsazoApiClient client = TorsazoClient.getInstance();
                final AtomicBoolean heard = new AtomicBoolean();
                final NodeApi.NodeListener listener = new NodeApi.NodeListener() {
                    @Override
                    public void onPeerConnected(Node peer) {
                        tell(true);
                    }

                    @Override
                    public void onPeerDisconnected(Node peer) {
                        tell(false);
                    }

                    private void tell(boolean connected) {
                        synchronized (heard) {
                            heard.set(true);
                            subscriber.onNext(connected);
                        }
                    }
                };
                SettingsStore.nodeApi.addListener(client, listener);
                final Scheduler.Worker worker = Schedulers.io().createWorker();
                subscriber.add(worker);
                subscriber.add(rx.subscriptions.Subscriptions.create(new Action0() {
                    @Override
                    public void call() {
                        SettingsStore.nodeApi.removeListener(client, listener);
                    }
                }));
                worker.schedule(new Action0() {
                    @Override
                    public void call() {
                        boolean connected = !SettingsStore.nodeApi.getConnectedNodes(client).await()
                                .getConnectedNodes().isEmpty();
                        synchronized (heard) {
                            if (!heard.get()) {
                                subscriber.onNext(connected);
                            }
                        }
                    }
                });
            }
        });
    }
}
