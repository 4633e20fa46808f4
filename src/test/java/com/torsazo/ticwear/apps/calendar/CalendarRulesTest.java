package com.torsazo.ticwear.apps.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Parcel;

import com.torsazo.companion.CompanionApplication;
import com.torsazo.companion.NotificationDataSetting;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import companion.misc.CalendarHelper;

/** The calendar sync's rules that need no watch. */
@RunWith(RobolectricTestRunner.class)
public class CalendarRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private static Map<String, Object> recurring(String title, String rrule) {
        Map<String, Object> event = new HashMap<>();
        event.put("title", title);
        event.put("rrule", rrule);
        event.put("eventTimezone", "UTC");
        return event;
    }

    @Test
    public void recurringEventsThatAreOverOrUnreadableAreLeftOut() {
        List<Map<String, Object>> events = new ArrayList<>();
        events.add(recurring("count used up", "DTSTART:20200106T090000Z\nRRULE:FREQ=WEEKLY;COUNT=3"));
        events.add(recurring("until past", "FREQ=DAILY;UNTIL=20200101T000000Z"));
        events.add(recurring("unreadable", "FREQ=SOMETIMES;COUNT=2"));
        events.add(recurring("count left", "DTSTART:20200131T090000Z\nRRULE:FREQ=MONTHLY;INTERVAL=12;COUNT=20"));
        events.add(recurring("count only", "FREQ=DAILY;COUNT=5"));
        events.add(recurring("until ahead", "FREQ=DAILY;UNTIL=21000101T000000Z"));
        List<String> kept = new ArrayList<>();
        for (Map<String, Object> event : CalendarHelper.filterExpiredEvents(events)) {
            kept.add((String) event.get("title"));
        }
        assertEquals(List.of("count left", "count only", "until ahead"), kept);
    }

    @Test
    public void aUtcUntilIsReadAsUtcWhateverTheEventsZone() {
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Map<String, Object> event = recurring("ends in two hours",
                "FREQ=DAILY;UNTIL=" + utc.format(new Date(System.currentTimeMillis() + 2 * 3600 * 1000L)));
        event.put("eventTimezone", "Asia/Shanghai");
        assertEquals(List.of(event), CalendarHelper.filterExpiredEvents(List.of(event)));
    }

    @Test
    public void startSyncIfDueStartsOneSyncWithinItsWindow() {
        // The app's start queued its own sync (not a due one) and bound its services.
        shadowOf(app).clearStartedServices();
        CalendarSyncIntentService.startSyncIfDue(app);
        CalendarSyncIntentService.startSyncIfDue(app);
        assertEquals(CalendarSyncIntentService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** The phone has a calendar app when the app starts. */
    public static class WithCalendarApp extends CompanionApplication {
        @Override
        public void onCreate() {
            installCalendarApp(this);
            super.onCreate();
        }
    }

    @Test
    @Config(application = WithCalendarApp.class)
    public void theAppStartBlacklistsCalendarAppsOnce() throws InterruptedException {
        // A later start.
        CalendarSyncIntentService.startSyncService(app);
        // AsyncTask.execute runs its tasks one after another: this one runs after the blocking.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(1, Collections.frequency(NotificationDataSetting.getBlacklistPackageName(app),
                "com.example.calendar"));
    }

    static void installCalendarApp(Application app) {
        PackageInfo calendarApp = new PackageInfo();
        calendarApp.packageName = "com.example.calendar";
        shadowOf(app.getPackageManager()).installPackage(calendarApp);
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.name = "com.example.calendar.EventActivity";
        viewer.activityInfo.packageName = calendarApp.packageName;
        viewer.activityInfo.applicationInfo = calendarApp.applicationInfo;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW).setType("vnd.android.cursor.item/event"), viewer);
    }

    @Test
    public void aCalendarEventModelParcelsItsEventAndReminders() {
        Event event = new Event();
        event.id = 42;
        event.title = "Review";
        event.dtstart = 1700000000000L;
        CalendarEventModel model = new CalendarEventModel(event);
        model.reminders = model.createDefaultReminders();
        Parcel parcel = Parcel.obtain();
        model.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        CalendarEventModel read = CalendarEventModel.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(42, read.event.id);
        assertEquals("Review", read.event.title);
        assertEquals(1700000000000L, read.event.dtstart);
        assertEquals(1, read.reminders.size());
        assertEquals(5, read.reminders.get(0).type);
    }
}
