/*
 * Hands a caller the push service binder for one package. For a non-empty package name that
 * DataTargetFactory can resolve, it looks up a stub in PushService's map of weak references. It
 * makes a new stub when none is cached or the cached one has been collected, caches it again, and
 * reports code 0 with that binder. Otherwise it reports code 8 with no binder.
 */
package companion.misc;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.push.PushService;

import java.lang.ref.WeakReference;

public class PushServiceBroker extends MmsServiceBroker {
    private Context context;

    public PushServiceBroker(Context context) {
        this.context = context;
    }

    @Override
    public void brokerPushService(BrokerCallback callback, int version,
            String packageName) throws RemoteException {

        // A null or empty package name gets code 8 at once.
        if (TextUtils.isEmpty(packageName)) {
            callback.onResult(8, null, null);
            return;
        }

        AppKey nodeInfo = null;
        try {
            nodeInfo = DataTargetFactory.create(context, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            // A package name that create cannot resolve gets the same code 8.
            callback.onResult(8, null, null);
            return;
        }

        PushServiceStub serviceStub;
        WeakReference<PushServiceStub> weakReference = PushService.getServiceStubs().get(nodeInfo);
        // The weak reference returns null once nothing else holds the stub, and that leads to a
        // new stub.
        serviceStub = null == weakReference ? null : weakReference.get();
        if (null == serviceStub) {
            serviceStub = new PushServiceStub(context, packageName);
        }
        // The entry is put back even when the stub was reused, replacing it with a new weak
        // reference to the same object.
        PushService.getServiceStubs().put(nodeInfo, new WeakReference<>(serviceStub));
        callback.onResult(0, serviceStub, null);
    }
}
