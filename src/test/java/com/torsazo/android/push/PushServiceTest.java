package com.torsazo.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;

import com.alibaba.fastjson.JSONObject;
import com.torsazo.android.common.MmsHost;
import com.torsazo.android.common.api.Status;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.android.track.MmsTracker;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.companion.push.CloudMessageReceiveService;
import com.torsazo.watch.exception.NotInitException;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import companion.misc.AppContext;
import companion.misc.DeviceIdProvider;
import companion.misc.MessageHubHolder;
import companion.misc.MessageProto;
import companion.misc.MessageProtos;
import companion.misc.MessageStore;
import companion.misc.PushIdStore;
import companion.misc.PushListener;
import companion.misc.PushMessageDispatcher;
import companion.misc.PushMessageProtos;
import companion.misc.PushServices;
import companion.misc.PushUserRecord;
import companion.misc.TrackerConfigFactory;
import companion.misc.TrackingInitializer;
import standin.DeviceInfoCollectorStandIn;
import standin.FakeWatch;
import testing.MainLooperWaits;
import standin.MqttBrokerStandIn;

/**
 * The push service as the program reaches it: TorsazoClient.init binds it through the push API and
 * configures it for the phone; pushes come from the MQTT broker stand-in, users are registered
 * with the register endpoint's stand-in, and forwards go to the watch (FakeWatch).
 */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String FORWARD_REQ = "/mms/push/forward_req";
    private static final String FORWARD_ACK = "/mms/push/forward_ack";

    private final Application app = RuntimeEnvironment.getApplication();
    private final FakeWatch watch = new FakeWatch("watch-node-1", "Test Watch");
    private final BlockingQueue<JSONObject> handled = new LinkedBlockingQueue<>();
    private MqttBrokerStandIn broker;
    private DeviceInfoCollectorStandIn collector;
    private ServiceController<WearableService> wearable;
    private ServiceController<PushService> push;
    private ServiceController<CloudMessageReceiveService> listener;
    private MqttClient server;
    private String clientId;

    /** As CompanionApplication.onCreate starts the program, with the watch, broker and server up. */
    private void start() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3, 4})};
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        AppContext.init(app);
        MmsTracker.getInstance().init(TrackerConfigFactory.create(app));
        TrackingInitializer.init();
        // One hub and one of each store per process; each test has a new application.
        for (Class<?> type : new Class<?>[] {PushUserManager.class, PushIdStore.class, MessageStore.class}) {
            reset(type, "instance");
        }
        reset(MessageHubHolder.class, "messageHub");
        broker = MqttBrokerStandIn.start();
        collector = new DeviceInfoCollectorStandIn().start();

        new companion.misc.ChannelConfig(app).setAddress(WATCH);
        BluetoothSocket socket = adapter.getRemoteDevice(WATCH).createRfcommSocketToServiceRecord(BtVar.SERVICE_UUID);
        ShadowBluetoothSocket shadow = shadowOf(socket);
        watch.attach(shadow.getOutputStreamSink(), shadow.getInputStreamFeeder());
        // Binding creates each service, as the system does.
        wearable = Robolectric.buildService(WearableService.class).create();
        bind(new Intent(app, WearableService.class), wearable.get().onBind(new Intent()));
        push = Robolectric.buildService(PushService.class).create();
        bind(new Intent(app, PushService.class), push.get().onBind(new Intent()));
        Intent listen = new Intent("com.torsazo.android.push.BIND_LISTENER").setPackage(app.getPackageName());
        listener = Robolectric.buildService(CloudMessageReceiveService.class, listen).create();
        bind(listen, listener.get().onBind(listen));
        PushMessageDispatcher.getInstance().register("greeting", handled::add);

        // The app's start made a client before this test bound its services.

        TorsazoClient.destroy();

        TorsazoClient.init(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MainLooperWaits.handshake(watch));
        clientId = DeviceIdProvider.getDeviceId(app);
        assertTrue(broker.awaitClient(clientId, 5000));
        assertEquals(1, broker.awaitSubscription(clientId, clientId, 5000));
    }

    private void bind(Intent intent, IBinder binder) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
    }

    private static void reset(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        PushMessageDispatcher.getInstance().unregister("greeting");
        try {
            TorsazoClient.getInstance();
            TorsazoClient.destroy();
        } catch (NotInitException e) {
            // this test made no client
        }
        if (server != null && server.isConnected()) {
            server.disconnect();
        }
        for (ServiceController<?> service : new ServiceController<?>[] {listener, push, wearable}) {
            if (service != null) {
                service.destroy();
            }
        }
        watch.close();
        if (broker != null) {
            broker.stop();
            collector.stop();
        }
        MmsHost.nodeListeners.clear();
        // The hub is one per process and retries its connection for good: stop this test's, so it
        // cannot come back with the same client id and push a later test's hub off the broker.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("MessageHubImpl".equals(looper.getThread().getName())) {
                looper.quit();
            }
        }
    }

    private static PushMessageProtos.PushMessage message(String pushId, String user, String greeting) {
        PushMessageProtos.PushMessage message = new PushMessageProtos.PushMessage();
        message.packageName = "com.torsazo.companion";
        message.userName = user;
        message.pushId = pushId;
        message.content = "{\"type\":\"greeting\",\"text\":\"" + greeting + "\"}";
        return message;
    }

    /** The push server's publish to the phone's topic. */
    private void publish(PushMessageProtos.PushMessage push) throws Exception {
        if (server == null) {
            server = new MqttClient("tcp://broker.example:14000", "push-server", new MemoryPersistence());
            server.connect();
        }
        MessageProto.Message2 message = new MessageProto.Message2();
        message.from = "torsazoMqttServer";
        message.to = clientId;
        message.path = "Push";
        message.data = PushMessageProtos.PushMessage.toByteArray(push);
        server.publish(clientId, MessageProto.Message2.toByteArray(message), 1, false);
    }

    /** The next message the app's push handler got; the main looper runs the listener's binding. */
    private JSONObject nextHandled() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            JSONObject message = handled.poll(20, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    private Status bindAlias(String user) {
        return PushServices.pushApi.bindAlias(TorsazoClient.getInstance(), user).await(5, TimeUnit.SECONDS);
    }

    private PushUserRecord user() {
        return PushUserManager.getInstance(app).findByPackageName(app.getPackageName());
    }

    /** The push service's next timed task, in ms from now, once its handler thread has set one. */
    private long nextPassIn() throws Exception {
        Field field = PushService.class.getDeclaredField("handler");
        field.setAccessible(true);
        Looper looper = ((Handler) field.get(push.get())).getLooper();
        for (int i = 0; i < 250; i++) {
            long next = shadowOf(looper).getNextScheduledTaskTime().toMillis();
            if (next > SystemClock.uptimeMillis()) {
                return next - SystemClock.uptimeMillis();
            }
            Thread.sleep(20);
        }
        return -1;
    }

    private static void await(String what, Check check) throws Exception {
        for (int i = 0; i < 250 && !check.holds(); i++) {
            Thread.sleep(20);
        }
        assertTrue(what, check.holds());
    }

    private interface Check {
        boolean holds() throws Exception;
    }

    @Test
    public void initConfiguresPushForThePhoneAndSubscribesToItsTopic() throws Exception {
        start();
        assertEquals(PushApi.DeviceType.PHONE_ANDROID, companion.misc.PushServiceStub.getDeviceType(app));
    }

    @Test
    public void boundUserIsRegisteredOnTheNextPass() throws Exception {
        start();
        assertTrue(bindAlias("u1").isSuccess());
        assertEquals(PushUserManager.State.REGISTER_OFFLINE, user().getState());

        // The pass after a clean one comes a minute later.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        await("registered", () -> "u1".equals(collector.user(clientId, app.getPackageName())));
        await("online", () -> user().getState() == PushUserManager.State.REGISTER_ONLINE);
    }

    @Test
    public void refusedRegisterStaysOfflineAndRetriesAfterAMinute() throws Exception {
        start();
        collector.answerRegister(2);
        bindAlias("u1");
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        await("request", () -> collector.registerRequests().size() == 1);

        assertEquals(60000, nextPassIn());
        assertEquals(PushUserManager.State.REGISTER_OFFLINE, user().getState());
        assertNull(collector.user(clientId, app.getPackageName()));
    }

    @Test
    public void ctaTestBuildMakesNoRegisterRequest() throws Exception {
        start();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.2.0_cta";
        bindAlias("u1");
        int passes = passesEnded();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        await("pass", () -> passesEnded() > passes);

        assertTrue(collector.registerRequests().isEmpty());
        assertEquals(PushUserManager.State.REGISTER_OFFLINE, user().getState());
    }

    private static int passesEnded() {
        int count = 0;
        for (ShadowLog.LogItem item : new ArrayList<>(ShadowLog.getLogsForTag("PushService"))) {
            if (item.msg.startsWith("send_register_unregister end")) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void pushFromTheBrokerReachesTheAppsHandler() throws Exception {
        start();
        publish(message("p1", "", "hello"));
        JSONObject got = nextHandled();
        assertNotNull(got);
        assertEquals("hello", got.getString("text"));
    }

    @Test
    public void duplicateExpiredAndOtherUsersPushesAreDropped() throws Exception {
        start();
        bindAlias("u1");
        publish(message("p1", "u1", "first"));
        publish(message("p1", "u1", "again"));
        PushMessageProtos.PushMessage expired = message("p2", "", "expired");
        expired.expireTime = 1;
        publish(expired);
        publish(message("p3", "u2", "other user"));
        publish(message("p4", "u1", "last"));

        // The first waits for the listener's binding, so the last may overtake it.
        Set<String> texts = new HashSet<>();
        texts.add(nextHandled().getString("text"));
        texts.add(nextHandled().getString("text"));
        assertEquals(new HashSet<>(Arrays.asList("first", "last")), texts);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(handled.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void forwardedPushGoesToTheWatchUntilItAcks() throws Exception {
        start();
        PushMessageProtos.PushMessage forward = message("f1", "", "to the watch");
        forward.forward = true;
        publish(forward);

        MessageProto.MessageData req = watch.awaitMessage(FORWARD_REQ, 5000);
        assertNotNull(req);
        MessageProtos.Message2 sent = MessageProtos.Message2.parseFrom(req.getPayload());
        assertEquals("f1", PushMessageProtos.PushMessage.parseFrom(sent.data).pushId);
        assertEquals(1, MessageStore.getInstance(app).loadMessages().size());

        MessageProtos.Message2 ack = new MessageProtos.Message2();
        ack.id = sent.id;
        watch.injectMessage(FORWARD_ACK, MessageProtos.Message2.toByteArray(ack));
        await("deleted", () -> MessageStore.getInstance(app).loadMessages().isEmpty());

        // The watch's own forward is acked and delivered here.
        MessageProtos.Message2 fromWatch = new MessageProtos.Message2();
        fromWatch.id = 7;
        fromWatch.data = PushMessageProtos.PushMessage.toByteArray(message("w1", "", "from the watch"));
        watch.injectMessage(FORWARD_REQ, MessageProtos.Message2.toByteArray(fromWatch));
        assertEquals(7, MessageProtos.Message2.parseFrom(watch.awaitMessage(FORWARD_ACK, 5000).getPayload()).id);
        assertEquals("from the watch", nextHandled().getString("text"));
    }

    @Test
    public void listenerRefusesACallerWithoutATrustedPackage() throws Exception {
        int stranger = Process.myUid() + 1;
        shadowOf(app.getPackageManager()).setPackagesForUid(stranger, "com.example.stranger");
        Intent listen = new Intent("com.torsazo.android.push.BIND_LISTENER");
        ServiceController<CloudMessageReceiveService> service =
                Robolectric.buildService(CloudMessageReceiveService.class, listen).create();
        PushListener binder = PushListener.PushListenerStub.asInterface(service.get().onBind(listen));
        ShadowBinder.setCallingUid(stranger);
        try {
            binder.onPushMessage("{\"type\":\"greeting\"}");
            fail("a stranger's push was taken");
        } catch (SecurityException expected) {
            // only the push service's package, or a whitelisted one, may deliver
        } finally {
            ShadowBinder.reset();
            service.destroy();
        }
    }

    @Test
    public void onlyThisAppBindsItsListener() throws Exception {
        // A bind intent's message extra reaches the listener before any caller check can run; the
        // push service that delivers to it is this app's own.
        ResolveInfo resolved = app.getPackageManager().resolveService(
                new Intent("com.torsazo.android.push.BIND_LISTENER").setPackage(app.getPackageName()), 0);
        assertEquals(CloudMessageReceiveService.class.getName(), resolved.serviceInfo.name);
        assertFalse(resolved.serviceInfo.exported);
    }
}
