package com.torsazo.watch.apps.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.wear.contacts.ContactInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.AppPrefs;
import companion.misc.CallStateDispatcher;
import companion.misc.ChannelConfig;
import companion.misc.CompanionTracker;
import companion.misc.IncomingCallMessageReceiver;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.OldTracker;
import companion.misc.RingerState;
import companion.misc.TrackerConfigFactory;
import standin.FakeWatch;

/**
 * Calls forwarded to the watch as the program runs them: the system call state through
 * CallStateDispatcher or PhoneStateBroadcastReceiver, or the debug screen, starts
 * PhoneStateIntentService, which sends through TorsazoClient and the bound node service to the
 * watch, played by FakeWatch.
 */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String RINGING_PATH = "/incomingcall/incoming_call/ringing";
    private static final String REJECT_PATH = "/incomingcall/incoming_call/reject_call_action";

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private FakeWatch watch;
    private ServiceController<WearableService> service;
    private FakeContactsProvider contacts;

    @Before
    public void setUp() throws Exception {
        // The service's call state outlives an instance, as in a running process.
        for (String name : new String[] {"previousState", "ringing"}) {
            Field field = PhoneStateIntentService.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, name.equals("ringing") ? (Object) false : "");
        }
        PhoneStateBroadcastReceiver.outgoingCall = false;
        RingerState.restoreRequired = false;
        contacts = Robolectric.setupContentProvider(FakeContactsProvider.class, "com.android.contacts");
    }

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
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch = new FakeWatch("watch-node-1", "Test Watch");
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        service = Robolectric.buildService(WearableService.class).create();
        Intent bind = new Intent(app, WearableService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service.get().onBind(bind));
        final CountDownLatch peerConnected = new CountDownLatch(1);
        MmsHost.nodeListeners.add(new NodeApi.NodeListener() {
            @Override
            public void onPeerConnected(Node peer) {
                peerConnected.countDown();
            }

            @Override
            public void onPeerDisconnected(Node peer) {
            }
        });
        // The app's start made a client before this test bound its services.
        TorsazoClient.destroy();
        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(peerConnected.await(5, TimeUnit.SECONDS));
    }

    private void setWatchVersion(long version) {
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong(AppPrefs.KEY_WEAR_VERSION_NUMBER, version).commit();
    }

    /** Runs PhoneStateIntentService on each intent started so far, as its worker thread would. */
    private int runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle();
        int count = 0;
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (!PhoneStateIntentService.class.getName().equals(started.getComponent().getClassName())) {
                continue;
            }
            Robolectric.buildService(PhoneStateIntentService.class, started).create().get().onHandleIntent(started);
            count++;
        }
        shadowOf(Looper.getMainLooper()).idle();
        return count;
    }

    private List<MessageProto.MessageData> sent(String path, int count) throws InterruptedException {
        List<MessageProto.MessageData> found = new ArrayList<>();
        for (int i = 0; i < 250; i++) {
            found.clear();
            for (MessageProto.MessageData message : watch.getMessages()) {
                if (path.equals(message.getPath())) {
                    found.add(message);
                }
            }
            if (found.size() >= count) {
                break;
            }
            Thread.sleep(20);
        }
        return found;
    }

    private static ContactInfo read(MessageProto.MessageData message) {
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(message.getPayload(), 0, message.getPayload().length);
        parcel.setDataPosition(0);
        ContactInfo info = ContactInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return info;
    }

    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aRingingCallGoesToTheWatchWithTheContactThenItsPhoto() throws Exception {
        contacts.contacts.put("5551234", new Object[] {"Ada", 7});
        contacts.photos.put("7", png(300));
        connectWatch();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // As CompanionApplication.appInit registers it.
        telephony.listen(new CallStateDispatcher(app), PhoneStateListener.LISTEN_CALL_STATE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        runStartedServices();

        List<MessageProto.MessageData> ringing = sent(RINGING_PATH, 2);
        assertEquals(2, ringing.size());
        ContactInfo start = read(ringing.get(0));
        assertEquals("start_call", start.getCommand());
        assertEquals("5551234", start.getNumber());
        assertEquals("Ada", start.getName());
        assertNull(start.getBitmap());
        ContactInfo update = read(ringing.get(1));
        assertEquals("update_call", update.getCommand());
        assertEquals(120, update.getBitmap().getWidth());

        // The same state again is ignored; the call ends.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "5551234");
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        runStartedServices();
        // One for the idle state the listener hears when registered, one for the end of the call.
        List<MessageProto.MessageData> rejects = sent(REJECT_PATH, 2);
        assertEquals(2, rejects.size());
        assertArrayEquals(new byte[] {(byte) 0xFF}, rejects.get(1).getPayload());
        // The link keeps the order: a second start_call would have come before the reject.
        assertEquals(2, sent(RINGING_PATH, 2).size());
    }

    @Test
    public void theDebugScreenFakesAnIncomingCallAndItsEnd() throws Exception {
        connectWatch();
        // As CompanionApplication.onCreate does (both trackers, as the other tests of this JVM expect).
        try {
            OldTracker.getInstance();
        } catch (IllegalStateException notYet) {
            OldTracker.init(TrackerConfigFactory.create(app));
            CompanionTracker.init(TrackerConfigFactory.create(app));
        }
        FakeCallForTestActivity screen = Robolectric.buildActivity(FakeCallForTestActivity.class).setup().get();
        screen.findViewById(R.id.incoming_btn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_number)).setText("10086");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runStartedServices();
        ContactInfo start = read(sent(RINGING_PATH, 1).get(0));
        assertEquals("10086", start.getNumber());
        assertNull(start.getName());

        screen.findViewById(R.id.stop_call_btn).performClick();
        assertEquals(1, runStartedServices());
        // One for the idle state the app's start heard when it registered its listener, one for the stop.
        assertEquals(2, sent(REJECT_PATH, 2).size());
    }

    @Test
    public void theWatchSilencesTheRingerUntilTheCallEnds() throws Exception {
        connectWatch();
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/incomingcall", new IncomingCallMessageReceiver());
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1",
                "/incomingcall/silence_ringer", new byte[0]), app);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        audio.setStreamVolume(AudioManager.STREAM_RING, 0, 0);

        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        shadowOf(Looper.getMainLooper()).idle();
        runStartedServices();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_RING));
        assertEquals(1, sent(REJECT_PATH, 1).size());
    }

    @Test
    public void anOlderWatchGetsTheOldPath() throws Exception {
        setWatchVersion(14000);
        connectWatch();
        app.startService(new Intent(app, PhoneStateIntentService.class)
                .putExtra("state", TelephonyManager.EXTRA_STATE_RINGING).putExtra("incoming_number", "5550000"));
        runStartedServices();
        List<MessageProto.MessageData> old = sent("/incomingcall/incoming_call", 1);
        assertEquals("5550000", read(old.get(0)).getNumber());
        assertTrue(sent(RINGING_PATH, 0).isEmpty());
    }

    @Test
    public void duringAnOutgoingCallAWatchBefore44000GetsNothing() {
        setWatchVersion(40000);
        // The services the app's start started and bound.
        shadowOf(app).clearStartedServices();
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(PhoneStateBroadcastReceiver.outgoingCall);
        assertNull(shadowOf(app).getNextStartedService());
    }
}
