/*
 * Redirects this service's storage directories to a fresh external-storage folder before the
 * parent service's onCreate runs.
 */
package companion.misc;

import com.torsazo.android.wearable.WearableService;

public class TestWearableService extends WearableService {

    @Override
    public void onCreate() {
        AppDirRedirector.redirectStorage("com.torsazo.test.mobile", this);
        super.onCreate();
    }
}
