package com.torsazo.watch.apps.call;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.torsazo.android.wearable.internal.MessageEventHolder;
import com.torsazo.watch.MessageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

import companion.misc.CallMessageReceiver;

/** The watch asks the phone to call a number: a notification whose tap dials it. */
@RunWith(RobolectricTestRunner.class)
public class CallBackTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void callFromWatch(String number) {
        // As CompanionApplication.registerWearMessageReceiver registers it.
        MessageDispatcher.registerReceiver("/call", new CallMessageReceiver());
        MessageDispatcher.dispatchMessage(new MessageEventHolder(1, "watch-node-1", "/call/call_number",
                number.getBytes(StandardCharsets.UTF_8)), app);
    }

    @Test
    public void tappingTheCallBackNotificationCancelsItAndDials() throws Exception {
        callFromWatch("13800138000");
        StatusBarNotification posted = shadowOf(nm).getActiveNotifications()[0];
        assertEquals("incall_notifi13800138000", posted.getTag());
        assertEquals(3800, posted.getId());

        Intent tap = shadowOf(posted.getNotification().contentIntent).getSavedIntent();
        Robolectric.buildActivity(RemindCallActivity.class, tap).setup();
        assertEquals(0, shadowOf(nm).size());
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, dial.getAction());
        assertEquals("tel:13800138000", dial.getDataString());
    }

    @Test
    public void aShortNumberUsesId1() {
        callFromWatch("110");
        Notification posted = shadowOf(nm).getNotification("incall_notifi110", 1);
        Robolectric.buildActivity(RemindCallActivity.class, shadowOf(posted.contentIntent).getSavedIntent()).setup();
        assertEquals(0, shadowOf(nm).size());
        assertEquals("tel:110", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
