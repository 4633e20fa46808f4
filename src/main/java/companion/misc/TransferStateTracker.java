/*
 * Reports whether a transfer is active. It emits true as soon as the transfer service binder
 * connects, and false once the service's getRemoteItems stream delivers its first list.
 */
package companion.misc;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public class TransferStateTracker extends TransferServiceConnector {
    /**
     * A BehaviorSubject replays the latest state to new subscribers; before any connection it has
     * no value to emit.
     */
    private final BehaviorSubject<Boolean> activeSubject = BehaviorSubject.create();

    public TransferStateTracker(Context context) {
        super(context);
    }

    public Observable<Boolean> getActive() {
        return this.activeSubject;
    }

    @Override
    public void onServiceConnected(@NonNull TransferService.TransferBinder newService, CompositeSubscription subs) {
        activeSubject.onNext(true);

        Subscription completed = newService.getRemoteItems()
                .first()
                .subscribe(new Action1<List<MusicItem>>() {
                    @Override
                    public void call(List<MusicItem> musicItems) {
                        activeSubject.onNext(false);
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // No list was delivered; the state stays as it is.
                    }
                });
        subs.add(completed);
    }
}
