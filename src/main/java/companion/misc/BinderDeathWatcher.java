/*
 * Reacts to the death of a remote listener's process: it unlinks itself, then, holding the
 * manager's death-recipient collection as a lock, removes the dead binder from it and clears the
 * listener configuration.
 */
package companion.misc;

import android.os.IBinder;
import android.util.Log;

public class BinderDeathWatcher implements IBinder.DeathRecipient {
    final LocationListener2 callback;
    private final LocationServiceStub manager;
    public BinderDeathWatcher(LocationServiceStub manager, LocationListener2 binder) {
        this.manager = manager;
        this.callback = binder;
    }

    @Override
    public void binderDied() {
        callback.asBinder().unlinkToDeath(this, 0);
        Log.i("LocationService", "binderDied");
        synchronized (manager.getDeathRecipients()) {
            manager.getDeathRecipients().remove(callback.asBinder());
            manager.removeListenerConfig();
        }
    }
}
