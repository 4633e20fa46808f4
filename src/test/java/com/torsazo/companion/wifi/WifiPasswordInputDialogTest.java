package com.torsazo.companion.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import companion.misc.ChannelConfig;
import companion.misc.MessageProto;
import standin.FakeWatch;
import testing.MainLooperWaits;

/**
 * The watch asks for a Wi-Fi password: its "/wifi" message goes through MessageDispatcher to
 * WifiMessageReceiver (which the application's start registered), which opens WifiPasswordInputDialog;
 * the answers go through TorsazoClient and the bound node service to the watch, played by FakeWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiPasswordInputDialogTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String ANSWER_PATH = "/wifi/get_password";

    private final Application app = RuntimeEnvironment.getApplication();
    private FakeWatch watch;
    private ServiceController<WearableService> service;

    @After
    public void tearDown() {
        if (service != null) {
            TorsazoClient.destroy();
            service.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
    }

    /** The paired watch connected through the process-wide client, as TorsazoClientTest sets it up. */
    private void connectWatch() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        ChannelConfig config = new ChannelConfig(app);
        config.setAddress(WATCH);
        config.setBtEnabled(false);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        watch = new FakeWatch("watch-node-1", "Test Watch");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
    }

    /** The watch's message, and the intent of the screen it starts. */
    private Intent fromWatch(String path, String body) {
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1", path,
                body.getBytes(StandardCharsets.UTF_8)), app);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(WifiPasswordInputDialog.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        return started;
    }

    private ActivityController<WifiPasswordInputDialog> openPrompt(String ssid) {
        return Robolectric.buildActivity(WifiPasswordInputDialog.class,
                fromWatch("/wifi/request_password", "{\"ssid\":\"" + ssid + "\"}")).setup();
    }

    /** The answers the watch has on /wifi/get_password once it has at least count of them. */
    private List<JSONObject> answers(int count) throws InterruptedException {
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < 250 && found.size() < count; i++) {
            found.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (ANSWER_PATH.equals(message.getPath())) {
                    found.add(JSON.parseObject(new String(message.getPayload(), StandardCharsets.UTF_8)));
                }
            }
            Thread.sleep(20);
        }
        return found;
    }

    private static void assertAnswer(JSONObject answer, String ssid, String password, boolean isFinal,
                                      boolean isCancel) {
        assertEquals(ssid, answer.getString("ssid"));
        assertEquals(password, answer.getString("password"));
        assertEquals(isFinal, answer.getBooleanValue("isFinal"));
        assertEquals(isCancel, answer.getBooleanValue("isCancel"));
    }

    @Test
    public void theWatchsRequestShowsTheNetworkAndOkSendsTheFinalPassword() throws Exception {
        connectWatch();
        WifiPasswordInputDialog prompt = openPrompt("HomeNet").get();
        assertEquals("HomeNet", ((TextView) prompt.findViewById(R.id.ssid)).getText().toString());

        ((EditText) prompt.findViewById(R.id.password)).setText("secret123");
        assertAnswer(answers(1).get(0), "HomeNet", "secret123", false, false);
        prompt.findViewById(R.id.btn_ok).performClick();

        assertTrue(prompt.isFinishing());
        assertAnswer(answers(2).get(1), "HomeNet", "secret123", true, false);
    }

    @Test
    public void okNeedsEightCharactersCountingTheEndSpacesAndSendsThemAsTyped() throws Exception {
        connectWatch();
        WifiPasswordInputDialog prompt = openPrompt("Cafe").get();
        EditText password = prompt.findViewById(R.id.password);

        password.setText(" abcde ");
        assertFalse(prompt.findViewById(R.id.btn_ok).isEnabled());
        password.setText(" abcdefg ");
        assertTrue(prompt.findViewById(R.id.btn_ok).isEnabled());
        prompt.findViewById(R.id.btn_ok).performClick();

        List<JSONObject> answers = answers(3);
        assertAnswer(answers.get(0), "Cafe", " abcde ", false, false);
        assertAnswer(answers.get(2), "Cafe", " abcdefg ", true, false);
    }

    @Test
    public void cancelSendsAnEmptyPasswordWithIsCancel() throws Exception {
        connectWatch();
        WifiPasswordInputDialog prompt = openPrompt("Office").get();
        ((EditText) prompt.findViewById(R.id.password)).setText("typed");
        prompt.findViewById(R.id.btn_cancel).performClick();

        assertTrue(prompt.isFinishing());
        assertAnswer(answers(2).get(1), "Office", "", false, true);
    }

    @Test
    public void theWatchWithdrawingTheRequestClosesTheOpenPrompt() {
        ActivityController<WifiPasswordInputDialog> prompt = openPrompt("HomeNet");
        assertFalse(prompt.get().isFinishing());

        // singleTop: the second start reaches the open prompt's onNewIntent.
        Intent withdrawal = fromWatch("/wifi/withdraw_password", "");
        assertFalse(withdrawal.getBooleanExtra("showing", true));
        prompt.newIntent(withdrawal);

        assertTrue(prompt.get().isFinishing());
    }
}
