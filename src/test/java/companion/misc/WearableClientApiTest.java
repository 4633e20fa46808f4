package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torsazo.android.common.api.Status;
import com.torsazo.android.common.api.TorsazoApiClient;
import com.torsazo.android.wearable.internal.ConnectionConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WearableClientApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void callsAnswerAFailureWhileWearableServiceIsNotBound() {
        // No binder is registered for WearableService: the bind brings no local binder.
        TorsazoApiClient client = new TorsazoApiClient.Builder(app).addApi(SettingsStore.API).build();
        client.connect();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(client.isConnected());

        StatusResult.Result config = SettingsStore.PAIRING_FLAGS.getConnectionConfig(client).await(5, TimeUnit.SECONDS);
        assertFalse(config.getStatus().isSuccess());
        assertNull(config.getConfiguration());
        ConnectedResult.Result nodes = SettingsStore.NODE_API.getConnectedNodes(client).await(5, TimeUnit.SECONDS);
        assertFalse(nodes.getStatus().isSuccess());
        assertTrue(nodes.getNodes().isEmpty());
        DataItemBuffer items = SettingsStore.dataApi.getDataItems(client).await(5, TimeUnit.SECONDS);
        assertEquals(Status.ST_API_UNAVAILABLE.getStatusCode(), items.getStatus().getStatusCode());
        assertEquals(0, items.getCount());
        assertFalse(SettingsStore.MESSAGE_API.sendMessage(client, "node", "/companion/x", new byte[0])
                .await().getStatus().isSuccess());
        assertFalse(SettingsStore.pairingFlagStore.setConfiguration(client,
                new ConnectionConfiguration("", "", 1, 5002, true)).await(5, TimeUnit.SECONDS).isSuccess());
    }
}
