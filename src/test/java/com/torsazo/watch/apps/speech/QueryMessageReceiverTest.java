package com.torsazo.watch.apps.speech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.search.SearchService;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.watch.net.QaServerStandIn;

import java.nio.charset.StandardCharsets;

import companion.misc.ChannelConfig;
import companion.misc.MessageProto;
import companion.misc.ServerConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;

import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The watch's "/query/..." messages through MessageDispatcher to the QueryMessageReceiver that the
 * application's start registered, answered to the connected watch ("/query/search" through
 * CompanionApplication.getInstance()'s request queue).
 */
@RunWith(RobolectricTestRunner.class)
public class QueryMessageReceiverTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch(WATCH_NODE, "Test Watch");
    private final QaServerStandIn server = new QaServerStandIn();
    private final String host = ServerConfig.HOST;
    private ServiceController<WearableService> wearable;

    @Before
    public void setUp() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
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
        // The search API's service, which the client binds too.
        Intent searchBind = new Intent(app, SearchService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(searchBind, searchBind.getComponent(),
                Robolectric.setupService(SearchService.class).onBind(searchBind));
        server.start();
        ServerConfig.HOST = QaServerStandIn.HOST;
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
    }

    @After
    public void tearDown() {
        TorsazoClient.destroy();
        server.stop();
        ServerConfig.HOST = host;
        wearable.destroy();
        watch.close();
        MmsHost.nodeListeners.clear();
    }

    private JSONObject ask(String path, String json) throws InterruptedException {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(3, WATCH_NODE, path,
                json.getBytes(StandardCharsets.UTF_8)), app);
        long end = System.currentTimeMillis() + 20000;
        MessageProto.MessageData reply = null;
        while (reply == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            reply = watch.awaitMessage(path, 10);
        }
        assertNotNull("no reply", reply);
        return JSON.parseObject(new String(reply.getPayload(), StandardCharsets.UTF_8));
    }

    @Test
    public void searchApiRequestAnswersTheSearchServicesDataAndTask() throws Exception {
        JSONObject reply = ask("/query/search_api_request", "{\"task\":\"public.weather\",\"query\":\"weather today\"}");

        assertEquals("success", reply.getString("status"));
        assertEquals("public.weather", reply.getJSONObject("content").getString("task"));
        assertEquals("Sunny, 24 to 31 degrees", reply.getJSONObject("content").getJSONArray("data")
                .getJSONObject(0).getJSONObject("params").getString("text"));
        assertFalse(reply.getString("msgId").isEmpty());
    }

    @Test
    public void searchSendsTheWatchTheQaServersAnswerUnzipped() throws Exception {
        JSONObject reply = ask("/query/search", "{\"keyword\":\"weather today\",\"versionCode\":1}");

        assertEquals("success", reply.getString("status"));
        assertEquals("weather today", reply.getJSONObject("content").getString("query"));
        assertEquals("Sunny, 24 to 31 degrees", reply.getJSONObject("content").getJSONArray("data")
                .getJSONObject(0).getJSONObject("params").getString("text"));
    }

    @Test
    public void aFailingQaServerAnswersTheServerError() throws Exception {
        server.stop();

        JSONObject reply = ask("/query/search_api_request", "{\"task\":\"help\",\"query\":\"battery\"}");

        assertEquals("error", reply.getString("status"));
        assertEquals(app.getString(R.string.tips_server_error), reply.getJSONObject("errorMsg").getString("desc"));
    }

    @Test
    public void searchWithoutANetworkAnswersNetworkUnavailable() throws Exception {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        JSONObject reply = ask("/query/search", "{\"keyword\":\"weather today\",\"versionCode\":1}");

        assertEquals("error", reply.getString("status"));
        assertEquals(app.getString(R.string.tips_network_unavailable), reply.getJSONObject("errorMsg").getString("desc"));
        assertEquals("weather today", reply.getJSONObject("content").getString("query"));
    }
}
