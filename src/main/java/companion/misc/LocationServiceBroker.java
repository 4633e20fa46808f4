/*
 * Gives each calling app a per-package LocationServiceStub after checking that the named package
 * belongs to the calling uid. Stubs are cached by app key in LocationService's shared listener map
 * through weak references. A stub that is still reachable is reused, and one that has been
 * collected is replaced.
 */
package companion.misc;

import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.torsazo.android.common.MmsServiceBroker;
import com.torsazo.android.location.LocationService;

import java.lang.ref.WeakReference;

public class LocationServiceBroker extends MmsServiceBroker  {
    private LocationService locationService;

    public LocationServiceBroker(LocationService locationService) {
        this.locationService = locationService;
    }

    /**
     * Reports result code 8 with no binder when the package name is empty, not owned by the
     * caller, or unknown to the package manager. Otherwise it reports 0 with the stub.
     */
    @Override
    public void brokerLocationService(BrokerCallback callback, int version, String packageName) throws RemoteException {
        AppKey appKey = null;
        if (TextUtils.isEmpty(packageName) || !belongsToCallingUid(packageName)) {
            callback.sendResult(8, null, null);
            return;
        }

        try {
            appKey = DataTargetFactory.createAppKey(locationService, packageName);
        } catch (PackageManager.NameNotFoundException e) {
            callback.sendResult(8, null, null);
            return;
        }
        LocationServiceStub stub = null;
        // The weak reference may be absent or already cleared; in both cases a fresh stub is
        // created.
        WeakReference<LocationServiceStub> weakRef = LocationService.getListeners().get(appKey);
        if (weakRef != null) {
            stub = weakRef.get();
        }
        if (null == stub) {
            stub = new LocationServiceStub(locationService,packageName);
        }
        Log.i("LocationServiceBroker","new a LocationServiceStub "+packageName);
        // Putting a new weak reference on every call keeps the map entry pointing at the stub just
        // returned.
        LocationService.getListeners().put(appKey, new WeakReference<LocationServiceStub>(stub));
        callback.sendResult(0, stub, null);
    }

    private boolean belongsToCallingUid(String packageName) {
        // A uid can hold several packages, so the name only has to match one of them; a null list
        // counts as no match.
        String[] packages = locationService.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages == null) {
            return false;
        }
        for (String name : packages) {
            if (packageName.equals(name)) {
                return true;
            }
        }
        return false;
    }


}
