package com.torsazo.stream.sms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
import com.android.internal.telephony.GsmAlphabet;
import companion.misc.SmsHelper;
import companion.misc.SmsSettings;
import java.io.ByteArrayOutputStream;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverServiceTest {

    private static final String FROM = "5551234";

    private Application app;
    private FakeTelephonyProvider provider;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The services the app's start started and bound.
        shadowOf(app).clearStartedServices();
        provider = Robolectric.setupContentProvider(FakeTelephonyProvider.class, "sms");
        ShadowContentResolver.registerProviderInternal("mms", provider);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        switchSms(true);
    }

    @After
    public void tearDown() {
        provider.db.close();
    }

    /** As the SMS switch of the notification settings does. */
    private void switchSms(boolean on) {
        SmsSettings.setSmsEnabled(app, on);
        app.getSharedPreferences("notification_center_config", Context.MODE_PRIVATE).edit()
                .putBoolean("message_sms", on).commit();
    }

    /** A GSM SMS-DELIVER PDU; dcs 0x00 has no message class, 0x10 is class 0. */
    private static byte[] pdu(String from, String text, int dcs) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00);
        out.write(0x04);
        out.write(from.length());
        byte[] address = PhoneNumberUtils.numberToCalledPartyBCD(from);
        out.write(address, 0, address.length);
        out.write(0x00);
        out.write(dcs);
        out.write(new byte[] {0x52, 0x21, 0x61, 0x31, 0x20, 0x00, 0x00}, 0, 7);
        byte[] body = GsmAlphabet.stringToGsm7BitPacked(text);
        out.write(body, 0, body.length);
        return out.toByteArray();
    }

    private static Intent smsReceived(byte[]... pdus) {
        return new Intent("android.provider.Telephony.SMS_RECEIVED")
                .putExtra("pdus", (Object[]) pdus).putExtra("format", "3gpp");
    }

    /** Runs the service on the intent SmsReceiver or a PendingIntent started it with. */
    private boolean runStartedService() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        if (started == null) {
            return false;
        }
        SmsReceiverService service =
                Robolectric.buildService(SmsReceiverService.class, started).create().get();
        service.onHandleIntent(started);
        return true;
    }

    private void deliver(Intent broadcast) {
        app.sendBroadcast(broadcast);
        runStartedService();
    }

    private void deliverResult(Intent broadcast, int resultCode) {
        app.sendOrderedBroadcast(broadcast, null, null, null, resultCode, null, null);
        runStartedService();
    }

    private long insertSms(String body, int type) {
        ContentValues values = new ContentValues();
        values.put("address", FROM);
        values.put("body", body);
        values.put("date", 1L);
        values.put("type", type);
        return provider.db.insert("sms", null, values);
    }

    private int column(long id, String name) {
        Cursor c = provider.db.query("sms", new String[] {name}, "_id = " + id, null, null, null, null);
        c.moveToFirst();
        int value = c.getInt(0);
        c.close();
        return value;
    }

    private Notification posted() {
        List<Notification> all = shadowOf(nm).getAllNotifications();
        return all.isEmpty() ? null : all.get(0);
    }

    @Test
    public void incomingSmsIsPostedAsTheAppsOwnNotificationWithAReplyAction() throws Exception {
        deliver(smsReceived(pdu(FROM, "Dinner at ", 0), pdu(FROM, "eight?", 0)));

        Notification n = posted();
        assertEquals(FROM, n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Dinner at eight?", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(SmsHelper.isSmsNotification(app, n));
        assertEquals("extra_voice_reply", n.actions[0].getRemoteInputs()[0].getResultKey());
    }

    @Test
    public void classZeroMessagePostsNothing() throws Exception {
        deliver(smsReceived(pdu(FROM, "Flash", 0x10)));

        assertNull(posted());
    }

    @Test
    public void withTheSmsSwitchOffAnIncomingSmsPostsNothing() throws Exception {
        switchSms(false);

        app.sendBroadcast(smsReceived(pdu(FROM, "Hello", 0)));

        assertTrue(!runStartedService());
        assertNull(posted());
    }

    @Test
    public void replyActionSendsTheTextAndMarksTheMessageRead() throws Exception {
        long id = insertSms("Are you coming?", 1);
        deliver(smsReceived(pdu(FROM, "Are you coming?", 0)));
        Notification.Action reply = posted().actions[0];

        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_reply", "On my way");
        Intent fillIn = new Intent();
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), fillIn, results);
        reply.actionIntent.send(app, 0, fillIn);
        runStartedService();

        assertEquals(FROM, shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("On my way", shadowOf(SmsManager.getDefault())
                .getLastSentTextMessageParams().getText());
        assertEquals(1, column(id, "read"));
        assertNull(posted());
    }

    @Test
    public void replyWithoutNumberSendsNothing() {
        Bundle results = new Bundle();
        results.putCharSequence("extra_voice_reply", "On my way");
        Intent intent = new Intent("torsazo.action.SMS_REPLY", null, app, SmsReceiverService.class);
        RemoteInput.addResultsToIntent(
                new RemoteInput[] {new RemoteInput.Builder("extra_voice_reply").build()}, intent, results);
        app.startService(intent);
        runStartedService();

        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
    }

    @Test
    public void mmsArrivalPostsTheNewestUnreadMms() {
        provider.db.execSQL("INSERT INTO pdu VALUES (7, 1765850000, 0)");
        provider.db.execSQL("INSERT INTO addr VALUES (7, '5559876', 137)");
        provider.db.execSQL("INSERT INTO part VALUES (7, 'text/plain', 'Photo from the trip')");

        // Addressed to SmsReceiver: Robolectric's manifest filters drop the MIME type.
        deliver(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
                .setType("application/vnd.wap.mms-message").setClass(app, SmsReceiver.class));

        Notification n = posted();
        assertEquals("5559876", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Photo from the trip", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void sentResultMarksTheMessageSent() {
        long id = insertSms("See you", 4);

        deliverResult(new Intent("com.android.mms.transaction.MESSAGE_SENT",
                Uri.parse("content://sms/" + id), app, SmsReceiver.class), Activity.RESULT_OK);

        assertEquals(2, column(id, "type"));
    }

    @Test
    public void sendFailuresMarkTheMessageQueuedWithoutServiceAndFailedOtherwise() {
        long queued = insertSms("One", 4);
        long failed = insertSms("Two", 4);

        deliverResult(new Intent("com.android.mms.transaction.MESSAGE_SENT",
                Uri.parse("content://sms/" + queued), app, SmsReceiver.class),
                SmsManager.RESULT_ERROR_NO_SERVICE);
        deliverResult(new Intent("com.android.mms.transaction.MESSAGE_SENT",
                Uri.parse("content://sms/" + failed), app, SmsReceiver.class),
                SmsManager.RESULT_ERROR_GENERIC_FAILURE);

        assertEquals(6, column(queued, "type"));
        assertEquals(5, column(failed, "type"));
    }
}
