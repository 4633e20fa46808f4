package com.torsazo.companion.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;

import com.torsazo.android.common.MmsHost;
import com.torsazo.android.wearable.WearableService;
import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.android.node.bluetooth.BtVar;
import com.torsazo.companion.BrowserActivity;
import com.torsazo.companion.R;
import com.torsazo.companion.TorsazoClient;
import com.torsazo.watch.MessageDispatcher;
import com.torsazo.wear.contacts.CallsRecord;
import com.torsazo.wear.contacts.KeepedContact;
import com.torsazo.wear.contacts.PhoneNumberInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.ChannelConfig;
import companion.misc.ContactCallsMonitor;
import companion.misc.ContactPreferences;
import companion.misc.ContactSyncReceiver;
import companion.misc.DataItem;
import companion.misc.DataItemBuffer;
import companion.misc.DataMap;
import companion.misc.DataMapItem;
import companion.misc.DataRequest;
import companion.misc.MessageProto;
import companion.misc.Node;
import companion.misc.NodeApi;
import companion.misc.SettingsStore;
import standin.FakeWatch;

/**
 * Contacts and call-log sync with the watch: the contacts and call-log providers are played by
 * FakeContactsAndCallsProvider, the connected watch by FakeWatch, through TorsazoClient and the
 * bound node service; ContactUpdateService runs on each intent started, as its worker would.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSyncTest {
    private static final String WATCH = "00:11:22:AA:BB:CC";
    private static final String WATCH_NODE = "watch-node-1";
    private static final long DAY = 24 * 3600000L;
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";

    private final Application app = RuntimeEnvironment.getApplication();
    private final long now = System.currentTimeMillis();
    private FakeWatch watch;
    private ServiceController<WearableService> service;
    private FakeContactsAndCallsProvider contacts;
    private FakeContactsAndCallsProvider calls;

    @Before
    public void setUp() {
        contacts = Robolectric.setupContentProvider(FakeContactsAndCallsProvider.class, "com.android.contacts");
        calls = Robolectric.setupContentProvider(FakeContactsAndCallsProvider.class, "call_log");
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/contact_feature", new ContactSyncReceiver());
    }

    @After
    public void tearDown() {
        MessageDispatcher.removeReceiver("/contact_feature");
        if (service != null) {
            TorsazoClient.destroy();
            service.destroy();
            watch.close();
            MmsHost.nodeListeners.clear();
        }
        contacts.shutdown();
        calls.shutdown();
    }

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
        watch = new FakeWatch(WATCH_NODE, "Test Watch");
        watch.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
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

    private void addContact(int id, String name, int starred, String... numbers) {
        ContentValues contact = new ContentValues();
        contact.put("_id", id);
        contact.put("display_name", name);
        contact.put("starred", starred);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        for (String number : numbers) {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("mimetype", PHONE);
            row.put("data1", number);
            row.put("data2", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
            app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, row);
        }
    }

    private void addCall(String number, long date, String name) {
        ContentValues call = new ContentValues();
        call.put("number", number);
        call.put("type", CallLog.Calls.INCOMING_TYPE);
        call.put("date", date);
        call.put("name", name);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, call);
    }

    /** The next intent started for ContactUpdateService, or null. */
    private Intent nextSync() {
        for (Intent started = shadowOf(app).getNextStartedService(); started != null;
                started = shadowOf(app).getNextStartedService()) {
            if (ContactUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Runs ContactUpdateService on each intent started so far, each in a new instance. */
    private int runStartedSyncs() {
        int count = 0;
        for (Intent started = nextSync(); started != null; started = nextSync()) {
            Robolectric.buildService(ContactUpdateService.class, started).create().get().onHandleIntent(started);
            count++;
        }
        return count;
    }

    /** The phone's data items of the two features, by path. */
    private Map<String, DataMap> items() {
        Map<String, DataMap> found = new HashMap<>();
        DataItemBuffer buffer = SettingsStore.dataApi.getDataItems(TorsazoClient.getInstance()).await();
        for (DataItem item : buffer) {
            String path = item.getUri().getPath();
            if (path.startsWith("/keeped_contact_feature/") || path.startsWith("/call_record_feature/")) {
                found.put(path, DataMapItem.fromDataItem(item).getDataMap());
            }
        }
        buffer.release();
        return found;
    }

    /** The watch's item of a contact with one mobile number, as the data layer holds it. */
    private DataRequest contactItem(int id, String name, String number) {
        KeepedContact contact = new KeepedContact();
        contact.contactId = id;
        contact.displayName = name;
        PhoneNumberInfo info = new PhoneNumberInfo();
        info.number = number;
        info.type = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
        contact.phoneNumbers.add(info);
        DataRequest request = DataRequest.create("/keeped_contact_feature/" + id);
        request.prepare();
        KeepedContact.encodeToDataMap(contact, request.getDataMap());
        return request;
    }

    private void put(DataRequest request) {
        SettingsStore.dataApi.putDataItem(TorsazoClient.getInstance(), request.toPutDataRequest()).await();
    }

    private String message(String path) {
        MessageProto.MessageData message = watch.awaitMessage(path, 5000);
        return message == null ? null : new String(message.getPayload(), StandardCharsets.UTF_8);
    }

    private static byte[] png(int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void theWatchsSyncRequestWritesRecentCallsAndEveryContactAndDropsStaleItems() throws Exception {
        connectWatch();
        addContact(1, "Ada", 1, "555-1234", "555 9999");
        ContentValues photo = new ContentValues();
        photo.put("contact_id", 1);
        photo.put("mimetype", ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
        photo.put("data15", png(300));
        photo.put("data_version", 3);
        app.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, photo);
        addCall("555-1234", now - DAY, "Ada");
        addCall("5550000", now - 4 * DAY, null);
        put(contactItem(99, "Gone", "1"));
        put(contactItem(1, "Ada", "5551234"));

        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE, "/contact_feature/action_sync",
                new byte[0]), app);
        Intent sync = nextSync();
        ContactUpdateService instance = Robolectric.buildService(ContactUpdateService.class, sync).create().get();
        instance.onHandleIntent(sync);

        assertEquals("available", message("/contact/contact_permisson_is_available"));
        Map<String, DataMap> items = items();
        // The call of 4 days ago is not written; the stale contact is gone, contact 1 rewritten.
        assertEquals(2, items.size());
        CallsRecord call = CallsRecord.decodeFromDataMap(items.get("/call_record_feature/5551234/" + (now - DAY)));
        assertEquals("Ada", call.name);
        KeepedContact ada = KeepedContact.decodeFromDataMap(items.get("/keeped_contact_feature/1"), true);
        assertEquals(1, ada.starred);
        assertEquals(2, ada.phoneNumbers.size());
        assertEquals("5559999", ada.phoneNumbers.get(1).number);
        assertEquals(3, ada.headInfo.headVersion);
        assertEquals(120, ada.headInfo.headBitmap.getWidth());

        // A second request to the same instance writes nothing.
        addContact(2, "Bob", 0, "5552222");
        instance.onHandleIntent(sync);
        assertFalse(items().containsKey("/keeped_contact_feature/2"));
    }

    @Test
    public void theWatchsIncrementalRequestWritesChangesAndDeletesRemovedItems() throws Exception {
        connectWatch();
        ContactPreferences.setLastContactPermission(app, true);
        addContact(1, "Ada L", 0, "5551234");
        addContact(3, "Cy", 0, "5553333");
        addContact(4, "Di", 0, "5554444");
        addCall("5554444", now - DAY, "Di");
        put(contactItem(1, "Ada", "5551234"));
        put(contactItem(2, "Bob", "5552222"));
        DataRequest cy = contactItem(3, "Cy", "5553333");
        // Not a key of the contact: it stays only while the item is not rewritten.
        cy.getDataMap().putString("marker", "kept");
        put(cy);
        // A call the phone no longer has.
        CallsRecord gone = new CallsRecord();
        gone.number = "5552222";
        gone.date = now - DAY;
        DataRequest call = DataRequest.create("/call_record_feature/5552222/" + gone.date);
        call.prepare();
        CallsRecord.encodeToDataMap(gone, call.getDataMap());
        put(call);

        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, WATCH_NODE,
                "/contact_feature/action_sync_increment", new byte[0]), app);
        assertEquals(2, runStartedSyncs());

        assertEquals("available", message("/contact/contact_permisson_is_available"));
        Map<String, DataMap> items = items();
        assertEquals("Ada L", KeepedContact.decodeFromDataMap(items.get("/keeped_contact_feature/1"), false).displayName);
        assertFalse(items.containsKey("/keeped_contact_feature/2"));
        assertEquals("kept", items.get("/keeped_contact_feature/3").getString("marker"));
        assertEquals("Di", KeepedContact.decodeFromDataMap(items.get("/keeped_contact_feature/4"), false).displayName);
        assertFalse(items.containsKey("/call_record_feature/5552222/" + (now - DAY)));
        assertEquals("Di", CallsRecord.decodeFromDataMap(items.get("/call_record_feature/5554444/" + (now - DAY))).name);
    }

    @Test
    public void withNoReadableContactsTheWatchHearsNoneAndTheNotificationOpensHelp() throws Exception {
        connectWatch();
        ContactUpdateService.startSync(app);
        runStartedSyncs();

        assertEquals("none", message("/contact/require_contact_permisson"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(998);
        assertEquals(app.getString(R.string.contact_sync_error), shadowOf(notification).getContentText());
        assertFalse(ContactPreferences.isMessageSeen(app));

        // The tap sends ACTION_HELP to the service.
        Intent help = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildService(ContactUpdateService.class, help).create().get().onHandleIntent(help);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals(app.getString(R.string.contact_help_url), browser.getStringExtra("url"));
        assertFalse(browser.getBooleanExtra("can_goback", true));
        assertTrue(ContactPreferences.isMessageSeen(app));
    }

    @Test
    public void accessGrantedBeforeAndLostNowSendsCancel() throws Exception {
        connectWatch();
        ContactPreferences.setLastContactPermission(app, true);
        ContactUpdateService.startContactsSync(app, "test");
        runStartedSyncs();

        assertEquals("cancel", message("/contact/contact_permisson_is_cancel"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(manager).getNotification(998));
        assertFalse(ContactPreferences.isLastContactPermissionGranted(app));
    }

    @Test
    public void twoContactChangesWithin5SecondsStartOneSync() throws Exception {
        // The app's start registered the monitor's observers.
        addContact(1, "Ada", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        addContact(2, "Bob", 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(nextSync());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals("com.torsazo.companion.contacts.action.SYNC_CONTACT", nextSync().getAction());
        assertNull(nextSync());
    }

    @Test
    public void aMapWithoutAContactDecodesToNull() {
        DataMap map = new DataMap();
        map.putString("number", "5551234");
        assertNull(KeepedContact.decodeFromDataMap(map, false));
    }
}
