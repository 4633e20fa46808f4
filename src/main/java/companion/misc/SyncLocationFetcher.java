/*
 * Turns the asynchronous client callback into a blocking call that waits at most one second for
 * the last location. The callback copies the client's location into a pre-built Location and
 * counts down a latch. The caller gets that object, or null on timeout or interrupt.
 */
package companion.misc;

import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;

import com.torsazo.android.common.api.Api;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.common.api.Result;
import com.torsazo.android.common.api.Status;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class SyncLocationFetcher implements LocationProvider {

    @Override
    public Location getLocation(TorsazoApiClient torsazoApiClient) {
        // Final so the anonymous callback can fill it through set(). Until then it is an empty
        // GPS-provider Location.
        final Location result = new Location(LocationManager.GPS_PROVIDER);
        // A count of one is released by the single countDown in onClientReady.
        final CountDownLatch latch = new CountDownLatch(1);
        torsazoApiClient.setResult(new ConnectionResultCallback() {
            @Override
            protected Result createResult(Status status) {
                return passStatus(status);
            }


            @Override
            protected void execute(Api.Connection connection) throws RemoteException {
                onClientReady((LocationApiClient) connection);
            }

            protected void onClientReady(LocationApiClient client) throws RemoteException {
                Location location = client.getLastLocation();
                // set() copies every field of the client's location into the object that is
                // returned.
                result.set(location);
                latch.countDown();
            }

            protected Status passStatus(Status status) {
                return status;
            }
        });

        try {
            // After 1000 ms without a countDown the method gives up and returns null.
            if (!latch.await(1000L, TimeUnit.MILLISECONDS)) {
                return null;
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag so callers further up can still see it.
            Thread.currentThread().interrupt();
            return null;
        }

        return result;
    }
}
