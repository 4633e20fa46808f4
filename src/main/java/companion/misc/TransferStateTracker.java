package companion.misc;

import android.content.Context;
import android.support.annotation.NonNull;

import com.torsazo.companion.music.service.TransferService;

import java.util.List;

/**
 * Emits true when the service connects, and false once the remote items call delivers its list.
 */
public class TransferStateTracker extends TransferServiceConnector {
    private final buw<Boolean> activeSubject = buw.q();

    public TransferStateTracker(Context context) {
        super(context);
    }

    public bps<Boolean> getActive() {
        return this.activeSubject;
    }

    @Override
    public void onServiceConnected(@NonNull TransferService.TransferBinder newService, bvb subs) {
        activeSubject.onNext(true);

        bpz completed = newService.getRemoteItems()
                .e()
                .a(new bqg<List<MusicItem>>() {
                    @Override
                    public void call(List<MusicItem> musicItems) {
                        activeSubject.onNext(false);
                    }
                });
        // Registered in subs, so this subscription is released along with the current service
        // binding.
        subs.a(completed);
    }
}
