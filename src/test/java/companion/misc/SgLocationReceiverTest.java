package companion.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.evrovan.map.loc.Consts;
import com.evrovan.map.loc.LocationServerStandIn;
import com.evrovan.map.loc.SGLocService;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowScanResult;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import standin.FakeWatch;
import testing.MainLooperWaits;

/** The watch's "/sglocation" request, answered through the node service to the connected watch. */
@RunWith(RobolectricTestRunner.class)
public class SgLocationReceiverTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final String AP = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private final LocationServerStandIn server = new LocationServerStandIn();
    private ServiceController<WearableService> wearable;
    private ServiceController<SGLocService> sgService;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // The watch: stored, paired and connected through the node service.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        new ChannelConfig(app).setAddress(WATCH);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        wearable = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                wearable.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));

        // The map vendor's location service and server; the phone sees one known access point.
        Consts.serverUrl = server.start();
        Consts.cacheExpire = 0;
        server.putWifi(AP, 39.9087, 116.3975, "北京市", "北京市", "东城区", "天安门广场");
        sgService = Robolectric.buildService(SGLocService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SGLocService.class),
                new ComponentName(app, SGLocService.class), sgService.get().onBind(null));

        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/sglocation", new SgLocationReceiver());
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/sglocation");
        TorsazoClient.destroy();
        sgService.destroy();
        server.stop();
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private JSONObject request(String bssid) throws InterruptedException {
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(
                Collections.singletonList(ShadowScanResult.newInstance("ap", bssid, "[ESS]", -50, 2412)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        MessageDispatcher.dispatchMessage(new MessageEventHolder(7, WATCH_NODE, "/sglocation", new byte[0]), app);
        long end = System.currentTimeMillis() + 10000;
        MessageProto.MessageData reply = null;
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = watch.awaitMessage("/sglocation", 10);
        }
        assertNotNull("no reply", reply);
        return JSON.parseObject(new String(reply.getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    public void theWatchGetsAFreshFixWithTheCity() throws Exception {
        JSONObject info = request(AP);
        assertEquals(0, info.getIntValue("errorCode"));
        assertEquals("北京市", info.getString("city"));
        assertEquals("天安门广场", info.getString("address"));
        assertEquals(5, info.getIntValue("type"));
        assertEquals(39.91, info.getDoubleValue("latitude"), 0.01);
        assertEquals(116.40, info.getDoubleValue("longitude"), 0.01);
    }

    @Test
    public void aFailedLocateAnswersItsError() throws Exception {
        JSONObject info = request("aa:bb:cc:dd:ee:ff");
        assertEquals(2, info.getIntValue("errorCode"));
        assertEquals("ERROR_SERVER_FAIL", info.getString("errorMsg"));
    }
}
