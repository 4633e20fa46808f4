package companion.misc;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;

import com.torsazo.companion.music.service.TransferService;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

/**
 * The watch tab's model over the transfer service: the watch's storage and songs, the songs being
 * sent, and the requests to stop a send or delete songs from the watch. A request made before the
 * service is connected goes to it once it is.
 */
public class WearMusicListPresenter extends TransferServiceConnector {
    private final BehaviorSubject<Pair<Long, Long>> usage = BehaviorSubject.create();
    private final BehaviorSubject<List<MusicItem>> musics = BehaviorSubject.create();
    private final BehaviorSubject<List<StorageMusicItem>> storage = BehaviorSubject.create();
    private final BehaviorSubject<TransferService.TransferBinder> service = BehaviorSubject.create();

    public WearMusicListPresenter(Context context) {
        super(context);
    }

    /** The watch's music storage as (total, used) in bytes; (-1, -1) while the watch has not told it. */
    public Observable<Pair<Long, Long>> observeUsage() {
        return usage.asObservable();
    }

    /** The songs on the watch. */
    public Observable<List<MusicItem>> observeMusics() {
        return musics.asObservable();
    }

    /** The songs being sent and waiting to be sent. */
    public Observable<List<StorageMusicItem>> observeStorage() {
        return storage.asObservable();
    }

    public void stopTransfer(final List<String> paths) {
        withService(new Action1<TransferService.TransferBinder>() {
            @Override
            public void call(TransferService.TransferBinder binder) {
                binder.removePaths(paths);
            }
        });
    }

    /** The songs chosen for deletion: deleted from the watch. */
    public void setSelected(List<String> paths) {
        final List<String> selected = new ArrayList<>(paths);
        withService(new Action1<TransferService.TransferBinder>() {
            @Override
            public void call(TransferService.TransferBinder binder) {
                binder.deletePaths(selected);
            }
        });
    }

    private void withService(Action1<TransferService.TransferBinder> action) {
        service.filter(new Func1<TransferService.TransferBinder, Boolean>() {
            @Override
            public Boolean call(TransferService.TransferBinder binder) {
                return binder != null;
            }
        }).first().subscribe(action);
    }

    @Override
    public void onServiceConnected(@NonNull TransferService.TransferBinder binder, CompositeSubscription subs) {
        subs.add(binder.getTransferState().subscribe(new Action1<StorageUsage>() {
            @Override
            public void call(StorageUsage state) {
                usage.onNext(state.valid ? Pair.create(state.total, state.used) : Pair.create(-1L, -1L));
            }
        }));
        subs.add(binder.getRemoteItems().subscribe(new Action1<List<MusicItem>>() {
            @Override
            public void call(List<MusicItem> items) {
                musics.onNext(items);
            }
        }));
        subs.add(binder.getSyncList().subscribe(new Action1<List<StorageMusicItem>>() {
            @Override
            public void call(List<StorageMusicItem> items) {
                storage.onNext(items);
            }
        }));
        service.onNext(binder);
        subs.add(rx.subscriptions.Subscriptions.create(new Action0() {
            @Override
            public void call() {
                service.onNext(null);
            }
        }));
    }
}
